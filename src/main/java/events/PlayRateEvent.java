/*
 * Player event of type "playRate". The float rate is widened to a double under "playRate", for
 * example 1.0 while playing and 0.0 when paused.
 */
package events;

import com.facebook.react.bridge.WritableMap;

public class PlayRateEvent extends PlayerEvent {
    private final float playRate;

    public PlayRateEvent(String playerType, int playerId, float playRate) {
        super("playRate", playerType, playerId);
        this.playRate = playRate;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putDouble("playRate", playRate);
        return map;
    }
}
