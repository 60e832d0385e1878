package nativeview;

import android.content.Context;
import android.graphics.Rect;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.facebook.react.views.view.ReactViewGroup;

/**
 * React view that tells JS when it gains or loses focus: EVENT_NAME with {hasFocus}.
 */
public class NitroxNativeView extends ReactViewGroup {
    public static final String EVENT_NAME = "onFocusChange";

    public NitroxNativeView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        WritableMap event = Arguments.createMap();
        event.putBoolean("hasFocus", gainFocus);
        // The manager creates this view with a ThemedReactContext.
        ((ReactContext) getContext()).getJSModule(RCTEventEmitter.class).receiveEvent(getId(), EVENT_NAME, event);
    }
}
