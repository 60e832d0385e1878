/*
 * Keeps the PiP active flag and reports it to JavaScript through PipModeEventEmitter. Mode-changed
 * events fire only when the flag actually flips. Transition events, with 1 for entering and 0 for
 * leaving, fire only when the flag is not already in the target state.
 */
package com.bratator.react.video;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

class PipModeStateHandler {

  private static final String TAG = "PipModeStateHandler";
  private final ReactApplicationContext reactContext;
  private boolean pipModeActive;

  public PipModeStateHandler(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  private synchronized void updatePipModeState(boolean isPipModeActive) {
    // Repeated enable or disable calls are ignored, so each real change emits exactly one
    // mode-changed event.
    if (this.pipModeActive != isPipModeActive) {
      Log.d(TAG, "updatePipModeState: PiP mode enabled: " + isPipModeActive);
      this.pipModeActive = isPipModeActive;
      PipModeEventEmitter.emitPipModeChanged(reactContext, isPipModeActive);
    }
  }

  public boolean isPipModeActive() {
    return pipModeActive;
  }

  public void onDisablePipTransitionStarted() {
    if (pipModeActive) {
      Log.d(TAG, "onDisablePipModeTransitionStarted");
      PipModeEventEmitter.emitPipModeTransitionStarted(reactContext, 0);
    }
  }

  public void onEnablePipTransitionStarted() {
    if (!pipModeActive) {
      Log.d(TAG, "onEnablePipModeTransitionStarted");
      PipModeEventEmitter.emitPipModeTransitionStarted(reactContext, 1);
    }
  }

  public void disablePipMode() {
    updatePipModeState(false);
  }

  public void enablePipMode() {
    updatePipModeState(true);
  }
}
