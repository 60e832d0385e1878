/*
 * Wraps thumbnail data in a React Native WritableMap built once at construction, holding the url,
 * width, height, x and y entries.
 */
package app.playback;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

public class ThumbnailInfo {
    /**
     * The key fields are static but not final.
     */
    private static String URL_KEY = "url";
    private static String WIDTH_KEY = "width";
    private static String HEIGHT_KEY = "height";
    private static String X_KEY = "x";
    private static String Y_KEY = "y";
    private WritableMap map;

    public ThumbnailInfo(String url, int width, int height, int x, int y) {
        map = Arguments.createMap();
        map.putString(URL_KEY, url);
        map.putInt(WIDTH_KEY, width);
        map.putInt(HEIGHT_KEY, height);
        map.putInt(X_KEY, x);
        map.putInt(Y_KEY, y);
    }

    /**
     * Returns the same map object each time, so changes made by the receiver show up here.
     */
    public WritableMap getMap() {
        return map;
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
