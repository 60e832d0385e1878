package utils;

import com.facebook.react.bridge.ReadableMap;

public final class ReadableMapUtils {

    private ReadableMapUtils() {}

    /**
     * True when the map holds the key with a non-null value.
     */
    public static boolean hasKey(ReadableMap map, String key) {
        return map.hasKey(key) && !map.isNull(key);
    }

    /**
     * Same test as hasKey, under the name the player module uses.
     */
    public static boolean hasValue(ReadableMap map, String key) {
        return hasKey(map, key);
    }
}
