/*
 * Gives React Native the native logs module, built with the application context passed in, and no
 * view managers.
 */
package modules;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.bratator.nativeLogs.NativeLogsModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers NativeLogsModule with React Native. This package supplies no view managers.
 */
public class ModulesReactPackage implements ReactPackage {

  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    // Each call creates a new module instance.
    return Collections.singletonList(new NativeLogsModule(reactContext));
  }

  @Override
  public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
    return Collections.emptyList();
  }
}
