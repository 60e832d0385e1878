package castdevice;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a cast receiver device and Google Play services, which this machine lacks.
 * RouteProvider publishes the device to MediaRouter; selecting its route starts a session. The
 * shadows below take the place of the cast framework's session objects: they record in CALLS what
 * the app asks of the device (load with its customData, play, pause, stop, seek, volume, channel
 * messages), and deliver() / suspend() send channel messages and session events back.
 * Use with @Config(shadows = {PlayServices, Context_, Manager, Session_, CastSession_, Client}),
 * and call Context_.reset() after each test.
 */
public final class CastDeviceStandIn {
  public static final String NAME = "Living room";
  public static final List<String> CALLS = new ArrayList<>();
  public static final List<MediaTrack> TRACKS = new ArrayList<>();
  public static long[] activeTrackIds = {};

  private static final List<SessionManagerListener> listeners = new ArrayList<>();
  private static final Map<String, Cast.MessageReceivedCallback> channels = new HashMap<>();
  private static CastSession session;
  private static double volume = 1;
  private static long position;
  private static MediaInfo media;

  /** Sends a message from the receiver on a channel namespace. */
  public static void deliver(String namespace, String message) {
    Cast.MessageReceivedCallback callback = channels.get(namespace);
    if (callback != null) {
      callback.onMessageReceived(null, namespace, message);
    }
  }

  public static void suspend(int reason) {
    for (SessionManagerListener listener : new ArrayList<>(listeners)) {
      listener.onSessionSuspended(session, reason);
    }
  }

  static void start() {
    session = newInstance(CastSession.class);
    for (SessionManagerListener listener : new ArrayList<>(listeners)) {
      listener.onSessionStarting(session);
    }
    for (SessionManagerListener listener : new ArrayList<>(listeners)) {
      listener.onSessionStarted(session, "session-1");
    }
  }

