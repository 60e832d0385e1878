package media.dash;

import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

/**
 * Load error policy of the DASH source: failed loads are retried without limit, so the player
 * decides itself when missing segments end the playback (NitroxExoPlayer.onLoadError).
 */
class PlayerLoader extends DefaultLoadErrorHandlingPolicy {
    @Override
    public int getMinimumLoadableRetryCount(int dataType) {
        return Integer.MAX_VALUE;
    }
}
