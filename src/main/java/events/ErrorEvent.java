/*
 * Player event of type "error" that adds the numeric code and the message to the base payload. The
 * constructor takes playerId before message, unlike the field order.
 */
package events;

import com.facebook.react.bridge.WritableMap;

public class ErrorEvent extends PlayerEvent {
    private final int code;
    private final String message;

    public ErrorEvent(String playerType, int code, int playerId, String message) {
        super("error", playerType, playerId);
        this.code = code;
        this.message = message;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putInt("code", code);
        map.putString("message", message);
        return map;
    }
}
