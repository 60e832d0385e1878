/*
 * Exposes NitroxNativeTextView to JS as a text view and adds a clipRect prop.
 */
package com.bratator.react.NitroxNativeText;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.views.text.ReactTextViewManager;

import textview.NitroxNativeTextView;

public class NitroxNativeTextManager extends ReactTextViewManager {
    @Override
    public String getName() {
        // The view's JS name is shared with NitroxNativeTextModule through its NAME constant.
        return NitroxNativeTextModule.NAME;
    }

    @Override
    public NitroxNativeTextView createViewInstance(ThemedReactContext context) {
        return new NitroxNativeTextView(context);
    }

    /**
     * With no clipRect prop the view gets true.
     */
    @ReactProp(name = "clipRect", defaultBoolean = true)
    public void setClipRect(NitroxNativeTextView view, boolean clipRect) {
        view.setClipRect(clipRect);
    }
}
