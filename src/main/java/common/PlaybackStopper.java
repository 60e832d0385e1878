package common;

import android.util.Log;

import com.bratator.react.nativeActionEvent.NativeActionsModule;
import com.facebook.react.bridge.ReactContext;

import app.input.NativeActionMapper;

/**
 * Stops the playback the way the player's buttons reach it: the "Stop" native action goes to JS
 * through NativeActionsModule, as PiP button presses do, and JS stops its player.
 */
public class PlaybackStopper {

  private static final String TAG = "PlaybackStopper";

  public static void stop(ReactContext reactContext) {
    Integer action = NativeActionMapper.getInstance().getActionId("Stop");
    if (action == null) {
      Log.e(TAG, "stop: not found native action: Stop");
      return;
    }
    NativeActionsModule module = reactContext.getNativeModule(NativeActionsModule.class);
    if (module == null) {
      Log.e(TAG, "stop: no nativeActionsModule");
      return;
    }
    module.sendNativeAction(action);
  }
}
