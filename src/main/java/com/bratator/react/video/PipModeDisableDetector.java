/*
 * Detects the end of PiP from the screen size. start records half the current screen area as a
 * threshold and subscribes to dimension changes. The first change whose area reaches the threshold
 * unsubscribes and calls the callback. The started flag makes a repeated start or stop call log an
 * error and do nothing.
 */
package com.bratator.react.video;

import android.util.Log;

import screen.ActivityLifecycleTracker;
import screen.ScreenDimensions;

class PipModeDisableDetector {

  private static final String TAG = "PipModeDisableDetector";
  private final ActivityLifecycleTracker.ScreenDimensionsListener screenChangeListener = this::onScreenDimensionsChanged;
  private final DisableCallback disableCallback;
  private int minFullscreenArea;
  private boolean started;

  public PipModeDisableDetector(DisableCallback disableCallback) {
    this.disableCallback = disableCallback;
  }

  private static int area(ScreenDimensions dimensions) {
    return dimensions.width * dimensions.height;
  }

  private void onScreenDimensionsChanged(ScreenDimensions dimensions) {
    Log.d(TAG, "updateFullscreenModeMinArea: screen dimensions changed to " + dimensions);
    // Example: started at 400x225, the area is 90000 and the threshold 45000; a change to 300x150
    // (45000) fires, while 200x200 (40000) does not.
    if (area(dimensions) >= minFullscreenArea) {
      Log.d(TAG, "onScreenDimensionsChange: PiP mode disabled");
      // Stopping before the callback runs means a callback that restarts detection is not rejected
      // as already started.
      stop();
      disableCallback.onPipModeDisabled();
    }
  }

  private void updateMinFullscreenArea() {
    ScreenDimensions dimensions = ActivityLifecycleTracker.getInstance().getScreenDimensions();
    Log.d(TAG, "updateFullscreenModeMinArea: screen dimensions: " + dimensions);
    // Half the area, rounded: an area of 3 gives a threshold of 2.
    minFullscreenArea = Math.round(area(dimensions) * 0.5f);
  }

  public void start() {
    if (started) {
      Log.e(TAG, "start: PiP mode disable detection already started");
      return;
    }
    updateMinFullscreenArea();
    ActivityLifecycleTracker.getInstance().addScreenDimensionsListener(screenChangeListener);
    started = true;
    Log.d(TAG, "start: PiP mode disable detection started");
  }

  public void stop() {
    if (!started) {
      Log.e(TAG, "stop: PiP mode disable detection not started");
      return;
    }
    ActivityLifecycleTracker.getInstance().removeScreenDimensionsListener(screenChangeListener);
    started = false;
    Log.d(TAG, "stop: PiP mode disable detection stopped");
  }

  public interface DisableCallback {
    void onPipModeDisabled();
  }
}
