/*
 * Vertical counterpart of the horizontal manager: it exposes NitroxNativeVerticalScrollView to JS
 * and forwards fixedFocusBehaviour, fixedFocusPosition and focusable to the view's own setters.
 */
package com.bratator.react.NitroxNativeScrollView;

import scrollview.NitroxNativeVerticalScrollView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.ReactScrollView;
import com.facebook.react.views.scroll.ReactScrollViewManager;

public class NitroxNativeVerticalScrollViewManager extends ReactScrollViewManager {
    @Override
    public String getName() {
        return "NitroxNativeVerticalScrollView";
    }

    @Override
    public ReactScrollView createViewInstance(ThemedReactContext reactContext) {
        // The setters below are typed to NitroxNativeVerticalScrollView, so they rely on this
        // returning that class.
        return new NitroxNativeVerticalScrollView(reactContext);
    }

    @ReactProp(name = "fixedFocusBehaviour", defaultBoolean = false)
    public void setFixedFocusBehaviour(NitroxNativeVerticalScrollView view, boolean behaviour) {
        view.setFixedFocusBehaviour(behaviour);
    }

    /**
     * An unset or removed position falls back to 0.0.
     */
    @ReactProp(name = "fixedFocusPosition", defaultFloat = 0.0f)
    public void setFixedFocusPosition(NitroxNativeVerticalScrollView view, float position) {
        view.setFixedFocusPosition(position);
    }

    @ReactProp(name = "focusable", defaultBoolean = true)
    public void setFocusable(NitroxNativeVerticalScrollView view, boolean focusable) {
        // Views start focusable because the default is true, unless JS passes false.
        view.setFocusable(focusable);
    }
}