  private static <T> T newInstance(Class<T> type) {
    // The shadows' empty __constructor__ replace the framework's bodies, so nulls are enough.
    try {
      Constructor<?> constructor = type.getDeclaredConstructors()[0];
      constructor.setAccessible(true);
      Object[] args = new Object[constructor.getParameterCount()];
      Class<?>[] types = constructor.getParameterTypes();
      for (int i = 0; i < args.length; i++) {
        args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false : null;
      }
      return type.cast(constructor.newInstance(args));
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static CastDevice device() {
    // CastDevice has no public constructor; its package one takes the id and name as String 1 and 3.
    for (Constructor<?> constructor : CastDevice.class.getDeclaredConstructors()) {
      Class<?>[] types = constructor.getParameterTypes();
      if (types.length < 3 || types[0] != String.class) {
        continue;
      }
      Object[] args = new Object[types.length];
      for (int i = 0; i < args.length; i++) {
        args[i] = types[i] == int.class ? (Object) 0 : types[i] == boolean.class ? (Object) false
            : types[i] == List.class ? new ArrayList<>() : null;
      }
      args[0] = "device-1";
      args[2] = NAME;
      try {
        constructor.setAccessible(true);
        return (CastDevice) constructor.newInstance(args);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
    throw new IllegalStateException("no CastDevice constructor");
  }

  /**
   * Every media call completes at once with a success status and no media error, whereas the
   * framework's results complete only when the receiver answers.
   */
  private static PendingResult<RemoteMediaClient.MediaChannelResult> record(String call) {
    CALLS.add(call);
    RemoteMediaClient.MediaChannelResult result = new RemoteMediaClient.MediaChannelResult() {
      @Override
      public MediaError getMediaError() {
        return null;
      }

      @Override
      public JSONObject getCustomData() {
        return null;
      }

      @Override
      public Status getStatus() {
        return Status.RESULT_SUCCESS;
      }
    };
    return PendingResults.immediatePendingResult(result);
  }

  /** Publishes the device while MediaRouter discovers, and starts a session when it is selected. */
  public static class RouteProvider extends MediaRouteProvider {
    public RouteProvider(Context context) {
      super(context);
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
      if (request == null) {
        return;
      }
      Bundle extras = new Bundle();
      device().putInBundle(extras);
      IntentFilter filter = new IntentFilter();
      filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
      setDescriptor(new MediaRouteProviderDescriptor.Builder()
          .addRoute(new MediaRouteDescriptor.Builder("device-1", NAME)
              .addControlFilter(filter)
              .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
              .setEnabled(true)
              .setExtras(extras)
              .build())
          .build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
      return new RouteController() {
        @Override
        public void onSelect() {
          start();
        }
      };
    }
  }

  @Implements(GoogleApiAvailability.class)
  public static class PlayServices {
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
      // Always reports Play services as available, whatever the device has; the real check returns
      // the device's actual status code.
      return ConnectionResult.SUCCESS;
    }
  }

  @Implements(CastContext.class)
  public static class Context_ {
    private static SessionManager manager;

    @Implementation
    protected void __constructor__(Context context, CastOptions options, List providers,
        com.google.android.gms.internal.cast.zzbf a, com.google.android.gms.cast.internal.zzn b) {
    }

    @Implementation
    protected static CastContext getSharedInstance(Context context) {
      if (manager == null) {
        manager = newInstance(SessionManager.class);
      }
      // A new CastContext comes back on every call, sharing only the one SessionManager, unlike
      // the framework, which hands out a single shared instance.
      return newInstance(CastContext.class);
    }

    @Implementation
    protected SessionManager getSessionManager() {
      return manager;
    }

    @Resetter
    public static void reset() {
      manager = null;
      session = null;
      volume = 1;
      position = 0;
      media = null;
      activeTrackIds = new long[0];
      CALLS.clear();
      TRACKS.clear();
      listeners.clear();
      channels.clear();
    }
  }

  @Implements(SessionManager.class)
  public static class Manager {
    @Implementation
    protected void __constructor__(com.google.android.gms.cast.framework.zzay a, Context context) {
    }

    @Implementation
    protected CastSession getCurrentCastSession() {
      return session;
    }

    @Implementation
    protected void addSessionManagerListener(SessionManagerListener<Session> listener) {
      listeners.add(listener);
    }

    @Implementation
    protected void removeSessionManagerListener(SessionManagerListener<Session> listener) {
      listeners.remove(listener);
    }

    @Implementation
    protected void endCurrentSession(boolean stopCasting) {
      // The ending and ended callbacks run at once, with error 0, and all channel callbacks are
      // dropped, rather than following the receiver's disconnection as in the framework.
      CastSession ended = session;
      CALLS.add("end " + stopCasting);
      for (SessionManagerListener listener : new ArrayList<>(listeners)) {
        listener.onSessionEnding(ended);
      }
      for (SessionManagerListener listener : new ArrayList<>(listeners)) {
        listener.onSessionEnded(ended, 0);
      }
      session = null;
      channels.clear();
    }
  }

  @Implements(Session.class)
  public static class Session_ {
    @Implementation
    protected void __constructor__(Context context, String category, String id) {
    }

    @Implementation
    protected boolean isConnected() {
      // Connected means only that some session is current, for every session object alike.
      return session != null;
    }
  }

  @Implements(CastSession.class)
  public static class CastSession_ extends Session_ {
    private final RemoteMediaClient client = newInstance(RemoteMediaClient.class);

    @Implementation
    protected void __constructor__(Context context, String category, String id, CastOptions options,
        com.google.android.gms.internal.cast.zzbf a,
        com.google.android.gms.cast.framework.media.internal.zzu b) {
    }

    @Implementation
    protected RemoteMediaClient getRemoteMediaClient() {
      return client;
    }

    @Implementation
    protected double getVolume() {
      return volume;
    }

    @Implementation
    protected void setVolume(double value) {
      CALLS.add("volume " + value);
      volume = value;
    }

    @Implementation
    protected void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callback) {
      channels.put(namespace, callback);
    }

    @Implementation
    protected void removeMessageReceivedCallbacks(String namespace) {
      channels.remove(namespace);
    }

    @Implementation
    protected PendingResult<Status> sendMessage(String namespace, String message) {
      // The message only goes into CALLS with an immediate success; nothing reaches a receiver,
      // and the namespace is not recorded.
      CALLS.add("message " + message);
      return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
    }
  }

  @Implements(RemoteMediaClient.class)
  public static class Client {
    @Implementation
    protected void __constructor__(com.google.android.gms.cast.internal.zzar a) {
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
      // The request's own media info is ignored: the loaded media has an empty content id and the
      // TRACKS present at load time, and the position restarts at 0.
      media = new MediaInfo.Builder("").setMediaTracks(new ArrayList<>(TRACKS)).build();
      position = 0;
      return record("load " + request.getCustomData());
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> play() {
      return record("play");
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> pause() {
      return record("pause");
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> stop() {
      return record("stop");
    }

    @Implementation
    protected PendingResult<RemoteMediaClient.MediaChannelResult> seek(MediaSeekOptions options) {
      position = options.getPosition();
      return record("seek " + position);
    }

    @Implementation
    protected long getApproximateStreamPosition() {
      // The position stays where the last load or seek left it, instead of advancing with playback
      // as the framework's estimate does.
      return position;
    }

    @Implementation
    protected MediaStatus getMediaStatus() {
      if (media == null) {
        return null;
      }
      // The player state is always PLAYING, even after pause() or stop(), unlike a status from a
      // real receiver.
      return new MediaStatus(media, 0, 0, 1, MediaStatus.PLAYER_STATE_PLAYING, 0, position, 0,
          volume, false, activeTrackIds, 0, 0, null, 0, null, false, null, null, null, null);
    }
  }
}
