/*
 * Player event of type "pipSupported" that carries, as a boolean under "supported", whether
 * picture in picture is offered. The constructor takes playerId before the flag.
 */
package events;

import com.facebook.react.bridge.WritableMap;

public class PipSupportedEvent extends PlayerEvent {
    private final boolean supported;

    public PipSupportedEvent(String playerType, int playerId, boolean supported) {
        super("pipSupported", playerType, playerId);
        this.supported = supported;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putBoolean("supported", supported);
        return map;
    }
}
