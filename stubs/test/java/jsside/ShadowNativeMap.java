package jsside;

import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stands in for the C++ (folly::dynamic) storage behind React Native's bridge maps: the entries
 * live in this shadow. Numbers are Doubles as in JS (putLong keeps a Long).
 */
@Implements(NativeMap.class)
public class ShadowNativeMap {
    final Map<String, Object> values = Collections.synchronizedMap(new LinkedHashMap<>());

    static ReadableType typeOf(Object value) {
        if (value == null) {
            return ReadableType.Null;
        } else if (value instanceof Boolean) {
            return ReadableType.Boolean;
        } else if (value instanceof Number) {
            return ReadableType.Number;
        } else if (value instanceof String) {
            return ReadableType.String;
        } else if (value instanceof ReadableNativeMap) {
            return ReadableType.Map;
        } else if (value instanceof ReadableNativeArray) {
            return ReadableType.Array;
        }
        throw new IllegalArgumentException("not a bridge value: " + value);
    }

    @Implementation
    public String toString() {
        return values.toString();
    }
}
