/*
 * Exposes picture-in-picture control to React Native. JavaScript reports trick-play limits, play
 * state and video visibility through setTrickPlay and setVideoHidden, and the module keeps those
 * flags in one TrickPlayParams object. From the flags and the player's video rect it builds
 * PictureInPictureParams with an aspect ratio, a source hint and remote action buttons. It pushes
 * these params when PiP is entered and again whenever the flags change while PiP is active.
 * onPictureInPictureModeChanged links the Android mode callbacks to PipModeStateHandler, to a
 * PipControlsReceiver for the buttons, and to PipModeDisableDetector, which marks PiP inactive
 * once the screen grows back.
 */
package com.bratator.react.video;

import app.playback.PlayerFactory;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Rational;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.module.annotations.ReactModule;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

@ReactModule(name = "PictureInPictureModule")
public class PictureInPictureModule extends ReactContextBaseJavaModule {

  private static final String TAG = "PictureInPictureModule";

  /**
   * Exclusive bounds for the width/height ratio: a video rect whose ratio is not strictly between
   * this and MAX_ASPECT_RATIO is never passed to the builder.
   */
  private static final Double MIN_ASPECT_RATIO = 0.41841;

  private static final Double MAX_ASPECT_RATIO = 2.39;
  private static final String ALLOW_PAUSE = "allowPause";
  private static final String PLAY_RATE = "playRate";
  private static final String ALLOW_PICTURE_IN_PICTURE = "allowPictureInPicture";
  private static final String ALLOW_SKIP_BACKWARD = "allowSkipBackward";
  private static final String ALLOW_SKIP_FORWARD = "allowSkipForward";
  /**
   * Holds the registered receiver while in PiP mode, so the same instance can be unregistered on
   * exit; null otherwise.
   */
  private BroadcastReceiver pipControlsReceiver;
  private final PipModeStateHandler pipModeStateHandler;
  private final PipModeDisableDetector pipModeDisableDetector;
  /**
   * Last rect and ratio that passed the range check, reused when the current rect falls outside
   * it.
   */
  private Rational lastValidAspectRatio;
  private Rect lastValidRect;
  /**
   * Replaced as a whole by updateTrickPlayParams; only handleNativeAction changes its playing flag
   * in place.
   */
  private PictureInPictureModule.TrickPlayParams trickPlayParams = new PictureInPictureModule.TrickPlayParams();
  /**
   * Read only by canEnterPictureInPictureMode, so hiding the video does not end a PiP window that
   * is already open.
   */
  private boolean videoHidden;

  public PictureInPictureModule(ReactApplicationContext context) {
    super(context);
    this.pipModeStateHandler = new PipModeStateHandler(context);
    // When the screen grows back, the detector calls disablePipMode, which clears the active flag
    // and emits the mode-changed event.
    this.pipModeDisableDetector = new PipModeDisableDetector(pipModeStateHandler::disablePipMode);
  }

  /**
   * Builds params from the current video rect and the trick-play flags, and as a side effect
   * refreshes the cached last valid rect and ratio.
   */
  private PictureInPictureParams getPictureInPictureParams() {
    PictureInPictureParams.Builder builder = PictureInPictureParamsFactory.newBuilder();
    Rect videoRect = PlayerFactory.getInstance().getVideoRect();
    Rational aspectRatio = new Rational(videoRect.width(), videoRect.height());
    double aspectRatioDouble = aspectRatio.doubleValue();
    // Example: a 1920x1080 rect gives about 1.78, so it is used and cached; a 300x900 rect gives
    // about 0.33 and falls to the branch below.
    if (aspectRatioDouble > MIN_ASPECT_RATIO && aspectRatioDouble < MAX_ASPECT_RATIO) {
      Log.d(TAG, "getPictureInPictureParams: source rect:" + videoRect.toShortString() + ", aspect ratio:" + aspectRatio);
      this.lastValidAspectRatio = aspectRatio;
      this.lastValidRect = videoRect;
      builder.setAspectRatio(aspectRatio);
      builder.setSourceRectHint(videoRect);
    } else if (lastValidAspectRatio != null && lastValidRect != null) {
      Log.d(TAG, "getPictureInPictureParams: using last valid source rect and aspect ratio");
      builder.setAspectRatio(lastValidAspectRatio);
      builder.setSourceRectHint(lastValidRect);
    }

    ReactApplicationContext context = getReactApplicationContext();
    PipActionsBuilder actionsBuilder = new PipActionsBuilder(context);
    // Buttons are added in the order skip backward, pause or play, skip forward. While playing
    // with allowPause false, neither pause nor play is added, so both skips allowed gives just two
    // buttons.
    List<android.app.RemoteAction> actions = new ArrayList<>();
    if (trickPlayParams.allowSkipBackward) {
      actions.add(actionsBuilder.skipBackwardAction());
    }
    if (trickPlayParams.playing && trickPlayParams.allowPause) {
      actions.add(actionsBuilder.pauseAction());
    }
    if (!trickPlayParams.playing) {
      actions.add(actionsBuilder.playAction());
    }
    if (trickPlayParams.allowSkipForward) {
      actions.add(actionsBuilder.skipForwardAction());
    }
    builder.setActions(actions);
    return builder.build();
  }

