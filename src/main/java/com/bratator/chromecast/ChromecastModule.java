/*
 * Bridges Chromecast control into React Native: each @ReactMethod hops to the UI queue thread,
 * finds the SessionManager or MediaRouter through the current MainActivity, acts on the cast
 * session, and settles its promise. Receiver messages on a custom namespace are parsed into
 * CastChannelEvent values and re-emitted as JS device events, while outgoing commands go out as
 * JSON over the same namespace. The session listener registers that channel callback when a
 * session starts or resumes and removes it when one ends or fails to resume.
 * registerSessionManagerListener and removeAllListeners are public and never called inside this
 * class, so session events only flow after a caller adds the listener. Device list changes come
 * from the CastDiscovery singleton as DevicesChanged events.
 */
package com.bratator.chromecast;

import mediakeys.ContentKeys;
import mediakeys.MetadataKeys;
import mediakeys.PlaybackKeys;
import mediakeys.TitleKeys;
import mediakeys.TrackKeys;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaRouter.RouteInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.module.annotations.ReactModule;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.MediaTrack;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.RemoteMediaClient.MediaChannelResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.bratator.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import json.JsonConverter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The name here matches the value getName returns through TAG, which is the name JS uses to reach
 * this module.
 */
@ReactModule(name = "ChromecastModule")
public class ChromecastModule extends ReactContextBaseJavaModule {

  private static final String TAG = "ChromecastModule";
  /**
   * Converts the whole seconds passed to seek into the millisecond positions that
   * RemoteMediaClient uses.
   */
  private static final int MS_IN_S = 1000;
  private static final String CAST_CHANNEL_NAMESPACE = "urn:x-cast:com.google.cast.bratator";
  /**
   * Counted in seconds through the TimeUnit given in castMedia, and bounds how long the load
   * result callback waits.
   */
  private static final long START_CASTING_TIMEOUT = 30;
  private static final String VOLUME_CHANGED = "VolumeChanged";
  private static final String CURRENT_MEDIA = "CurrentMedia";
  private static final String PLAYBACK_LIMITATIONS_CHANGED = "PlaybackLimitationsChanged";
  private static final String ERROR = "Error";
  /**
   * The value string becomes the "type" field of each entry built by getTrackOfType. CC marks
   * caption-subtype tracks, and every other track, including the synthetic "off" entry, gets
   * REGULAR.
   */
  public enum TrackType {
    REGULAR("regular"), CC("cc");
    private final String value;
    TrackType(String value) {
      this.value = value;
    }
    public String getValue() {
      return value;
    }
  }
  /**
   * Lists the "type" values accepted from the receiver on the custom namespace. Each one is
   * forwarded to JS in onCastChannelEvent, mostly under the same event name.
   */
  public enum CastChannelEvent {
    PLAYER_LOAD_COMPLETE("PlayerLoadComplete"),
    MEDIA_PLAYBACK_PLAYING("MediaPlaybackPlaying"),
    MEDIA_PLAYBACK_PAUSED("MediaPlaybackPaused"),
    MEDIA_PLAYBACK_ENDED("MediaPlaybackEnded"),
    MEDIA_PLAYBACK_POSITION("MediaPlaybackPosition"),
    MEDIA_PLAYBACK_BLOCKED("MediaPlaybackBlocked"),
    VOLUME_CHANGED("VolumeChanged"),
    AUDIO_LANGUAGES_CHANGED("AudioLanguagesChanged"),
    SUBTITLES_CHANGED("SubtitlesChanged"),
    CURRENT_MEDIA("CurrentMedia"),
    PLAYBACK_LIMITATIONS_CHANGED("PlaybackLimitationsChanged"),
    ERROR("Error");
    private final String value;
    CastChannelEvent(String value) {
      this.value = value;
    }
    @Nullable
    public static CastChannelEvent fromValue(String value) {
      for (CastChannelEvent type : values()) {
        if (type.getValue().equalsIgnoreCase(value)) {
          return type;
        }
      }
      Log.d(TAG, "CastChannelEvent: Unknown event: " + value);
      return null;
    }
    public String getValue() {
      return value;
    }
  }
  /**
   * Each value becomes the "type" field of a JSON message built by sendCastChannelMessage.
   */
  public enum OutgoingMessageType {
    SET_AUDIO_TRACK("setAudioTrack"),
    SET_SUBTITLE_TRACK("setSubtitleTrack"),
    NOTIFY_CONNECTION_DETAILS("notifyConnectionDetails"),
    UNBLOCK_PC("unblockPC");
    private final String value;
    OutgoingMessageType(String value) {
      this.value = value;
    }
    public String getValue() {
      return value;
    }
  }
  /**
   * These are built once per module instance, before the constructor body runs. The same listener
   * object is added to and removed from the SessionManager, and the same callback is set on every
   * session.
   */
  private final SessionManagerListener sessionManagerListener = createSessionManagerListener();
  private final Cast.MessageReceivedCallback messageReceivedCallback =
      createCustomMessageReceivedCallback();
  /**
   * One method reference is kept so that the object passed to addListener in the constructor is
   * the same one passed to removeListener in invalidate.
   */
  private final CastDiscovery.DeviceListener devicesListener = this::notifyDevicesChange;


