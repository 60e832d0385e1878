/*
 * Plays DVB tuner URLs through an Android MediaPlayer behind the VideoPlayer interface, drawing
 * video into a SurfaceView added to the given layout and, when the module supplies a subtitle
 * handler, an extra subtitle view. An int state field gates every call: it is 1 after construction
 * or a reset, setSource moves it to 2, start moves it to 3 and calls prepareAsync under a 10 s
 * timeout, onPrepared moves it to 4 and starts playback, and release moves it to 0. The
 * MediaPlayer callbacks turn platform and module codes into EventReporter reports. Some errors
 * retune the player: it is reset to state 1 and the stored source URL is applied and started
 * again, either at once or 7 s later after a signal loss. Track lists are rebuilt when video
 * rendering starts, and earlier track choices are applied again at that point.
 */
package dvb.player;

import app.drm.DrmInterceptor;
import events.EventReporter;
import app.core.PlayerError;
import com.bratator.R;
import app.oem.OemModuleFactory;
import app.playback.ContentInfo;
import app.playback.ContentType;
import app.playback.HasSize;
import app.playback.PlaybackPosition;
import app.playback.PlayerListener;
import app.playback.PropertyBag;
import app.playback.ThumbnailInfo;
import app.playback.TrackInfo;
import app.playback.VideoPlayer;
import app.playback.VideoSource;
import app.player.PlayerSettings;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SubtitleData;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bratator.modules.oemsysteminterface.api.OEMDrmErrorCode;
import com.bratator.modules.oemsysteminterface.api.OEMPlayerErrorHandler;
import com.bratator.modules.oemsysteminterface.api.OEMPlayerModuleInterface;
import com.bratator.modules.oemsysteminterface.api.OEMPlayerSubtitleHandler;
import com.bratator.react.video.NativePlayerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MediaPlayer object that plays DVB streams.
 */
public class DvbMediaPlayer implements VideoPlayer,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener {

  private static final String logTag = "f";

  /**
   * Every player event goes out through this reporter; addListener and removeListener register
   * with it, and release clears it.
   */
  private final EventReporter listener = new EventReporter();
  private final VideoSource source;
  private final SurfaceView surfaceView;
  private final OEMPlayerErrorHandler errorHandler;
  private final OEMPlayerSubtitleHandler subtitleHandler;

  // View in which the subtitles are rendered, if supported. If not supported view is null
  private View subtitleView = null;
  //Last available media tracks
  private List audioTracks = new ArrayList<>();
  /**
   * The last audio track chosen successfully. onInfo applies it again when rendering starts and
   * sets it back to null if that fails.
   */
  private ContentInfo selectedAudioTrack = null;
  private List videoTracks = new ArrayList<>();
  private HasSize selectedVideoTrack = null;
  private List subtitleTracks = new ArrayList<>();
  private TrackInfo selectedSubtitleTrack = null;
  private final MediaPlayer mediaPlayer;
  /**
   * Starts from options.dvbMute. While it is true, onPrepared sets the volume to 0 and startPlayer
   * never calls MediaPlayer.start.
   */
  private boolean muted;
  /**
   * Set by retuneOnSignalLost and cleared in onPrepared. Because of it, onError keeps retuning on
   * timeouts that arrive before the player is prepared again.
   */
  private boolean signalLost = false;
  /**
   * Becomes true when the rendered stream has at most one audio track, or on the first
   * setAudioTrack call. Nothing shown here sets it back to false.
   */
  private boolean audioReady = false;

  /**
   * 0 released, 1 idle and waiting for setSource, 2 source set, 3 preparing, 4 prepared. Methods
   * compare against these codes directly.
   */
  private int state;
  /**
   * Holds the delayed reapply posted by retuneOnSignalLost. onPrepared and release cancel it with
   * removeCallbacksAndMessages(null).
   */
  private final Handler retuneHandler;
  /**
   * Holds only the prepare timeout posted by start. It is cancelled in onPrepared, in onError and
   * when onInfo reports an error.
   */
  private final Handler timeoutHandler;

