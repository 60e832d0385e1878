/*
 * Registers a horizontal React Native scroll view under the JS name
 * NitroxNativeHorizontalScrollView, creating NitroxNativeHorizontalScrollView instances and
 * passing three JS props straight to their setters.
 */
package com.bratator.react.NitroxNativeScrollView;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.scroll.ReactHorizontalScrollView;
import com.facebook.react.views.scroll.ReactHorizontalScrollViewManager;

import scrollview.NitroxNativeHorizontalScrollView;

public class NitroxNativeHorizontalScrollViewManager extends ReactHorizontalScrollViewManager {
    @Override
    public String getName() {
        return "NitroxNativeHorizontalScrollView";
    }

    /**
     * When JS omits or removes the prop, React Native calls this with false.
     */
    @ReactProp(name = "fixedFocusBehaviour", defaultBoolean = false)
    public void setFixedFocusBehaviour(NitroxNativeHorizontalScrollView view, boolean behaviour) {
        view.setFixedFocusBehaviour(behaviour);
    }

    @ReactProp(name = "fixedFocusPosition", defaultFloat = 0.0f)
    public void setFixedFocusPosition(NitroxNativeHorizontalScrollView view, float position) {
        view.setFixedFocusPosition(position);
    }

    /**
     * Defaults to true, so the view stays focusable unless JS passes false.
     */
    @ReactProp(name = "focusable", defaultBoolean = true)
    public void setFocusable(NitroxNativeHorizontalScrollView view, boolean focusable) {
        view.setFocusable(focusable);
    }

    @Override
    public ReactHorizontalScrollView createViewInstance(ThemedReactContext reactContext) {
        // The prop setters above take NitroxNativeHorizontalScrollView, so this must keep
        // returning that type.
        return new NitroxNativeHorizontalScrollView(reactContext);
    }
}
