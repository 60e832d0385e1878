/*
 * Records what would reach the native bridge instead of running it. No hybrid data is made, no
 * script is loaded or run, and JS function calls and callback results are only stored, with
 * results keyed by callback id.
 */
package jsside;

import android.content.res.AssetManager;

import com.facebook.jni.HybridData;
import com.facebook.react.bridge.CatalystInstanceImpl;
import com.facebook.react.bridge.JavaScriptExecutor;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.ReactInstanceManagerInspectorTarget;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.queue.MessageQueueThread;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for the C++ bridge behind CatalystInstanceImpl. It keeps what the bridge receives:
 * the native modules (JavaModuleWrappers) that JS may call, the bundle that would be loaded, every
 * call into JS (function calls and callback invocations, arguments as plain Java lists/maps).
 * JsSide reads and drives it.
 */
@Implements(CatalystInstanceImpl.class)
public class ShadowCatalystInstanceImpl {
    final List<JsSide.Call> calls = new CopyOnWriteArrayList<>();
    final Map<Integer, List<Object>> callbacks = new ConcurrentHashMap<>();
    volatile Collection<?> javaModules;
    volatile String bundleUrl;

    @Implementation
    protected static HybridData initHybrid() {
        return null;
    }

    @Implementation
    protected void initializeBridge(
            @ClassName("com.facebook.react.bridge.CatalystInstanceImpl$InstanceCallback") Object callback,
            JavaScriptExecutor jsExecutor, MessageQueueThread jsQueue, MessageQueueThread moduleQueue,
            Collection<?> javaModules, Collection<?> cxxModules, ReactInstanceManagerInspectorTarget inspectorTarget) {
        this.javaModules = javaModules;
    }

    @Implementation
    protected void jniLoadScriptFromAssets(AssetManager assetManager, String assetURL, boolean loadSynchronously) {
        bundleUrl = assetURL;
    }

    @Implementation
    protected void jniLoadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {
        bundleUrl = sourceURL;
    }

    @Implementation
    protected void jniCallJSFunction(String module, String method, NativeArray arguments) {
        calls.add(new JsSide.Call(module, method, ((ReadableNativeArray) arguments).toArrayList()));
    }

    @Implementation
    protected void jniCallJSCallback(int callbackId, NativeArray arguments) {
        callbacks.put(callbackId, ((ReadableNativeArray) arguments).toArrayList());
    }
}
