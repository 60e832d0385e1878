/*
 * Player event of type "bitrate". It is the base payload of type, player type and id, plus the
 * bitrate as an int under "bitrate".
 */
package events;

import com.facebook.react.bridge.WritableMap;

public class BitrateEvent extends PlayerEvent {
    private final int bitrate;

    public BitrateEvent(String playerType, int bitrate, int playerId) {
        super("bitrate", playerType, playerId);
        this.bitrate = bitrate;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putInt("bitrate", bitrate);
        return map;
    }
}
