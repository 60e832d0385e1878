// Stand-in for the NPAW analytics library: string forms of request values.
package com.npaw.core.util;

import org.json.JSONObject;

import java.util.Map;

public final class StringUtil {
    private StringUtil() {}

    /** The map as a JSON object, e.g. {"genre":"news"}. */
    public static String toString(Map<String, ?> map) {
        return new JSONObject(map).toString();
    }
}
