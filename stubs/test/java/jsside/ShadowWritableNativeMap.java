/*
 * Keeps each put in the Java map of ShadowNativeMap instead of native storage. putInt stores a
 * Double, and mergeNativeMap copies the source's entries over any existing keys.
 */
package jsside;

import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.WritableNativeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for WritableNativeMap's JNI writes: each put keeps its value in ShadowNativeMap.
 */
@Implements(WritableNativeMap.class)
public class ShadowWritableNativeMap extends ShadowReadableNativeMap {
    @Implementation
    protected void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    @Implementation
    protected void putDouble(String key, double value) {
        values.put(key, value);
    }

    @Implementation
    protected void putInt(String key, int value) {
        values.put(key, (double) value);
    }

    @Implementation
    protected void putLong(String key, long value) {
        values.put(key, value);
    }

    @Implementation
    protected void putNull(String key) {
        values.put(key, null);
    }

    @Implementation
    protected void putString(String key, String value) {
        values.put(key, value);
    }

    @Implementation
    protected void putNativeMap(String key, ReadableNativeMap value) {
        values.put(key, value);
    }

    @Implementation
    protected void putNativeArray(String key, ReadableNativeArray value) {
        values.put(key, value);
    }

    @Implementation
    protected void mergeNativeMap(ReadableNativeMap source) {
        values.putAll(((ShadowNativeMap) Shadow.extract(source)).values);
    }
}
