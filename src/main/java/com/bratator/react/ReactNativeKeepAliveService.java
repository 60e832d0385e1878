/*
 * Starts the headless JS task ReactNativeKeepAliveTask and passes the start intent's extras as its
 * arguments. When Android destroys the service, it tells JS through a keepAliveTaskStopRequest
 * device event.
 */
package com.bratator.react;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactNativeKeepAliveService extends HeadlessJsTaskService {

    /**
     * Throws when React has no instance manager or live context. onDestroy catches the exception,
     * so the event is lost when JS is not running.
     */
    private void emitTaskStopRequestEvent() {
        Log.d("ReactNativeKeepAliveService", "emitTaskStopRequestEvent");

        ReactInstanceManager reactInstanceManager = getReactNativeHost().getReactInstanceManager();
        if(reactInstanceManager == null) {
            throw new NullPointerException("ReactInstanceManager is null");
        }
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        if(reactContext == null) {
            throw new NullPointerException("ReactContext is null");
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("keepAliveTaskStopRequest", null);
    }

    @Override
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent.getExtras();
        if(extras == null) {
            // A missing extras bundle becomes an empty one, so the task always gets a data map.
            extras = new Bundle();
        }
        // A timeout of 0 means React never stops the task on a timer, and true lets it run while
        // the app is in the foreground.
        return new HeadlessJsTaskConfig("ReactNativeKeepAliveTask", Arguments.fromBundle(extras), 0, true);
    }

    @Override
    public void onDestroy() {
        Log.d("ReactNativeKeepAliveService", "onDestroy");
        try {
            emitTaskStopRequestEvent();
        } catch (Exception e) {
            Log.e("ReactNativeKeepAliveService", "onDestroy: error emitting task stop request event", e);
        }
        // Runs after the emit attempt, so the base cleanup happens whether or not the event was
        // sent.
        super.onDestroy();
    }
}
