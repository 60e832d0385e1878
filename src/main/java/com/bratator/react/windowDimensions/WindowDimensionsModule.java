/*
 * Exposes the window size to JavaScript both as module constants and as windowDimensionsChange
 * events. getConstants reads the current Dimensions from the ActivityLifecycleTracker singleton.
 * On its first call it also subscribes sendChangeEvent as a listener, so later changes are pushed
 * through the device event emitter. Both paths go through toEvent, so the constants and the events
 * carry the same width and height keys in the same units.
 */
package com.bratator.react.windowDimensions;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import screen.ActivityLifecycleTracker;
import screen.Dimensions;

import java.util.Map;

import com.facebook.react.module.annotations.ReactModule;

@ReactModule(
        name = "WindowDimensionsModule"
)
public class WindowDimensionsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "WindowDimensionsModule";
    private static final String CHANGE_EVENT = "windowDimensionsChange";
    private final ReactContext reactContext;
    /**
     * Guards init so the listener is added only once per module instance, however many times
     * getConstants runs.
     */
    private boolean initialized;

    WindowDimensionsModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = getReactApplicationContext();
    }

    private void init() {
        if (initialized) {
            Log.w(TAG, "init: already initialized, ignoring");
            return;
        }
        initialized = true;
        ActivityLifecycleTracker
                .getInstance()
                .addListener(this::sendChangeEvent);
    }

    private void sendChangeEvent(final Dimensions dimensions) {
        Log.d(TAG, "sendChangeEvent: dimensions changed: " + dimensions);
        final WritableMap event = toEvent(dimensions);
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(CHANGE_EVENT, event);
    }

    /**
     * Converts raw size to scale-independent units by dividing width and height by scale. For
     * example, width 1920 and height 1080 with scale 2 give 960 and 540.
     */
    private WritableMap toEvent(final Dimensions dimensions) {
        final WritableMap event = Arguments.createMap();
        event.putDouble("width", dimensions.width / dimensions.scale);
        event.putDouble("height", dimensions.height / dimensions.scale);
        return event;
    }

    @Override
    public Map<String, Object> getConstants() {
        // Subscription is tied to the first time JS reads the constants, so no change event is
        // emitted before that read.
        init();
        final Dimensions dimensions = ActivityLifecycleTracker.getInstance()
                .getCurrentDimensions();
        Log.d(TAG, "getConstants: current dimensions: " + dimensions);
        return toEvent(dimensions).toHashMap();
    }

    @Override
    public String getName() {
        return "WindowDimensions";
    }

}
