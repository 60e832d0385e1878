package com.bratator.react.NitroxNativeText;

/**
 * Holds the JS component name of NitroxNativeTextManager.
 */
public final class NitroxNativeTextModule {
    public static final String NAME = "NitroxNativeText";
}
