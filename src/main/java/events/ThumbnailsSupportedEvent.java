/*
 * Player event of type "thumbnailsSupported" whose boolean "supported" says whether thumbnails are
 * available. It uses the same key as PipSupportedEvent, so JS tells the two apart by type.
 */
package events;

import com.facebook.react.bridge.WritableMap;

public class ThumbnailsSupportedEvent extends PlayerEvent {
    private final boolean supported;

    public ThumbnailsSupportedEvent(String playerType, int playerId, boolean supported) {
        super("thumbnailsSupported", playerType, playerId);
        this.supported = supported;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putBoolean("supported", supported);
        return map;
    }
}
