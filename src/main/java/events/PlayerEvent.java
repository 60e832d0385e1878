package events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * A "playbackEvent" payload: its kind under "type", with the player type and id it comes from.
 */
abstract class PlayerEvent {
    private final String type;
    private final String playerType;
    private final int playerId;

    PlayerEvent(String type, String playerType, int playerId) {
        this.type = type;
        this.playerType = playerType;
        this.playerId = playerId;
    }

    public WritableMap toWritableMap() {
        WritableMap map = Arguments.createMap();
        map.putString("type", type);
        map.putString("playerType", playerType);
        map.putInt("playerId", playerId);
        return map;
    }
}
