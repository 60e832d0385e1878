package app.core;

/**
 * Outcome of a player call: the stream id, or the error that stopped it.
 */
public class PlayerResult {
    public final int streamId;
    public final PlayerError error;

    public PlayerResult(int streamId) {
        this.streamId = streamId;
        this.error = null;
    }

    public PlayerResult(PlayerError error) {
        this.streamId = -1;
        this.error = error;
    }

    public boolean hasError() {
        return error != null;
    }
}
