/*
 * Makes NitroxNativeView available to JS as a React view group and declares its one direct event.
 */
package com.bratator.react.NitroxNativeView;

import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.views.view.ReactViewGroup;
import com.facebook.react.views.view.ReactViewManager;

import nativeview.NitroxNativeView;

import java.util.Map;

public class NitroxNativeViewManager extends ReactViewManager {
    @Override
    public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
        String eventName = NitroxNativeView.EVENT_NAME;
        // The registration name equals the event name, so the JS prop that receives the event is
        // spelled exactly as NitroxNativeView.EVENT_NAME.
        return MapBuilder.of(eventName, MapBuilder.of("registrationName", eventName));
    }

    @Override
    public String getName() {
        return NitroxNativeViewModule.NAME;
    }

    @Override
    public ReactViewGroup createViewInstance(ThemedReactContext context) {
        return new NitroxNativeView(context);
    }
}
