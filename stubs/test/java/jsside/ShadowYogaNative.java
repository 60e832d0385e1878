package jsside;

import com.facebook.yoga.YogaNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the native Yoga layout engine: configs and nodes get distinct fake handles; the
 * other calls do nothing (no layout is computed, so shadow nodes keep size 0).
 */
@Implements(YogaNative.class)
public class ShadowYogaNative {
    private static final AtomicLong handles = new AtomicLong();

    @Implementation
    protected static long jni_YGConfigNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewJNI() {
        return handles.incrementAndGet();
    }

    @Implementation
    protected static long jni_YGNodeNewWithConfigJNI(long configPointer) {
        return handles.incrementAndGet();
    }
}
