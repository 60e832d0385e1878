package app.player;

import app.core.PlayerError;
import app.playback.PlayerListener;
import app.playback.VideoPlayer;

/**
 * Whether a player is playing: from its first ready state until it stops, ends or fails.
 */
public class PlayerState implements PlayerListener {
    private volatile boolean playing;

    public PlayerState(VideoPlayer player) {
        player.addListener(this);
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void onReady() {
        playing = true;
    }

    @Override
    public void onEndOfStream() {
        playing = false;
    }

    @Override
    public void onError(PlayerError error) {
        if (error.isFatal()) {
            playing = false;
        }
    }

    @Override
    public void onStop() {
        playing = false;
    }
}
