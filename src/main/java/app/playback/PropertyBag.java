/*
 * Holds name-keyed properties in two separate HashMaps, one for strings and one for arbitrary
 * objects, so the same key can hold a value in each. Both getters return null for a missing key,
 * and a key stored with a null value also reads back as null.
 */
package app.playback;

import java.util.HashMap;
import java.util.Map;

public class PropertyBag {
    private final Map<String, String> stringProperties;
    private final Map<String, Object> objectProperties;

    public PropertyBag() {
        stringProperties = new HashMap<>();
        objectProperties = new HashMap<>();
    }

    public Object getObject(String key) {
        if (objectProperties.containsKey(key)) {
            return objectProperties.get(key);
        } else {
            return null;
        }
    }

    public String getString(String key) {
        if (stringProperties.containsKey(key)) {
            return stringProperties.get(key);
        } else {
            return null;
        }
    }

    /**
     * A later put with the same key replaces the earlier value.
     */
    public void setObject(String key, Object value) {
        objectProperties.put(key, value);
    }

    public void setString(String key, String value) {
        stringProperties.put(key, value);
    }
}
