/*
 * One object serves three roles: as an analytics listener it inherits EventLogger's output, as
 * Player.Listener it logs playback state, and as MediaSourceEventListener it warns on load errors.
 * The other source callbacks keep the interface's empty defaults.
 */
package media.dash;

import android.util.Log;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.util.EventLogger;

import java.io.IOException;

/**
 * Logs the player's analytics events (Media3's EventLogger), its state changes and the media
 * source's load errors.
 */
class PlayerEventLogger extends EventLogger implements Player.Listener, MediaSourceEventListener {
    private static final String TAG = "PlayerEventLogger";

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // The state is logged as Player's integer code, e.g. 3 for STATE_READY.
        Log.d(TAG, "onPlaybackStateChanged: " + playbackState);
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Only logged; wasCanceled is not shown, and retrying is left to the load error policy.
        Log.w(TAG, "onLoadError: " + loadEventInfo.uri + ": " + error);
    }
}