  /**
   * Clears the three given lists and refills them from mediaPlayer.getTrackInfo(). Each wrapper
   * keeps its position in that array as its track index, and track types other than audio, video
   * and subtitle are skipped. An "off" entry with index -1 is then put in front, so subtitle
   * position 0 is always off. Example: info [video, audio, subtitle] gives video [0], audio [1]
   * and subtitle [off(-1), 2]. If getTrackInfo throws IllegalStateException, the lists stay
   * cleared and no off entry is added.
   */
  @SuppressWarnings("SameParameterValue")
  private void buildTrackLists(List audio, List video, List subtitle) {
    try {
      final ArrayList<MediaPlayer.TrackInfo> trackInfos = new ArrayList<>(
          Arrays.asList(mediaPlayer.getTrackInfo()));
      audio.clear();
      video.clear();
      subtitle.clear();
      for (int idx = 0; idx < trackInfos.size(); idx++) {
        final MediaPlayer.TrackInfo trackInfo = trackInfos.get(idx);
        Log.d(logTag, "buildAllTracks: " + trackInfo + " index: " + idx);
        if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
          audio.add(new AudioTrackImpl(idx, trackInfo.getFormat(), trackInfo.getLanguage()));
        } else if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
          video.add(new VideoTrackImpl(idx, trackInfo.getFormat(), trackInfo.getLanguage()));
        } else if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE) {
          subtitle.add(new SubtitleTrackImpl(idx, trackInfo.getFormat(), trackInfo.getLanguage()));
        }
      }
      //Add empty subtitle track to turn off subtitles
      subtitle.add(0, new SubtitleTrackImpl(-1, null, "off"));
    } catch (IllegalStateException ise) {
      Log.e(logTag, "setSurface: IllegalStateException: " + state, ise);
    }
  }

  /**
   * Finds the position in trackList of the track the MediaPlayer has selected for this type. It
   * returns -1 when no entry matches or when the call throws. Example: with subtitle list
   * [off(-1), 2], a selected track of 2 gives 1, and a selection of -1 (none selected) matches the
   * off entry and gives 0.
   */
  private int getCurrentIndex(final int type, final List trackList) {
    int currentTrackIndex = -1;
    try {
      final int currentTrack = mediaPlayer.getSelectedTrack(type);
      for (int i = 0; i < trackList.size(); i++) {
        // The elements are assumed to be the MediaTrack wrappers built by buildTrackLists.
        final MediaTrack mediaTrack = (MediaTrack) trackList.get(i);
        if (mediaTrack.getTrackIndex() == currentTrack) {
          currentTrackIndex = i;
          break;
        }
      }
    } catch (IllegalStateException ise) {
      Log.e(logTag, "getCurrentIndex: IllegalStateException: " + state, ise);
    }
    Log.d(logTag, "getCurrentIndex for " + type + " is " + currentTrackIndex);
    return currentTrackIndex;
  }

  /**
   * Uses List.indexOf, so matching follows the track classes' equals. The result is -1 when the
   * track is not in the list.
   */
  private int indexOfTrack(final MediaTrack track, final List trackList) {
    final int currentTrackIndex = trackList.indexOf(track);
    Log.d(logTag, "getCurrentIndexForTrack " + track + " is " + currentTrackIndex);
    return currentTrackIndex;
  }

  /**
   * Maps the modulation name from the URL query to the integer code placed in the tuned URL. Names
   * are matched case-sensitively, so "qam64" and unknown names fall back to 9, the same code as
   * QAM256.
   */
  private int modulationCode(String modulation) {
    if (modulation == null)
      return 9; //QAM256 is the default modulation

    switch (modulation) {
      case "Auto":
        return 0;
      case "BPSK":
        return 1;
      case "QPSK":
        return 2;
      case "QAM4":
        return 3;
      case "PSK8":
        return 4;
      case "QAM16":
        return 5;
      case "QAM32":
        return 6;
      case "QAM64":
        return 7;
      case "QAM128":
        return 8;
      case "QAM256":
        return 9;
      case "QAM512":
        return 10;
      case "QAM1024":
        return 11;
      case "8VSB":
        return 12;
      default:
        return 9; //QAM256 is the default modulation
    }
  }

  /**
   * A given value is passed through unchanged without any check. Only a missing parameter gets the
   * default.
   */
  private String symbolRateOrDefault(String symbolRate) {
    if (symbolRate == null)
      return "6875000"; //this is the default symbolrate

    return symbolRate;
  }

  /**
   * The MediaPlayer is created in state 1, so setSource can be called straight away. The surface
   * and the optional subtitle view are added at full size to the given layout. The surface
   * callback attaches the display only while the surface exists.
   */
  public DvbMediaPlayer(Context context, VideoSource source, NativePlayerView playerLayout, PlayerSettings.Options options) {
    Log.d(logTag, "NitroxMediaPlayer");
    this.source = source;
    mediaPlayer = new MediaPlayer();
    state = 1;
    // A null dvbMute option counts as not muted.
    muted = options.dvbMute != null && options.dvbMute;

    LayoutInflater layoutInflater = LayoutInflater.from(context);
    surfaceView = (SurfaceView) layoutInflater.inflate(
        R.layout.dvb_surface, null);
    retuneHandler = new Handler(Looper.getMainLooper());
    timeoutHandler = new Handler(Looper.getMainLooper());

    // Configure root view
    playerLayout.addView(surfaceView, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    // Reading ModuleHolder.module first loads the holder class, so one module instance is created
    // once and shared by every player.
    final OEMPlayerModuleInterface oemModuleInterface = ModuleHolder.module;

    // The error handler supplies the module-specific codes that onError and onInfo compare
    // against.
    this.errorHandler = oemModuleInterface.createErrorHandler();
    this.subtitleHandler = oemModuleInterface.createSubtitleHandler(context);

    // With no subtitle handler, subtitleView stays null and every later subtitle-handler call is
    // skipped.
    if (subtitleHandler != null) {
      subtitleView = subtitleHandler.getView();
      playerLayout.addView(subtitleView, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));

      // The subtitle data listener needs SDK version 28
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        Log.d(logTag, "NitroxMediaPlayer setting subtitle data listener");
        mediaPlayer.setOnSubtitleDataListener(new SubtitleListener());
      }
    }
    playerLayout.layoutOnUiThread();

    // Configure MediaPlayer
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
    mediaPlayer.setOnInfoListener(this);
    mediaPlayer.setOnPreparedListener(this);

    // Configure SurfaceView
    surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
      // Attaches the new surface so video can render. After release (state 0) the MediaPlayer is
      // released and setDisplay would throw, so the callback returns early.
      @Override
      public void surfaceCreated(SurfaceHolder holder) {
        Log.d(logTag, "surfaceCreated");
        if (state == 0) {
          Log.w(logTag, "surfaceCreated player released");
          return;
        }
        try {
          mediaPlayer.setDisplay(holder);
        } catch (IllegalStateException ise) {
          Log.e(logTag, "surfaceCreated: IllegalStateException: " + state, ise);
        }
      }

      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Do nothing
      }

      // Detaches the surface from the player before it goes away, unless the player is already
      // released.
      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(logTag, "surfaceDestroyed");
        if (state == 0) {
          Log.w(logTag, "surfaceDestroyed player released");
          return;
        }
        try {
          mediaPlayer.setDisplay(null);
        } catch (IllegalStateException ise) {
          Log.e(logTag, "surfaceDestroyed: IllegalStateException: " + state, ise);
        }
      }
    });
  }

  /**
   * Moves the surface view, and the subtitle view if there is one, into the new layout at full
   * size. The old parent is read from the surface view itself.
   */
  @Override
  public void swapPlayerViews(NativePlayerView oldPlayerLayout, NativePlayerView newPlayerLayout) {
    if (newPlayerLayout == null) {
      Log.e(logTag, "swapPlayerViews: cannot swap views");
      return;
    }

    // Get current (old) parent container of video view and remove video view
    NativePlayerView oldParent = (NativePlayerView) surfaceView.getParent();
    if (oldParent != null) {
      oldParent.removeView(surfaceView);
    }
    newPlayerLayout.addView(surfaceView, new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT));

    //If exists, the same is done with subtitles view
    if (subtitleView != null) {
      // The subtitle view is removed from the surface's parent, because the constructor added both
      // views to the same layout.
      if (oldParent != null) {
        oldParent.removeView(subtitleView);
      }
      newPlayerLayout.addView(subtitleView, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT));
    }
    newPlayerLayout.layoutOnUiThread();
  }

  @Override
  public DrmInterceptor getDrmInterceptor() {
    // No DRM interceptor is used; DRM conditions arrive as onInfo codes instead.
    return null;
  }

  @Override
  public void removeListener(PlayerListener listener) {
    this.listener.removeListener(listener);
  }

  @Override
  public void setDrmInterceptor(DrmInterceptor interceptor) {
    Log.d(logTag, "setDrmInterceptor not supported");
  }

  @Override
  public void setPlaybackSpeed(Float speed) {
    Log.d(logTag, "setSpeed(" + speed + ") not supported");
  }

  /**
   * The flag is stored whatever the state, so a call made before preparation takes effect in
   * onPrepared. In state 4, going from unmuted to muted retunes, and the fresh preparation then
   * skips MediaPlayer.start. Unmuting sets the volume to 1 and starts the player. Muting again
   * while already muted sets the volume to 0, and startPlayer then does nothing.
   */
  @Override
  public void setAudioMuted(boolean muted) {
    Log.d(logTag, "setAudioMuted: " + muted);
    final boolean wasMuted = this.muted;
    this.muted = muted;
    if (state != 4) {
      Log.e(logTag, "setAudioMuted: player is not prepared");
      return;
    }
    // Switching to muted re-tunes the stream
    if (muted && muted != wasMuted) {
      retune();
      return;
    }
    final float volume = !muted ? 1 : 0;
    mediaPlayer.setVolume(volume, volume);
    startPlayer();
  }

  @Override
  public void setPlaybackBoundaries(long minValue, long maxValue) {
    Log.d(logTag, "setPlaybackBoundaries not supported");
  }

  /**
   * Sets state 0 first, so surface callbacks and a second release return early. The MediaPlayer is
   * then reset and released, the stop is reported, the listeners are cleared, the views are
   * removed and pending retunes are cancelled.
   */
  @Override
  public void release() {
    Log.d(logTag, "release");
    if (state == 0) {
      Log.e(logTag, "release: player already released");
      return;
    }
    state = 0;
    resetPlayer();
    mediaPlayer.release();
    listener.onStop();
    listener.clear();
    NativePlayerView oldParent = (NativePlayerView) surfaceView.getParent();
    // Removes every child of the surface's parent, not only the views this player added.
    oldParent.removeAllViews();
    retuneHandler.removeCallbacksAndMessages(null);
  }

  @Override
  public void prepare() {
    // Only logs. Preparation happens in start(rate, position) through prepareAsync.
    Log.d(logTag, "init");
  }

  @Override
  public void start() {
    // Rate 1 and position 0 are passed along, but start(rate, position) only logs the rate.
    start(1, 0);
  }

  @Override
  public void setMaxVideoHeight(Integer maxHeight) {
    // NO ACTION
  }

  /**
   * The rate and position arguments are not used; the rate is only logged. This is the step that
   * starts preparation from state 2.
   */
  @Override
  public void start(float rate, long position) {
    Log.d(logTag, "start: " + rate);
    if (state != 2) {
      Log.w(logTag, "start: player is in wrong state " + state);
      return;
    }
    state = 3;
    // The timeout is posted before prepareAsync. If no onPrepared, onError or onInfo error cancels
    // it within 10 s, onPrepareTimeout reports a lost DVB signal.
    timeoutHandler.postDelayed(() -> onPrepareTimeout(), 10000);
    listener.onStart();
    try {
      mediaPlayer.prepareAsync();
      listener.reportBuffering();
    } catch (IllegalStateException ise) {
      // The timeout is cancelled, but state stays 3, so later start calls are rejected until a
      // reset path sets state 1.
      timeoutHandler.removeCallbacksAndMessages(null);
      Log.e(logTag, "start: prepareAsync called in wrong state: " + state);
    }
  }

  @Override
  public void stop() {
    Log.d(logTag, "stop");
    // Only a prepared player (state 4) is stopped; in states 0 to 3 the call just logs. This also
    // limits the stop calls made from onInfo on errors.
    if (state < 4) {
      Log.e(logTag, "stop: player in bad state " + state);
      return;
    }
    try {
      mediaPlayer.stop();
    } catch (IllegalStateException ise) {
      Log.e(logTag, "stop: IllegalStateException: " + state, ise);
    }
    // After MediaPlayer.stop the player must be prepared again before it can play. Returning to
    // state 2 lets start do that without reloading.
    state = 2;
  }

  @Override
  public void setOverlayVisible(boolean visible) {

  }

  @Override
  public void setPosition(long position) {
    Log.d(logTag, "setPosition(" + position + ") not supported");
  }

  /**
   * Returns wall-clock seconds since the epoch, so the reported position follows real time rather
   * than the stream.
   */
  @Override
  public long getPosition() {
    return System.currentTimeMillis() / 1000;
  }

  @Override
  public long getBufferedPosition() {
    return 0;
  }

  @Override
  public PlaybackPosition getPlaybackPosition() {
    return new PlaybackPosition(getPosition());
  }

  @Override
  public ThumbnailInfo getThumbnail(long time) {
    return null;
  }

  /**
   * Follows source.contentType, which both setSource and setContent update.
   */
  @Override
  public boolean isLive() {
    return source.contentType == ContentType.LIVE;
  }

  @Override
  public void setProperties(PropertyBag properties) {
    Log.d(logTag, "setProperties not supported");
  }

  @Override
  public void handlePlaybackError(PlayerError error) {
    Log.e(logTag, "handlePlaybackError: " + error);
    listener.reportError(error);
  }

  @Override
  public void addListener(PlayerListener listener) {
    this.listener.addListener(listener);
  }

  /**
   * Only reports the error. State stays 3 and the player is not reset.
   */
  private void onPrepareTimeout() {
    Log.e(logTag, "preparationError timeout");
    listener.reportError(PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL);
  }

  /**
   * Subtitles are cleared before MediaPlayer.reset, so no stale cue stays on screen. After reset
   * the player needs setDataSource again, which is why callers also set state 1.
   */
  private void resetPlayer() {
    //First clear the subtitles
    if (subtitleHandler != null) {
      subtitleHandler.clear();
    }
    mediaPlayer.reset();
  }

  /**
   * The rect's right and bottom are used as width and height, not as edge coordinates. Example:
   * (100, 50, 640, 360) gives margins 100 and 50 with size 640 by 360. Any rect whose right is
   * 1280 and bottom is 720 fills the parent whatever its left and top are.
   */
  @Override
  public void setRect(Rect rect) {
    Log.d(logTag, "CALL rect (" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ")");
    if (surfaceView != null && surfaceView.getParent() instanceof NativePlayerView) {
      // The surface's own layout parameters within its parent; the parent keeps its place
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();

      // Define new margins
      if (rect.right == 1280 && rect.bottom == 720) {
        params.leftMargin = 0;
        params.topMargin = 0;
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.height = FrameLayout.LayoutParams.MATCH_PARENT;
      } else {
        params.leftMargin = rect.left;  //x
        params.topMargin = rect.top;    //y
        params.height = rect.bottom;
        params.width = rect.right;
      }
      Log.d(logTag, "Scheduling task to UI thread from setRect()");
      Log.d(logTag, "Executing task on UI thread from setRect()");
      surfaceView.setLayoutParams(params);
      surfaceView.requestLayout();
    } else {
      Log.e(logTag, "Layer NOT found");
    }
  }

  /**
   * Reports end of stream and leaves the state unchanged.
   */
  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    Log.d(logTag, "onCompletion");
    listener.reportEndOfStream();
  }

  /**
   * The prepare timeout is cancelled first whatever the error. The module's retune code triggers
   * an immediate retune and returns true. For every other error false is returned, so the platform
   * also calls onCompletion, which reports end of stream.
   */
  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    timeoutHandler.removeCallbacksAndMessages(null);
    Log.e(logTag, "onError: " + what + " extra: " + extra);
    PlayerError error = null;
    if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == errorHandler.getRetuningNeededExtraCode()) {
      Log.w(logTag, "onError: trigger re-tune");
      retune();
      return true;
    } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
      error = PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL;
      // If the error occured during playback or signal was lost after being ready
      // before the player went to ready again
      if (state == 4 || signalLost) {
        retuneOnSignalLost();
      }
    } else {
      // State 1 with a reset player lets setSource be called again after an unknown error.
      state = 1;
      resetPlayer();
      error = PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR;
    }
    listener.reportError(error);
    return false;
  }

  /**
   * When video rendering starts, the track lists are rebuilt, the remembered audio, subtitle and
   * video choices are applied again in that order, and ready is reported. Any other what value is
   * compared with the module's DRM codes. A key error is reported without stopping, other DRM
   * errors stop the player and report, and a key-set code only reports the key set.
   */
  @Override
  public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
    Log.d(logTag, "onInfo: " + what + " extra: " + extra);
    PlayerError error = null;
    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
      updateTracks();
      // Zero or one audio track leaves no choice to wait for, so audio counts as ready. Otherwise
      // audio stays not ready until setAudioTrack is called.
      if (audioTracks.size() <= 1) {
        audioReady = true;
      }
      if (selectedAudioTrack != null) {
        Log.d(logTag, "onInfo: setting audio track: " + selectedAudioTrack.getId());
        // setAudioTrack returns false only if the state is below 3, the type is wrong or selection
        // throws. In those cases the remembered choice is dropped.
        if (!setAudioTrack(selectedAudioTrack)) {
          selectedAudioTrack = null;
        }
      }
      if (selectedSubtitleTrack != null) {
        Log.d(logTag, "onInfo: setting subtitle track: " + selectedSubtitleTrack.getId());
        if (!setSubtitleTrack(selectedSubtitleTrack)) {
          selectedSubtitleTrack = null;
        }
      }

      if (selectedVideoTrack != null) {
        Log.d(logTag, "onInfo: setting video track: " + selectedVideoTrack.getWidth());
        if (!setVideoTrack(selectedVideoTrack)) {
          selectedVideoTrack = null;
        }
      }

      listener.reportReady();

    } else if (what == errorHandler.getErrorCode(OEMDrmErrorCode.DRM_CAS_INTERNAL_ERROR)) {
      error = PlayerError.ERR_MAPPLAYER_DRM_DVB_CAS_INTERNAL_ERROR;
      String errMsg = errorHandler.getDecodedMessage(what, extra);
      // The message is the numeric code, followed by a line with the decoded text when the handler
      // has one.
      error.setMessage(what + (errMsg == null ? "" : "\n" + errMsg));

    } else if (what == errorHandler.getErrorCode(OEMDrmErrorCode.UNSUPPORTED_DRM)) {
      error = PlayerError.ERR_MAPPLAYER_DRM_DVB_UNSUPPORTED;
      String errMsg = errorHandler.getDecodedMessage(what, extra);
      error.setMessage(what + (errMsg == null ? "" : "\n" + errMsg));

    } else if (what == errorHandler.getErrorCode(OEMDrmErrorCode.DRM_KEY_ERROR)) {
      error = PlayerError.ERR_MAPPLAYER_DRM_DVB_KEY_ERROR;
      String errMsg = errorHandler.getDecodedMessage(what, extra);
      // The key-error message also carries extra in parentheses. Example: what 7 and extra 3 give
      // "7(3)".
      error.setMessage(String.format(Locale.getDefault(), "%d(%d)", what, extra)
          + (errMsg == null ? "" : "\n" + errMsg));

    } else if (what == errorHandler.getErrorCode(OEMDrmErrorCode.DRM_KEY_SET)) {
      listener.reportDrmKeySet();
    }
    if (error != null) {
      timeoutHandler.removeCallbacksAndMessages(null);
      // Key errors are reported but playback continues. Other errors pass through stop, which only
      // acts in state 4.
      if (error != PlayerError.ERR_MAPPLAYER_DRM_DVB_KEY_ERROR) {
        stop();
      }
      listener.reportError(error);
    }
    return false;
  }

  /**
   * Cancels the pending timeout and any scheduled retune, ends the signal-loss cycle and enters
   * state 4 before reporting prepared. The mute is then applied and the subtitle handler is set up
   * for a subtitle track the stream already selected. Playback starts last.
   */
  @Override
  public void onPrepared(MediaPlayer player) {
    Log.d(logTag, "onPrepared");
    timeoutHandler.removeCallbacksAndMessages(null);
    retuneHandler.removeCallbacksAndMessages(null);
    signalLost = false;
    state = 4;
    listener.reportPrepared();

    if (muted) {
      mediaPlayer.setVolume(0, 0);
    }
      try {
          int trackIndex = -1;
          // getSelectedTrack returns -1 when nothing is selected. Otherwise the index is a
          // position in the getTrackInfo array, the same indexing buildTrackLists stores.
          if ((trackIndex = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)) >= 0) {
              if(subtitleHandler != null){
                  Log.d(logTag, "onPrepared: initializing subtitle handler with track: " + trackIndex);
                  subtitleHandler.init(mediaPlayer.getTrackInfo()[trackIndex]);
              }
          }
      }catch (IllegalStateException ise){
          Log.e(logTag, "onPrepared: getSelectedTrack IllegalStateException: " + state, ise);
      }

    startPlayer();
  }

  /**
   * Accepted from state 3 on and only for AudioTrackImpl wrappers. selectTrack returns 1 for a
   * change, which is remembered and reported with the track's list position. It returns 0 when the
   * track was already current, which still counts as success, and -1 on failure. The first call
   * while audio is not ready also calls startPlayer, which only acts in state 4 when not muted.
   */
  @Override
  public boolean setAudioTrack(ContentInfo audioTrack) {
    Log.d(logTag, "setAudioTrack: track = " + audioTrack);
    if (state < 3) {
      Log.e(logTag, "setAudioTrack: player is not prepared");
      return false;
    }
    if (!(audioTrack instanceof AudioTrackImpl)) {
      Log.e(logTag, "setAudioTrack: Incorrect type of track");
      return false;
    }

    final MediaTrack track = (MediaTrack) audioTrack;
    final int result = selectTrack(track, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
    if (result == 1) {
      selectedAudioTrack = audioTrack;
      final int currentTrackIndex = indexOfTrack(track, audioTracks);
      listener.reportAudioTracks(audioTracks, currentTrackIndex);
    }

    //If audio is starting, start the player
    if (!audioReady) {
      audioReady = true;
      startPlayer();
    }

    return result != -1;
  }

  /**
   * Works like setAudioTrack for VideoTrackImpl wrappers, but never starts the player.
   */
  public boolean setVideoTrack(HasSize track) {
    if (state < 3) {
      Log.e(logTag, "setVideoTrack: player is not prepared");
      return false;
    }

    if (!(track instanceof VideoTrackImpl)) {
      Log.e(logTag, "setVideoTrack: Incorrect type of track");
      return false;
    }

    final MediaTrack mediaTrack = (MediaTrack) track;
    final int result = selectTrack(mediaTrack, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO);
    if (result == 1) {
      selectedVideoTrack = track;
      final int currentTrackIndex = indexOfTrack(mediaTrack, videoTracks);
      listener.reportVideoTracks(videoTracks, currentTrackIndex);
    }

    return result != -1;
  }

  /**
   * A null track is turned into a new off wrapper with index -1, which selectTrack handles as a
   * deselect. selectedSubtitleTrack stores the caller's value, so turning subtitles off stores
   * null and onInfo will not reapply anything.
   */
  @Override
  public boolean setSubtitleTrack(TrackInfo track) {
    Log.d(logTag, "setSubtitleTrack: track = " + track);
    if (state < 3) {
      Log.e(logTag, "setSubtitleTrack: player is not prepared");
      return false;
    }

    // A null track turns subtitles off
    final TrackInfo subtitleTrack;
    if (track == null) {
      subtitleTrack = new SubtitleTrackImpl(-1, null, "off");
    } else {
      subtitleTrack = track;
    }
    if (!(subtitleTrack instanceof SubtitleTrackImpl)) {
      Log.e(logTag, "setSubtitleTrack: Incorrect type of track");
      return false;
    }

    final MediaTrack mediaTrack = (MediaTrack) subtitleTrack;
    final int result = selectTrack(mediaTrack, MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE);
    if (result == 1) {
      selectedSubtitleTrack = track;
      // The freshly built off wrapper is found in the list only if the track class's equals
      // matches it against the list's own off entry.
      final int currentTrackIndex = indexOfTrack(mediaTrack, subtitleTracks);
      listener.reportSubtitleTracks(subtitleTracks, currentTrackIndex);
    }

    return result != -1;
  }

  /**
   * Copies only the content type into the existing source; the URL and the player are left as they
   * are.
   */
  @Override
  public void setContent(VideoSource source) {
    this.source.contentType = source.contentType;
  }

  @Override
  public boolean isAudioMuted() {
    return true;
  }

  /**
   * Returns the field's current list. updateTracks replaces the field with a new list when tracks
   * change, so a list returned earlier does not see the change.
   */
  @Override
  public List getAudioTracks() {
    Log.d(logTag, "getAudioTracks: " + audioTracks.size());
    return audioTracks;
  }

  @Override
  public List getSubtitleTracks() {
    Log.d(logTag, "getSubtitleTracks: " + subtitleTracks.size());
    return subtitleTracks;
  }

  @Override
  public String getSourceUrl() {
    return source.url;
  }

  /**
   * Rebuilds the URL as the part before the first "?", followed by the modulation code, the symbol
   * rate and mute_when_open=1; any other query parameter is dropped. Example:
   * "tune?modulation=QAM64" becomes "tune?modulation=7&symbolrate=6875000&mute_when_open=1".
   */
  @Override
  public void setSource(String url, ContentType contentType) {
    Log.d(logTag, "setSource: " + url);

    Uri uri = Uri.parse(url);
    int modulation = modulationCode(uri.getQueryParameter("modulation"));
    String symbolRate = symbolRateOrDefault(uri.getQueryParameter("symbolrate"));

    String tunedUrl = url.split("\\?")[0] + "?modulation=" + modulation + "&symbolrate=" + symbolRate + "&mute_when_open=1";
    Log.d(logTag, "setSource: " + tunedUrl);

    // The tuned URL is built and logged even when the state check rejects the call. setSource only
    // accepts state 1, so callers reset the player and set state 1 first.
    if (state != 1) {
      Log.e(logTag, "setSource: player in bad state " + state);
      return;
    }

    try {
      mediaPlayer.setDataSource(tunedUrl);
      // The caller's URL is stored, not tunedUrl, so reapplySource can run it through setSource again
      // and get the same tuned URL.
      source.url = url;
      source.contentType = contentType;
      state = 2;
    } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
      Log.e(logTag, "setSource error: " + e.getMessage());
      listener.reportError(PlayerError.ERR_BAD_PARAM);
    }
  }

  @Override
  public VideoSource getVideoSource() {
    return source;
  }

  /**
   * Returns 0 if this track's index is already selected, 1 after selecting or deselecting, and -1
   * if the MediaPlayer throws IllegalStateException. Index -1 deselects whatever track of this
   * type is selected. Example: the off wrapper while no subtitle is selected compares -1 with -1
   * and returns 0 without doing anything.
   */
  private int selectTrack(final MediaTrack currentTrack, final int trackType) {
    Log.i(logTag, "setTrack started: " + currentTrack);
    try {
      if (currentTrack.getTrackIndex() == mediaPlayer.getSelectedTrack(trackType)) {
        Log.i(logTag, "setTrack ended: selected track = " + currentTrack + " is the current track -> track unchanged");
        return 0;
      }

      Log.d(logTag, "setTrack: Setting track: " + currentTrack);
      if (currentTrack.getTrackIndex() == -1) {
        // deselectTrack needs the index of the track currently selected, so it is looked up again
        // here.
        mediaPlayer.deselectTrack(mediaPlayer.getSelectedTrack(trackType));
        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && subtitleHandler != null) {
          subtitleHandler.clear();
        }

      } else {
        mediaPlayer.selectTrack(currentTrack.getTrackIndex());
        if (trackType == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE && subtitleHandler != null) {
          // The subtitle handler is given the platform TrackInfo at the same array position the
          // wrapper stores.
          subtitleHandler.init(mediaPlayer.getTrackInfo()[currentTrack.getTrackIndex()]);
        }
      }
    } catch (IllegalStateException ise) {
      Log.e(logTag, "setTrack ended IllegalStateException: " + state, ise);
      return -1;
    }
    Log.i(logTag, "setTrack ended: " + currentTrack);
    return 1;
  }
  /**
   * Acts only in state 4. While muted, MediaPlayer.start is never called. A failing start is
   * reported as ERR_MAPPLAYER_PLAY_FAILED.
   */
  private void startPlayer() {
    Log.d(logTag, "startPlayer");
    if (state != 4) {
      Log.w(logTag, "startPlayer: player is in wrong state " + state);
      return;
    }
    try {
      if (!muted) {
        Log.d(logTag, "startPlayer: starting player");
        mediaPlayer.start();
      }
    } catch (IllegalStateException ise) {
      Log.e(logTag, "startPlayer: IllegalStateException: " + state, ise);
      listener.reportError(PlayerError.ERR_MAPPLAYER_PLAY_FAILED);
    }
  }

  /**
   * setSource rejects any state other than 1, so callers reset the player and set state 1 before
   * calling this.
   */
  private void reapplySource() {
    // start only prepares if setSource reached state 2. After a failed setSource it just logs and
    // the player stays in state 1.
    setSource(source.url, source.contentType);
    start();
  }

  /**
   * Resets at once and reapplies the source 7 s later on the main looper. State stays 1 in
   * between, and onPrepared or release cancel the pending reapply.
   */
  private void retuneOnSignalLost() {
    Log.d(logTag, "retuneOnDVBSignalLost");
    signalLost = true;
    state = 1;
    resetPlayer();
    retuneHandler.postDelayed(() -> {
      reapplySource();
    }, 7000);
  }

  /**
   * Resets and reapplies the source at once. onError uses it for the module's retune code and
   * setAudioMuted uses it when switching to muted.
   */
  private void retune() {
    Log.i(logTag, "retune: " + source.url);
    state = 1;
    resetPlayer();
    reapplySource();
  }

  /**
   * Skipped before state 3. Fresh lists are compared with the current ones using List.equals,
   * which follows the element equals. Only a changed list replaces its field and is reported,
   * together with the position of the MediaPlayer's current selection.
   */
  private void updateTracks() {
    if (state < 3) {
      return;
    }

    ArrayList audio = new ArrayList<>();
    ArrayList video = new ArrayList<>();
    ArrayList text = new ArrayList<>();
    buildTrackLists(audio, video, text);

    if (!audio.equals(audioTracks)) {
      Log.d(logTag, "updating audio tracks");
      audioTracks = audio;
      int currentTrackIndex = getCurrentIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, audio);
      listener.reportAudioTracks(audioTracks, currentTrackIndex);
    }

    if (!video.equals(videoTracks)) {
      Log.d(logTag, "updating video tracks");
      videoTracks = video;
      int currentTrackIndex = getCurrentIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO, video);
      listener.reportVideoTracks(videoTracks, currentTrackIndex);
    }

    if (!text.equals(subtitleTracks)) {
      Log.d(logTag, "updating text tracks");
      subtitleTracks = text;
      int currentTrackIndex = getCurrentIndex(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, text);
      listener.reportSubtitleTracks(subtitleTracks, currentTrackIndex);
    }

    Log.d(logTag, "updateTracks has video tracks: " + videoTracks.size()
        + " audio tracks: " + audioTracks.size()
        + " text tracks: " + subtitleTracks.size());
  }

    /**
     * Holds the module in a static field, so it is created on first use of this class and shared
     * by all player instances.
     */
    private static abstract class ModuleHolder {
        static final OEMPlayerModuleInterface module = new OemModuleFactory();
    }

    /**
     * Registered only on API 28 and up, and only when a subtitle handler exists. It passes each
     * SubtitleData and its player to the handler.
     */
    private class SubtitleListener implements MediaPlayer.OnSubtitleDataListener {
        public void onSubtitleData(MediaPlayer mp, SubtitleData data) {
            Log.d(logTag, "onSubtitleData: mp=" + mp + ", currentPosition=" + mp.getCurrentPosition());
            Log.d(logTag, "SubtitleData len=" + data.getData().length + " startTime=" + data.getStartTimeUs() + " index=" + data.getTrackIndex());
            if(subtitleHandler != null)
                subtitleHandler.addSubtitle(data, mp);
        }
    }
}
