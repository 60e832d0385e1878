package player;

import com.facebook.react.bridge.ReadableMap;

/**
 * What the user may do with the content, from setParameters' trickPlayLimitations. A missing key
 * reads as false, as in PictureInPictureModule.
 */
public class TrickPlayLimits {
    public final boolean allowPause;
    public final boolean allowSkipBackward;
    public final boolean allowSkipForward;

    public TrickPlayLimits(boolean allowPause, boolean allowSkipBackward, boolean allowSkipForward) {
        this.allowPause = allowPause;
        this.allowSkipBackward = allowSkipBackward;
        this.allowSkipForward = allowSkipForward;
    }

    public static TrickPlayLimits fromMap(ReadableMap map) {
        return new TrickPlayLimits(getBoolean(map, "allowPause"), getBoolean(map, "allowSkipBackward"),
                getBoolean(map, "allowSkipForward"));
    }

    private static boolean getBoolean(ReadableMap map, String key) {
        return map.hasKey(key) && map.getBoolean(key);
    }
}
