package com.bratator.react.video;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Sends the PiP mode events to JS: "pipModeChanged" with whether PiP is active, and
 * "pipModeTransitionStarted" with 1 when entering and 0 when leaving.
 */
class PipModeEventEmitter {

  static void emitPipModeChanged(ReactApplicationContext context, boolean isPipModeActive) {
    emit(context, "pipModeChanged", isPipModeActive);
  }

  static void emitPipModeTransitionStarted(ReactApplicationContext context, int transition) {
    emit(context, "pipModeTransitionStarted", transition);
  }

  private static void emit(ReactApplicationContext context, String name, Object data) {
    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(name, data);
  }
}
