/*
 * Sends remote-key actions and other native actions to JS as one device event, NativeActionEvent.
 * The forward* methods build key payloads with keyState (keyDown, keyUp or keyLongPress) and the
 * key code; only key down adds the repeat flag. sendNativeAction builds a payload with just an
 * action code and optional mediaData. Both paths end in sendRCUActionEvent, so JS tells them apart
 * by whether keyState is present.
 */
package com.bratator.react.nativeActionEvent;

import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.time.Instant;

@ReactModule(name = NativeActionsModule.TAG)
public class NativeActionsModule extends ReactContextBaseJavaModule {
    /**
     * Used both as the module name in the annotation and by getName.
     */
    static final String TAG = "NativeActionsModule";

    private static final String NATIVE_ACTION_EVENT = "NativeActionEvent";

    private static final String KEY_STATE = "keyState";
    private static final String KEY_DOWN_EVENT_TYPE = "keyDown";
    private static final String KEY_UP_EVENT_TYPE = "keyUp";
    private static final String KEY_LONGPRESS_EVENT_TYPE = "keyLongPress";
    private static final String REPEAT = "repeat";
    private static final String ACTION = "action";
    private static final String KEY_CODE = "keyCode";
    private static final String TIMESTAMP = "timestamp";
    private static final String MEDIA_DATA = "mediaData";

    public NativeActionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    private void sendKeyAction(String state, int keyCode, Boolean repeat) {
        WritableMap params = Arguments.createMap();
        // action and keyCode hold the same number, so a listener reading either field sees the
        // key.
        params.putInt(ACTION, keyCode);
        params.putString(KEY_STATE, state);
        params.putInt(KEY_CODE, keyCode);
        // Null means the field is left out, as for keyUp and long press, rather than sent as
        // false.
        if (repeat != null) {
            params.putBoolean(REPEAT, repeat);
        }

        // Instant needs API 26, so on older devices key events carry no timestamp. Epoch
        // milliseconds go in as a double because the map has no long setter.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            params.putDouble(TIMESTAMP, Instant.now().toEpochMilli());
        }

        sendRCUActionEvent(params);
    }

    private void sendRCUActionEvent(WritableMap params) {
        this.getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(NATIVE_ACTION_EVENT, params);
    }

    public void forwardKeyDownEvent(int keyCode, boolean repeat) {
        sendKeyAction(KEY_DOWN_EVENT_TYPE, keyCode, repeat);
    }

    public void forwardKeyUpEvent(int keyCode) {
        sendKeyAction(KEY_UP_EVENT_TYPE, keyCode, null);
    }

    public void forwardKeyLongPressEvent(int keyCode) {
        sendKeyAction(KEY_LONGPRESS_EVENT_TYPE, keyCode, null);
    }

    public void sendNativeAction(int action) {
        sendNativeAction(action, null);
    }

    public void sendNativeAction(int action, WritableMap mediaData) {
        WritableMap params = Arguments.createMap();
        params.putInt(ACTION, action);
        if (mediaData != null) {
            params.putMap(MEDIA_DATA, mediaData);
        }

        sendRCUActionEvent(params);
    }
}
