/*
 * Registers WindowDimensionsModule with React Native. Each createNativeModules call builds one new
 * module around the given context, and no view managers are supplied.
 */
package com.bratator.react.windowDimensions;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class WindowDimensionsPackage implements ReactPackage {

    @Override
    public List createNativeModules(final ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new WindowDimensionsModule(reactContext));
    }

    @Override
    public List createViewManagers(final ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
