package player;

import com.facebook.react.bridge.ReadableMap;

/**
 * What is playing, as JS gives it in setParameters' playingContentMetadata: title, subtitle and
 * artwork URL, each null when left out. The media session and its notification show them.
 */
public class MetadataInfo {
    public final String title;
    public final String subtitle;
    public final String artworkUrl;

    public MetadataInfo(String title, String subtitle, String artworkUrl) {
        this.title = title;
        this.subtitle = subtitle;
        this.artworkUrl = artworkUrl;
    }

    public static MetadataInfo fromMap(ReadableMap map) {
        return new MetadataInfo(getString(map, "title"), getString(map, "subtitle"), getString(map, "artworkUrl"));
    }

    private static String getString(ReadableMap map, String key) {
        return map.hasKey(key) ? map.getString(key) : null;
    }
}