  /**
   * Only Pause and Play change local state here; other names such as SkipBackward fall through
   * with no effect. The receiver has already sent the action toward JavaScript before calling
   * this.
   */
  private void handleNativeAction(String nativeAction) {
    switch (nativeAction) {
      case "Pause":
        trickPlayParams.playing = false;
        setPictureInPictureSettings();
        break;
      case "Play":
        trickPlayParams.playing = true;
        setPictureInPictureSettings();
        break;
    }
  }

  private void setPictureInPictureSettings() {
    // Params are pushed only while PiP is active and on API 26 or later. Otherwise the new flags
    // are just kept, and enterPictureInPictureMode uses them on the next entry.
    if (pipModeStateHandler.isPipModeActive() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Activity activity = getCurrentActivity();
      if (activity == null) {
        Log.e(TAG, "setPictureInPictureSettings: no current activity");
        return;
      }
      activity.setPictureInPictureParams(getPictureInPictureParams());
    }
  }

  /**
   * A key missing from either map counts as false, except playRate: when it is absent, the current
   * playing flag is kept.
   */
  private void updateTrickPlayParams(ReadableMap trickPlayLimitations, ReadableMap trickPlayState) {
    PictureInPictureModule.TrickPlayParams newParams = new PictureInPictureModule.TrickPlayParams();
    newParams.allowPause = trickPlayLimitations.hasKey(ALLOW_PAUSE) && trickPlayLimitations.getBoolean(ALLOW_PAUSE);
    newParams.allowSkipBackward = trickPlayLimitations.hasKey(ALLOW_SKIP_BACKWARD) && trickPlayLimitations.getBoolean(ALLOW_SKIP_BACKWARD);
    newParams.allowSkipForward = trickPlayLimitations.hasKey(ALLOW_SKIP_FORWARD) && trickPlayLimitations.getBoolean(ALLOW_SKIP_FORWARD);
    newParams.allowPictureInPicture = trickPlayState.hasKey(ALLOW_PICTURE_IN_PICTURE) && trickPlayState.getBoolean(ALLOW_PICTURE_IN_PICTURE);
    // Any positive rate counts as playing: 1.0 or 0.5 mean playing, while 0 or a negative rate
    // mean paused.
    newParams.playing = trickPlayState.hasKey(PLAY_RATE) ? trickPlayState.getDouble(PLAY_RATE) > 0 : this.trickPlayParams.playing;
    // If the flags are unchanged, the params are not rebuilt and the activity is not called.
    if (this.trickPlayParams.equals(newParams)) {
      return;
    }
    this.trickPlayParams = newParams;
    setPictureInPictureSettings();
  }

  /**
   * Checks, in order, that playback is running, that JavaScript allows PiP and that the video is
   * not hidden. The first check that fails is logged and returns false.
   */
  public boolean canEnterPictureInPictureMode() {
    if (!trickPlayParams.playing) {
      Log.i(TAG, "canEnterPictureInPictureMode: enter to pip blocked as playback is paused");
      return false;
    }
    if (!trickPlayParams.allowPictureInPicture) {
      Log.i(TAG, "canEnterPictureInPictureMode: picture in picture is not allowed");
      return false;
    }

    if (videoHidden) {
      Log.i(TAG, "canEnterPictureInPictureMode: enter to pip blocked as video is hidden");
      return false;
    }
    return true;
  }

