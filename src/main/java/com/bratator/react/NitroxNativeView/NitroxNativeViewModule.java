package com.bratator.react.NitroxNativeView;

/**
 * Holds the JS component name of NitroxNativeViewManager.
 */
public final class NitroxNativeViewModule {
    public static final String NAME = "NitroxNativeView";
}
