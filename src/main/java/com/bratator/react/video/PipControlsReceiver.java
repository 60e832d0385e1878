/*
 * Handles broadcasts from the PiP action buttons. It checks the action and reads the nativeAction
 * extra, maps the name to an id through NativeActionMapper and sends that id through
 * NativeActionsModule. It then passes the name to the listener given in the constructor.
 */
package com.bratator.react.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.util.Log;

import com.facebook.react.bridge.ReactContext;
import com.bratator.react.nativeActionEvent.NativeActionsModule;

import app.input.NativeActionMapper;

public class PipControlsReceiver extends BroadcastReceiver {

    private static final String TAG = "s";

    private final ReactContext reactContext;
    private final NativeActionListener nativeActionListener;

    public PipControlsReceiver(ReactContext reactContext, NativeActionListener nativeActionListener) {
        this.reactContext = reactContext;
        this.nativeActionListener = nativeActionListener;
    }

    private void logIntent(Intent intent) {
        // Skips building the dump unless debug logging is enabled for this tag.
        if (!Log.isLoggable(TAG, Log.DEBUG)) {
            return;
        }
        String action = intent.getAction();
        StringBuilder extras = new StringBuilder();
        BaseBundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Pairs are appended with no separator between them, so all extras appear as one
                // run of text.
                extras.append(key).append(":").append(bundle.get(key));
            }
        }
        Log.d(TAG, "onReceive: " + "action: " + action + " extras: " + extras);
    }

    private void sendControlNativeAction(String nativeAction) {
        Integer action = NativeActionMapper.getInstance().getActionId(nativeAction);
        // An unmapped name or a missing module only logs here; onReceive still calls the listener
        // in either case.
        if (action == null) {
            Log.e(TAG, "sendControlNativeAction: not found native action: " + nativeAction);
            return;
        }

        NativeActionsModule module = reactContext.getNativeModule(NativeActionsModule.class);
        if (module == null) {
            Log.d(TAG, "sendControlNativeAction: no nativeActionsModule");
            return;
        }
        Log.d(TAG, "sendControlNativeAction: native action: " + nativeAction + "|" + action);
        module.sendNativeAction(action);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        logIntent(intent);
        // Broadcasts with any other action are logged and dropped before any extra is read.
        if (!"pip_media_control".equals(intent.getAction())) {
            Log.e(TAG, "onReceive: action not supported by picture in picture media controller");
            return;
        }
        String nativeAction = intent.getStringExtra("nativeAction");
        if (nativeAction == null) {
            Log.e(TAG, "onReceive: no native action in intent");
            return;
        }
        // The action is sent toward JavaScript first, and only then is the listener notified.
        sendControlNativeAction(nativeAction);
        nativeActionListener.onNativeAction(nativeAction);
    }
}
