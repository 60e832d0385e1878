package player;

import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics options of one stream, from the "youbora" map of the player's source: its
 * string, number and boolean entries as strings.
 */
public class YouboraData {
    public final Map<String, String> options = new HashMap<>();

    public static YouboraData fromMap(ReadableMap map) {
        YouboraData data = new YouboraData();
        for (Map.Entry<String, Object> entry : map.toHashMap().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                data.options.put(entry.getKey(), value.toString());
            }
        }
        return data;
    }
}
