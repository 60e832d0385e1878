/*
 * Registers with React Native a package that supplies exactly one native module,
 * NativeActionsModule, built from the React context, and no view managers.
 */
package app.input;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;
import com.bratator.react.nativeActionEvent.NativeActionsModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeActionPackage implements ReactPackage {

    @Override
    public List createNativeModules(ReactApplicationContext reactContext) {
        List modules = new ArrayList();
        modules.add(new NativeActionsModule(reactContext));
        return modules;
    }

    @Override
    public List createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
