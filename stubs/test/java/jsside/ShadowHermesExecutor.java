package jsside;

import com.facebook.hermes.reactexecutor.HermesExecutor;
import com.facebook.jni.HybridData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the Hermes JS engine's native half: no engine is created; the JS side is JsSide.
 */
@Implements(HermesExecutor.class)
public class ShadowHermesExecutor {
    @Implementation
    protected static HybridData initHybridDefaultConfig(boolean enableDebugger, String debuggerName) {
        return null;
    }

    @Implementation
    protected static HybridData initHybrid(boolean enableDebugger, String debuggerName, long heapSizeMB) {
        return null;
    }
}
