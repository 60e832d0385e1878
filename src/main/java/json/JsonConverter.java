/*
 * Walks org.json trees recursively into React Native writable maps and arrays, picking a put or
 * push call by each value's runtime type. The reverse direction relies on ReadableMap.toHashMap
 * and JSONObject's map constructor. toMap and toArray call each other for nested objects and
 * arrays, so nesting depth is bounded only by the stack.
 */
package json;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts between React Native maps/arrays and org.json objects, nested values included.
 */
public final class JsonConverter {

    private JsonConverter() {}

    public static JSONObject toJson(ReadableMap map) throws JSONException {
        // Nested maps and arrays of toHashMap become JSONObjects and JSONArrays.
        return new JSONObject(map.toHashMap());
    }

    public static WritableMap toMap(JSONObject json) throws JSONException {
        WritableMap map = Arguments.createMap();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // get never returns Java null here; a JSON null arrives as JSONObject.NULL, which the
            // NULL branch catches.
            Object value = json.get(key);
            if (value instanceof JSONObject) {
                map.putMap(key, toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                map.putArray(key, toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                map.putNull(key);
            } else {
                map.putString(key, value.toString());
            }
        }
        return map;
    }

    public static WritableArray toArray(JSONArray json) throws JSONException {
        WritableArray array = Arguments.createArray();
        // Same type ladder as toMap, pushing in index order so array positions are kept.
        for (int i = 0; i < json.length(); i++) {
            Object value = json.get(i);
            if (value instanceof JSONObject) {
                array.pushMap(toMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                array.pushArray(toArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                array.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                array.pushInt((Integer) value);
            } else if (value instanceof Number) {
                array.pushDouble(((Number) value).doubleValue());
            } else if (value == JSONObject.NULL) {
                array.pushNull();
            } else {
                array.pushString(value.toString());
            }
        }
        return array;
    }
}