  /**
   * Each module instance adds itself to the shared CastDiscovery singleton here, and invalidate is
   * the only place that removes it.
   */
  public ChromecastModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d(TAG, "creating chromecast module");
    CastDiscovery.INSTANCE.addListener(devicesListener);
  }

  /**
   * A message such as {"type":"VolumeChanged","data":{...}} on the bratator namespace becomes
   * VOLUME_CHANGED and goes to onCastChannelEvent. Other namespaces are logged and ignored. A body
   * that is not JSON, or that lacks a string "type", throws a JSONException that is only logged.
   */
  private Cast.MessageReceivedCallback createCustomMessageReceivedCallback() {
    return (castDevice, namespace, message) -> {
      if (!namespace.equals(CAST_CHANNEL_NAMESPACE)) {
        Log.w(TAG, "Not supported namespace: " + namespace);
        return;
      }
      try {
        JSONObject messageJson = new JSONObject(message);
        String messageType = messageJson.getString("type");
        @Nullable CastChannelEvent eventType = CastChannelEvent.fromValue(messageType);
        if (eventType == null) {
          return;
        }
        onCastChannelEvent(eventType, messageJson);
      } catch (JSONException e) {
        Log.e(TAG, "Cannot parse message: " + e);
      }
    };
  }

  /**
   * Turns Cast session lifecycle callbacks into JS events named after the callback, with the error
   * or reason code in a map. onSessionEnding and onSessionResumeFailed emit nothing, and resume
   * failure only removes the channel callback.
   */
  private SessionManagerListener createSessionManagerListener() {
    return new SessionManagerListener() {
      @Override
      public void onSessionResuming(Session session, String sessionId) {
        Log.d(TAG, "onSessionResuming: " + session + ", " + "sessionId: " + sessionId);
        sendEvent("SessionResuming", null);
      }

      @Override
      public void onSessionStartFailed(Session session, int error) {
        Log.w(TAG, "onSessionStartFailed: " + session + ", " + "reason: " + error);
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("error", error);
        sendEvent("SessionStartFailed", errorMap);
      }

      @Override
      public void onSessionResumed(Session session, boolean wasSuspended) {
        Log.d(TAG, "onSessionResumed: " + session + ", " + "wasSuspended: " + wasSuspended);
        WritableMap wasSuspendedMap = Arguments.createMap();
        wasSuspendedMap.putBoolean("wasSuspended", wasSuspended);
        sendEvent("SessionResumed", wasSuspendedMap);
        // Registration uses the manager's current cast session rather than the session argument,
        // and it does nothing if that session is null.
        registerPlaybackListeners(getCastSession());
      }

      @Override
      public void onSessionEnded(Session session, int error) {
        Log.d(TAG, "onSessionEnded: " + session + ", " + "reason: " + error);
        removePlaybackListeners();
        WritableMap errorMap = Arguments.createMap();
        errorMap.putInt("error", error);
        sendEvent("SessionEnded", errorMap);
      }

      @Override
      public void onSessionResumeFailed(Session session, int error) {
        Log.w(TAG, "onSessionResumeFailed: " + session + "reason: " + error);
        removePlaybackListeners();
      }

      @Override
      public void onSessionStarting(Session session) {
        Log.d(TAG, "onSessionStarting: " + session);
        sendEvent("SessionStarting", null);
      }

      @Override
      public void onSessionEnding(Session session) {
        Log.d(TAG, "onSessionEnding: " + session);
      }

      @Override
      public void onSessionStarted(Session session, String sessionId) {
        Log.d(TAG, "onSessionStarted: " + session);
        // The channel callback is set before SessionStarted reaches JS, so a command sent in
        // response to that event already has a listener for the receiver's replies.
        registerPlaybackListeners(getCastSession());
        sendEvent("SessionStarted", null);
      }

      @Override
      public void onSessionSuspended(Session session, int reason) {
        Log.d(TAG, "onSessionSuspended: " + session + "reason: " + reason);
        WritableMap reasonMap = Arguments.createMap();
        reasonMap.putInt("reason", reason);
        sendEvent("SessionSuspended", reasonMap);
      }
    };
  }

  @NonNull
  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void invalidate() {
    super.invalidate();
    CastDiscovery.INSTANCE.removeListener(devicesListener);
  }

  @ReactMethod
  public void castMedia(ReadableMap data, Promise promise) {
    // Every bridge method in this class does its work on the UI queue thread, so all calls to
    // MediaRouter, SessionManager and the session run on the main thread.
    getReactApplicationContext().runOnUiQueueThread(() -> {
      // Validation, JSON conversion and the client lookup each reject with an empty error code and
      // a message saying which step failed. Nothing is sent to the receiver unless all three pass.
      if (!isCastMediaValid(data)) {
        promise.reject("", "castMedia: missing required data fields");
        return;
      }

      JSONObject jsonData;
      try {
        jsonData = JsonConverter.toJson(data);
      } catch (Exception e) {
        promise.reject("", "castMedia: invalid data passed");
        return;
      }

      RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
      if (remoteMediaClient == null) {
        promise.reject("", "castMedia: RemoteMediaClient is null");
        return;
      }

      MediaInfo mediaInfo = createDummyMediaInfo();
      // The JS payload travels only as the load request's custom data, next to a placeholder
      // MediaInfo.
      MediaLoadRequestData mediaLoadRequestData =
          new MediaLoadRequestData.Builder().setCustomData(jsonData).setMediaInfo(mediaInfo).build();
      PendingResult<MediaChannelResult> pendingResult =
          remoteMediaClient.load(mediaLoadRequestData);
      // The promise below resolves as soon as the load request is issued. This callback reports
      // the outcome later, up to 30 seconds on: a failure reaches the log and JS ("Error").
      pendingResult.setResultCallback((result) -> {
        if (!result.getStatus().equals(Status.RESULT_SUCCESS)) {
          Log.e(TAG, "Casting failed. Status: " + result.getStatus());
          WritableMap errorMap = Arguments.createMap();
          errorMap.putInt("error", result.getStatus().getStatusCode());
          sendEvent(ERROR, errorMap);
        }
      }, START_CASTING_TIMEOUT, TimeUnit.SECONDS);
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void connectDevice(String deviceId, Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      MediaRouter mediaRouter = getMediaRouter();
      if (mediaRouter == null) {
        promise.reject("", "connectDevice: MediaRouter is null");
        return;
      }

      // The first route whose id equals deviceId is selected. If nothing matches, the
      // promise rejects and no route is selected.
      List<RouteInfo> routes = mediaRouter.getRoutes();
      RouteInfo selectedRoute = null;
      for (RouteInfo route : routes) {
        if (route.getId().equals(deviceId)) {
          selectedRoute = route;
          break;
        }
      }
      if (selectedRoute != null) {
        // The promise resolves once the route is selected, not once a session exists. Whether the
        // session starts is reported later through the SessionStarting, SessionStarted and
        // SessionStartFailed events.
        mediaRouter.selectRoute(selectedRoute);
        promise.resolve(null);
      } else {
        promise.reject("", "Didn't connect to device " + deviceId);
      }
    });
  }

  @ReactMethod
  public void disconnectAllDevices(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      SessionManager sessionManager = getSessionManager();
      if (sessionManager == null) {
        promise.reject("", "disconnectAllDevices: sessionManager is null");
        return;
      }

      // Passing true also stops casting on the receiver. The session listener then reports
      // SessionEnded and removes the channel callback.
      sessionManager.endCurrentSession(true);
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void getAudioTracks(Promise promise) {
    // Resolves with null when there is no media status, media info or track list. Otherwise it
    // resolves with the map built by getTrackOfType.
    getReactApplicationContext().runOnUiQueueThread(() -> promise.resolve(getTrackOfType(
        MediaTrack.TYPE_AUDIO)));
  }

  @ReactMethod
  public void getConnectionDetails(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      // The send result is ignored, so the promise below still reflects only the local route
      // state, even when no session exists.
      sendCastChannelMessage(OutgoingMessageType.NOTIFY_CONNECTION_DETAILS.getValue(), null);
      MediaRouter mediaRouter = getMediaRouter();
      if (mediaRouter == null) {
        promise.reject("", "getConnectionDetails: MediaRouter is null");
        return;
      }

      WritableMap connectionDetails = Arguments.createMap();
      RouteInfo selectedRoute = mediaRouter.getSelectedRoute();
      CastDevice selectedDevice = CastDevice.getFromBundle(selectedRoute.getExtras());
      connectionDetails.putInt("connectionState", selectedRoute.getConnectionState());
      connectionDetails.putString("id", selectedRoute.getId());
      // The name is an empty string when the selected route's extras hold no CastDevice. The id
      // and connection state always come from the route itself.
      connectionDetails.putString("name", selectedDevice != null ? selectedDevice.getFriendlyName() : "");
      promise.resolve(connectionDetails);
    });
  }

  @ReactMethod
  public void getDevices(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      // Gives the same list conversion that notifyDevicesChange uses, so this snapshot matches the
      // shape of the DevicesChanged payload.
      List<Bundle> devices = CastDiscovery.INSTANCE.getDevices();
      WritableArray writableDevices = Arguments.fromList(devices);
      promise.resolve(writableDevices);
    });
  }

  @ReactMethod
  public void getSubtitleTracks(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> promise.resolve(getTrackOfType(
        MediaTrack.TYPE_TEXT)));
  }

  @ReactMethod
  public void getVolume(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      CastSession castSession = getCastSession();
      if (castSession == null) {
        promise.reject("", "getVolume: castSession is null");
        return;
      }
      promise.resolve(castSession.getVolume());
    });
  }

  @ReactMethod
  public void pause(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
      if (remoteMediaClient == null) {
        promise.reject("", "pause: RemoteMediaClient is null");
        return;
      }
      // The promise resolves as soon as the command is issued. The receiver's result is not
      // awaited, and the same holds for play and stop.
      remoteMediaClient.pause();
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void play(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
      if (remoteMediaClient == null) {
        promise.reject("", "play: RemoteMediaClient is null");
        return;
      }
      remoteMediaClient.play();
      promise.resolve(null);
    });
  }

  /**
   * The optional "data" object is converted to a map. If there is none, or conversion fails, the
   * event is still emitted with null data. PLAYER_LOAD_COMPLETE is the only event renamed on the
   * way, and it reaches JS as MediaPlaybackStarted.
   */
  public void onCastChannelEvent(CastChannelEvent type, JSONObject event) {
    Log.d(TAG, "onCastChannelEvent: " + type.getValue());
    JSONObject jsonData = event.optJSONObject("data");
    @Nullable WritableMap data = null;
    if (jsonData != null) {
      try {
        data = JsonConverter.toMap(jsonData);
      } catch (JSONException e) {
        Log.e(TAG, "Error while converting Json to Array: " + e);
      }
    }
    switch (type) {
      case PLAYER_LOAD_COMPLETE:
        Log.d(TAG, "Player loaded");
        sendEvent("MediaPlaybackStarted", data);
        break;
      case MEDIA_PLAYBACK_PLAYING:
        Log.d(TAG, "Playback playing");
        sendEvent("MediaPlaybackPlaying", data);
        break;
      case MEDIA_PLAYBACK_PAUSED:
        Log.d(TAG, "Playback paused");
        sendEvent("MediaPlaybackPaused", data);
        break;
      case MEDIA_PLAYBACK_ENDED:
        Log.d(TAG, "Playback ended");
        sendEvent("MediaPlaybackEnded", data);
        break;
      case MEDIA_PLAYBACK_POSITION:
        Log.d(TAG, "Playback position");
        sendEvent("MediaPlaybackPosition", data);
        break;
      case MEDIA_PLAYBACK_BLOCKED:
        Log.d(TAG, "PC blocked");
        sendEvent("MediaPlaybackBlocked", data);
        break;
      case VOLUME_CHANGED:
        Log.d(TAG, "Volume changed");
        sendEvent(VOLUME_CHANGED, data);
        break;
      case AUDIO_LANGUAGES_CHANGED:
        Log.d(TAG, "Audio languages changed");
        sendEvent("AudioLanguagesChanged", data);
        break;
      case SUBTITLES_CHANGED:
        Log.d(TAG, "Subtitles changed");
        sendEvent("SubtitlesChanged", data);
        break;
      case CURRENT_MEDIA:
        Log.d(TAG, "Current media");
        sendEvent(CURRENT_MEDIA, data);
        break;
      case PLAYBACK_LIMITATIONS_CHANGED:
        Log.d(TAG, "Current playback limitations");
        sendEvent(PLAYBACK_LIMITATIONS_CHANGED, data);
        break;
      case ERROR:
        Log.d(TAG, "Error");
        sendEvent(ERROR, data);
        break;
      // Every current enum constant has its own case, so only a constant added later without a
      // case would reach this branch.
      default:
        Log.d(TAG, "Unsupported event type: " + type);
    }
  }

  /**
   * Called on session start and resume with the single shared callback. A null session is ignored,
   * and an IOException is only logged.
   */
  public void registerPlaybackListeners(CastSession castSession) {
    if (castSession != null) {
      try {
        castSession.setMessageReceivedCallbacks(CAST_CHANNEL_NAMESPACE, messageReceivedCallback);
      } catch (IOException e) {
        Log.e(TAG, "Cannot set cast channel message received callback");
      }
    }
  }

  /**
   * Nothing is added when the current activity is not MainActivity or has no session manager, and
   * this method does not retry.
   */
  public void registerSessionManagerListener() {
    SessionManager sessionManager = getSessionManager();
    if (sessionManager != null) {
      sessionManager.addSessionManagerListener(sessionManagerListener);
    }
  }

  /**
   * Removes the session listener first and then the channel callback on the current session. Each
   * step is skipped when its target cannot be found.
   */
  public void removeAllListeners() {
    SessionManager sessionManager = getSessionManager();
    if (sessionManager != null) {
      sessionManager.removeSessionManagerListener(sessionManagerListener);
    }
    removePlaybackListeners();
  }

  @ReactMethod
  public void seek(final int seconds, Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
      if (remoteMediaClient == null) {
        promise.reject("", "seek: RemoteMediaClient is null");
        return;
      }
      long currentPosition = remoteMediaClient.getApproximateStreamPosition();
      remoteMediaClient.seek(
          new MediaSeekOptions.Builder().setPosition(currentPosition + MS_IN_S * seconds).build()
      );
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void setAudioTrack(int audioTrackId, Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      WritableMap data = Arguments.createMap();
      data.putInt("trackId", audioTrackId);
      if (!sendCastChannelMessage(OutgoingMessageType.SET_AUDIO_TRACK.getValue(), data)) {
        promise.reject("", "setAudioTrack: could not set audio track");
        return;
      }
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void setSubtitleTrack(int subtitleTrackId, Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      WritableMap data = Arguments.createMap();
      data.putInt("trackId", subtitleTrackId);
      if (!sendCastChannelMessage(OutgoingMessageType.SET_SUBTITLE_TRACK.getValue(), data)) {
        promise.reject("", "setSubtitleTrack: could not set subtitle track");
        return;
      }
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void setVolume(double volume, Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      CastSession castSession = getCastSession();
      if (castSession == null) {
        promise.reject("", "setVolume: castSession is null");
        return;
      }
      Log.d(TAG, "setVolume: volume: " + volume);
      try {
        // An IOException from the session rejects the promise, and on success the promise resolves
        // without reading the volume back.
        castSession.setVolume(volume);
      } catch (IOException e) {
        promise.reject("", "setVolume: Error during changing volume");
        return;
      }
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void stop(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
      if (remoteMediaClient == null) {
        promise.reject("", "stop: RemoteMediaClient is null");
        return;
      }
      remoteMediaClient.stop();
      promise.resolve(null);
    });
  }

  @ReactMethod
  public void unblockPC(Promise promise) {
    getReactApplicationContext().runOnUiQueueThread(() -> {
      WritableMap data = Arguments.createMap();
      // An empty map is sent rather than null, so the message carries "data":{}.
      if (!sendCastChannelMessage(OutgoingMessageType.UNBLOCK_PC.getValue(), data)) {
        promise.reject("", "unblockPC: could not unblock Parental Control");
        return;
      }
      promise.resolve(null);
    });
  }

  /**
   * The track name is stored under the "language" key, which is the field JS reads for the label.
   */
  private WritableMap createTrackMap(int id, String name, String type) {
    WritableMap result = Arguments.createMap();
    result.putInt("id", id);
    result.putString("language", name);
    result.putString("type", type);
    return result;
  }

  private MediaInfo createDummyMediaInfo() {
    // Placeholder media info with an empty content id and empty metadata.
    MediaMetadata metadata = new MediaMetadata();
    return new MediaInfo.Builder("").setMetadata(metadata).build();
  }

  /**
   * Boxes the active ids into a List of Long so that getTrackOfType can test membership with
   * contains((long) id). Returns null when there is no media status or no active id array.
   */
  private List getActiveTrackIds() {
    MediaStatus mediaStatus = getMediaStatus();
    if (mediaStatus == null) {
      return null;
    }
    long[] activeTrackIds = mediaStatus.getActiveTrackIds();
    if (activeTrackIds == null) {
      return null;
    }
    List<Long> trackIds = new ArrayList<>();
    for (long trackId : activeTrackIds) {
      trackIds.add(trackId);
    }
    return trackIds;
  }

  private CastSession getCastSession() {
    SessionManager sessionManager = getSessionManager();
    if (sessionManager == null) {
      return null;
    }
    CastSession castSession = sessionManager.getCurrentCastSession();
    if (castSession == null) {
      Log.d(TAG, "getCastSession: castSession is null");
      return null;
    }
    return castSession;
  }

  /**
   * Returns null whenever the current activity is not MainActivity, including when there is no
   * current activity, since instanceof is false for null.
   */
  private MediaRouter getMediaRouter() {
    Activity currentActivity = getCurrentActivity();
    if (!(currentActivity instanceof MainActivity)) {
      Log.e(TAG, "Not MainActivity");
      return null;
    }
    MainActivity mainActivity = (MainActivity) currentActivity;
    MediaRouter mediaRouter = mainActivity.getMediaRouter();
    if (mediaRouter == null) {
      Log.e(TAG, "getMediaRouter: mediaRouter is null");
      return null;
    }
    return mediaRouter;
  }

  private MediaStatus getMediaStatus() {
    RemoteMediaClient remoteMediaClient = getRemoteMediaClient();
    if (remoteMediaClient == null) {
      return null;
    }
    return remoteMediaClient.getMediaStatus();
  }

  /**
   * Returns null as soon as any level is missing: client, status, media info or track list. This
   * null is what makes getTrackOfType return null.
   */
  private ListIterator<MediaTrack> getMediaTracks() {
    MediaStatus mediaStatus = getMediaStatus();
    if (mediaStatus == null) {
      return null;
    }
    MediaInfo mediaInfo = mediaStatus.getMediaInfo();
    if (mediaInfo == null) {
      return null;
    }
    List<MediaTrack> mediaTracks = mediaInfo.getMediaTracks();
    if (mediaTracks == null) {
      return null;
    }
    return mediaTracks.listIterator();
  }

  private RemoteMediaClient getRemoteMediaClient() {
    CastSession castSession = getCastSession();
    if (castSession == null) {
      return null;
    }
    RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
    if (remoteMediaClient == null) {
      Log.e(TAG, "getRemoteMediaClient: remoteMediaClient is null");
      return null;
    }
    return remoteMediaClient;
  }

  private SessionManager getSessionManager() {
    Activity currentActivity = getCurrentActivity();
    if (!(currentActivity instanceof MainActivity)) {
      Log.e(TAG, "Not MainActivity");
      return null;
    }
    MainActivity mainActivity = (MainActivity) currentActivity;
    SessionManager sessionManager = mainActivity.getCastSessionManager();
    if (sessionManager == null) {
      Log.e(TAG, "getSessionManager: sessionManager is null");
      return null;
    }
    return sessionManager;
  }

  /**
   * Returns null when no track list is available, so the promise resolves with null. For text, a
   * synthetic "off" entry with id -1 always comes first. For example, text tracks 1 and 2, where
   * 2's subtype is SUBTYPE_CAPTIONS and the active ids are [2], give tracks [{-1,"off","regular"},
   * {1,…,"regular"}, {2,…,"cc"}] and currentTrack 2. If no track of this type is active,
   * currentTrack is left out.
   */
  private WritableMap getTrackOfType(int trackType) {
    List activeTrackIds = getActiveTrackIds();
    ListIterator<MediaTrack> mediaTracks = getMediaTracks();
    if (mediaTracks == null) {
      return null;
    }
    WritableMap trackMap = Arguments.createMap();
    WritableArray tracks = Arguments.createArray();
    if (trackType == MediaTrack.TYPE_TEXT) {
      tracks.pushMap(createTrackMap(-1, "off", TrackType.REGULAR.getValue()));
    }
    while (mediaTracks.hasNext()) {
      MediaTrack track = mediaTracks.next();
      if (track.getType() != trackType) {
        continue;
      }
      // The long track id is narrowed to int for the JS map, then widened back to long so it can
      // match the boxed active ids.
      int id = (int) track.getId();
      String subtype = (track.getSubtype() == MediaTrack.SUBTYPE_CAPTIONS) ? TrackType.CC.getValue() :
          TrackType.REGULAR.getValue();
      tracks.pushMap(createTrackMap(id, track.getName(), subtype));
      // If several tracks of this type are active, each match overwrites currentTrack, so the last
      // one in list order wins.
      if (activeTrackIds != null && activeTrackIds.contains((long) id)) {
        trackMap.putInt("currentTrack", id);
      }
    }
    trackMap.putArray("tracks", tracks);
    return trackMap;
  }

  /**
   * Any exception while reading (a missing section, a wrong type or a null string) makes the
   * result false. The promise in castMedia is then rejected before anything is sent.
   */
  private boolean isCastMediaValid(ReadableMap data) {
    try {
      ReadableMap metadata = data.getMap(MetadataKeys.SECTION);
      ReadableMap title = data.getMap(TitleKeys.SECTION);
      ReadableMap track = data.getMap(TrackKeys.SECTION);
      ReadableMap content = data.getMap(ContentKeys.SECTION);
      ReadableMap playback = data.getMap(PlaybackKeys.SECTION);

      // A wrong type throws on reading; a missing field reads as null and throws here.
      Objects.requireNonNull(metadata.getString(MetadataKeys.FIELD_ONE));
      Objects.requireNonNull(metadata.getString(MetadataKeys.FIELD_TWO));
      Objects.requireNonNull(title.getString(TitleKeys.FIELD));
      Objects.requireNonNull(track.getString(TrackKeys.FIELD_ONE));
      Objects.requireNonNull(track.getString(TrackKeys.FIELD_TWO));
      Objects.requireNonNull(content.getString(ContentKeys.FIELD_ONE));
      Objects.requireNonNull(content.getString(ContentKeys.FIELD_TWO));
      Objects.requireNonNull(content.getString(ContentKeys.FIELD_THREE));
      Objects.requireNonNull(content.getString(ContentKeys.FIELD_FOUR));
      Objects.requireNonNull(content.getString(ContentKeys.FIELD_FIVE));
      Objects.requireNonNull(playback.getString(PlaybackKeys.FIELD_ONE));
      Objects.requireNonNull(playback.getString(PlaybackKeys.FIELD_TWO));
      // The two numeric playback fields are optional. When present they must read as an int, and
      // the value read is discarded because the read itself is the check.
      if (playback.hasKey(PlaybackKeys.NUMBER_ONE)) {
        playback.getInt(PlaybackKeys.NUMBER_ONE);
      }
      if (playback.hasKey(PlaybackKeys.NUMBER_TWO)) {
        playback.getInt(PlaybackKeys.NUMBER_TWO);
      }
    } catch (Exception e) {
      Log.e(TAG, "isCastMediaValid: data has invalid type: " + e);
      return false;
    }
    return true;
  }

  /**
   * CastDiscovery calls this with the full current list, not a diff, and JS receives it under
   * "devices".
   */
  private void notifyDevicesChange(List<Bundle> devices) {
    WritableMap map = Arguments.createMap();
    WritableArray writableDevices = Arguments.fromList(devices);
    map.putArray("devices", writableDevices);
    sendEvent("DevicesChanged", map);
  }

  /**
   * Looks up the session fresh, so nothing is removed if the manager no longer reports a current
   * cast session.
   */
  private void removePlaybackListeners() {
    CastSession castSession = getCastSession();
    if (castSession != null) {
      try {
        castSession.removeMessageReceivedCallbacks(CAST_CHANNEL_NAMESPACE);
      } catch (IOException e) {
        Log.e(TAG, "Cannot remove cast channel message received callback");
      }
    }
  }

  /**
   * Wraps the command as {"type": type, "data": data}, where data may be null, as in
   * getConnectionDetails. Returns false when there is no session or conversion fails, and true
   * once sendMessage has been called. The outer catch turns any other exception into false as
   * well.
   */
  private boolean sendCastChannelMessage(String type, ReadableMap data) {
    try {
      CastSession castSession = getCastSession();
      if (castSession == null) {
        Log.d(TAG, "sendCastChannelMessage: castSession is null");
        return false;
      }
      WritableMap message = Arguments.createMap();
      message.putString("type", type);
      message.putMap("data", data);
      JSONObject jsonMessage;
      try {
        jsonMessage = JsonConverter.toJson(message);
      } catch (Exception e) {
        Log.e(TAG, "Invalid data passed");
        return false;
      }
      castSession.sendMessage(CAST_CHANNEL_NAMESPACE, jsonMessage.toString());
      return true;
    } catch (Exception e) {
      Log.e(TAG, "Exception while sending message", e);
      return false;
    }
  }

  /**
   * Events go out through RCTDeviceEventEmitter under the given name. A null params value is
   * passed through as-is, as with SessionStarting.
   */
  private void sendEvent(String eventName, @Nullable ReadableMap params) {
    getReactApplicationContext()
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(eventName, params);
  }

}
