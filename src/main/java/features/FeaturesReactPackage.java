/*
 * Supplies the Chromecast native module to React Native, built with the application context it is
 * given, and no views.
 */
package features;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.bratator.chromecast.ChromecastModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers ChromecastModule with React Native. This package supplies no view managers.
 */
public class FeaturesReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // A new module is created on each call, holding the given context.
    return Collections.singletonList(new ChromecastModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
