/*
 * Implements the player, analytics and media source listener interfaces in one object and turns
 * their callbacks into calls on NitroxExoPlayer. Most callbacks pass their values straight
 * through. Some narrow them first: playWhenReady becomes a rate of 1 or 0, a video format is
 * reduced to its bitrate, a video size to width and height, and a completed load to its
 * MediaLoadData. Callbacks not overridden here keep the interfaces' default empty behaviour.
 */
package media.dash;

import androidx.media3.exoplayer.analytics.AnalyticsListener;

import androidx.media3.common.Format;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;

import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import java.io.IOException;

/**
 * Forwards player, analytics and source callbacks to the NitroxExoPlayer host. It keeps no state of its
 * own.
 */
public class PlayerListenerAdapter implements AnalyticsListener, Player.Listener, MediaSourceEventListener {
    /**
     * Receives every forwarded callback; the adapter adds no checks, so host must be non-null.
     */
    private final NitroxExoPlayer host;

    PlayerListenerAdapter(NitroxExoPlayer host) {
        this.host = host;
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData loadData, IOException error, boolean wasCanceled) {
        this.host.onLoadError(windowIndex, periodId, loadEventInfo, loadData, error, wasCanceled);
    }

    @Override
    public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        // Forwarded with the playout start time.
        this.host.onAudioPositionAdvancing(eventTime, playoutStartSystemTimeMs);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        // The rate reflects only playWhenReady, not the actual playback speed, and the change
        // reason is dropped.
        float playRate;
        if (playWhenReady) {
            playRate = 1.0F;
        } else {
            playRate = 0.0F;
        }

        this.host.onPlayRateChanged(playRate);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        this.host.onPlaybackStateChanged(state);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        this.host.onPlayerError(error);
    }

    @Override
    public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        // The event time, output surface and render time are dropped.
        this.host.onRenderedFirstFrame();
    }

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {
        this.host.onTimelineChanged(timeline);
    }

    @Override
    public void onTracksChanged(Tracks tracks) {
        this.host.onTracksChanged(tracks);
    }

    @Override
    public void onVideoEnabled(AnalyticsListener.EventTime eventTime, DecoderCounters counters) {
        this.host.onVideoRendererEnabled();
    }

    @Override
    public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseEvaluation reuseInfo) {
        // Format.bitrate may be Format.NO_VALUE when the stream declares none, and that value is
        // forwarded as is.
        this.host.onBitrateChanged(format.bitrate);
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        this.host.onVideoSizeChanged(videoSize.width, videoSize.height);
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.MediaPeriodId periodId, LoadEventInfo loadEventInfo, MediaLoadData loadData) {
        // Window, period and load event details are dropped.
        this.host.onLoadCompleted(loadData);
    }
}
