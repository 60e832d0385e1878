package preset;

import com.bratator.react.imageCache.FrescoModuleWithHttpCache;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.fresco.FrescoModule;
import com.facebook.react.shell.MainReactPackage;

/**
 * React Native's core modules and view managers, with the app's FrescoModuleWithHttpCache as "FrescoModule".
 */
public class PresetReactPackage extends MainReactPackage {
    @Override
    public NativeModule getModule(String name, ReactApplicationContext context) {
        if (FrescoModule.NAME.equals(name)) {
            return new FrescoModuleWithHttpCache(context);
        }
        return super.getModule(name, context);
    }
}