  public void enterPictureInPictureMode() {
    Log.d(TAG, "enterPictureInPictureMode");
    Activity activity = getCurrentActivity();
    if (activity == null) {
      Log.e(TAG, "enterPictureInPictureMode: no current activity");
      return;
    }
    try {
      // Emits the entering-transition event before the request. The state becomes active only
      // later, when onPictureInPictureModeChanged(true) arrives.
      pipModeStateHandler.onEnablePipTransitionStarted();
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        // Before API 26 this call takes no params and returns nothing, so a refusal cannot be
        // detected.
        activity.enterPictureInPictureMode();
      } else {
        boolean enabled = activity.enterPictureInPictureMode(getPictureInPictureParams());
        // A refused request, like the exception below, resets the state; if PiP was never active,
        // disablePipMode emits nothing.
        if (!enabled) {
          pipModeStateHandler.disablePipMode();
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "enterPictureInPictureMode: error entering PiP mode", e);
      pipModeStateHandler.disablePipMode();
    }
  }

  @Override
  public String getName() {
    return TAG;
  }

  /**
   * Entering PiP marks it active, registers a not-exported receiver for the button broadcasts and
   * starts watching the screen size. Leaving only emits the exit-transition event and unregisters
   * the receiver; the active flag is cleared later, when the detector sees the screen grow.
   */
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    Log.d(TAG, "onPictureInPictureModeChanged: " + isInPictureInPictureMode);
    if (isInPictureInPictureMode) {
      pipModeStateHandler.enablePipMode();
      ReactApplicationContext context = getReactApplicationContext();
      this.pipControlsReceiver = new PipControlsReceiver(context, this::handleNativeAction);
      ContextCompat.registerReceiver(
          context,
          pipControlsReceiver,
          new IntentFilter("pip_media_control"),
          ContextCompat.RECEIVER_NOT_EXPORTED
      );
      pipModeDisableDetector.start();
    } else {
      pipModeStateHandler.onDisablePipTransitionStarted();
      if (this.pipControlsReceiver != null) {
        ReactApplicationContext context = getReactApplicationContext();
        context.unregisterReceiver(pipControlsReceiver);
        pipControlsReceiver = null;
      }
    }
  }

  /**
   * Rejects the promise if either map is null; otherwise applies the flags and resolves with null.
   */
  @ReactMethod
  public void setTrickPlay(ReadableMap trickPlayLimitations, ReadableMap trickPlayState, Promise promise) {
    if (trickPlayLimitations == null) {
      Log.e(TAG, "setTrickPlay: no trickPlayLimitations");
      promise.reject("invalid trickPlayLimitations", "trickPlayLimitations not set");
      return;
    }
    if (trickPlayState == null) {
      Log.e(TAG, "setTrickPlay: no trickPlayState");
      promise.reject("invalid trickPlayState", "trickPlayState not set");
      return;
    }
    Log.d(TAG, "setTrickPlay: trickPlayLimitations: " + trickPlayLimitations.toHashMap() + " trickPlayState: " + trickPlayState.toHashMap());
    updateTrickPlayParams(trickPlayLimitations, trickPlayState);
    promise.resolve(null);
  }

  /**
   * Stores the flag and resolves at once; an open PiP window is not affected.
   */
  @ReactMethod
  public void setVideoHidden(boolean hidden, Promise promise) {
    this.videoHidden = hidden;
    promise.resolve(null);
  }

  private static class TrickPlayParams {

    public boolean allowPause;
    public boolean allowSkipForward;
    public boolean allowSkipBackward;
    public boolean allowPictureInPicture;
    public boolean playing;

    /**
     * Compares all five flags, which lets updateTrickPlayParams skip identical updates.
     */
    @Override
    public boolean equals(Object other) {
      if (other == null) {
        return false;
      }
      if (other == this) {
        return true;
      }
      if (!(other instanceof PictureInPictureModule.TrickPlayParams)) {
        return false;
      }
      PictureInPictureModule.TrickPlayParams that = (PictureInPictureModule.TrickPlayParams) other;
      return this.allowPause == that.allowPause &&
          this.allowSkipBackward == that.allowSkipBackward &&
          this.allowSkipForward == that.allowSkipForward &&
          this.allowPictureInPicture == that.allowPictureInPicture &&
          this.playing == that.playing;
    }

    @Override
    public String toString() {
      return "TrickPlay{" +
          "allowPause=" + allowPause +
          ", allowSkipForward=" + allowSkipForward +
          ", allowSkipBackward=" + allowSkipBackward +
          ", allowPictureInPicture=" + allowPictureInPicture +
          ", playing=" + playing +
          '}';
    }
  }
}
