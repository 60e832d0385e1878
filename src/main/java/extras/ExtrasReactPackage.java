/*
 * Hands React Native one new instance of each of four view managers (plain view, text, horizontal
 * and vertical scroll view), and no native modules.
 */
package extras;

import com.bratator.react.NitroxNativeScrollView.NitroxNativeHorizontalScrollViewManager;
import com.bratator.react.NitroxNativeScrollView.NitroxNativeVerticalScrollViewManager;
import com.bratator.react.NitroxNativeText.NitroxNativeTextManager;
import com.bratator.react.NitroxNativeView.NitroxNativeViewManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Nitrox native views' managers with React Native. This package supplies no modules.
 */
public class ExtrasReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // An empty list is a valid answer; React Native then registers no modules from this package.
    return Collections.emptyList();
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    // Arrays.asList gives a fixed-size list, and each call builds fresh manager instances.
    return Arrays.asList(
        new NitroxNativeViewManager(),
        new NitroxNativeTextManager(),
        new NitroxNativeHorizontalScrollViewManager(),
        new NitroxNativeVerticalScrollViewManager());
  }
}
