/*
 * Registers NativeYouboraModule with React Native as its only native module, built around the
 * given context, with no view managers.
 */
package com.bratator.react.youbora;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class YouboraPackage implements ReactPackage {

    @Override
    public List createNativeModules(final ReactApplicationContext reactContext) {
        return Collections.singletonList(new NativeYouboraModule(reactContext));
    }

    @Override
    public List createViewManagers(final ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

}
