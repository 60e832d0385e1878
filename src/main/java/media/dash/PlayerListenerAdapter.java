package media.dash;

import analytics.AnalyticsListener;

import common.Format;
import common.PlaybackError;
import common.Player;
import common.Timeline;
import common.Tracks;
import common.VideoSize;

import decoder.DecoderCounters;
import decoder.DecoderReuseInfo;

import source.LoadData;
import source.LoadEventInfo;
import source.MediaSource;
import source.SourceEventListener;

import java.io.IOException;

/**
 * Forwards player, analytics and source callbacks to the DashPlayer host. It keeps no state of its
 * own.
 */
public class PlayerListenerAdapter implements AnalyticsListener, Player.Listener, SourceEventListener {
    private final DashPlayer host;

    PlayerListenerAdapter(DashPlayer host) {
        this.host = host;
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.PeriodId periodId, LoadEventInfo loadEventInfo, LoadData loadData, IOException error, boolean wasCanceled) {
        // All arguments are passed through, including wasCanceled.
        this.host.onLoadError2(windowIndex, periodId, loadEventInfo, loadData, error, wasCanceled);
    }

    @Override
    public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        // Forwarded as a position discontinuity, carrying the playout start time.
        this.host.onPositionDiscontinuity(eventTime, playoutStartSystemTimeMs);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        float volume;
        if (playWhenReady) {
            volume = 1.0F;
        } else {
            volume = 0.0F;
        }

        this.host.onVolumeChanged(volume);
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        this.host.onPlaybackStateChanged(state);
    }

    @Override
    public void onPlayerError(PlaybackError error) {
        this.host.onPlayerError(error);
    }

    @Override
    public void onRenderedFirstFrame(AnalyticsListener.EventTime eventTime, Object output, long renderTimeMs) {
        // The output and the render time are not passed on.
        this.host.onFirstFrameRendered();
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
    public void onVideoInputFormatChanged(AnalyticsListener.EventTime eventTime, Format format, DecoderReuseInfo reuseInfo) {
        // Only the bitrate of the new video format reaches the host, so format must be non-null.
        this.host.onBitrateChanged(format.bitrate);
    }

    @Override
    public void onVideoSizeChanged(AnalyticsListener.EventTime eventTime, VideoSize videoSize) {
        // Only width and height are forwarded; the other VideoSize fields are dropped.
        this.host.onVideoSizeChanged2(videoSize.width, videoSize.height);
    }

    @Override
    public void onLoadCompleted(int windowIndex, MediaSource.PeriodId periodId, LoadEventInfo loadEventInfo, LoadData loadData) {
        // Only loadData is forwarded; the window, period and event info are dropped.
        this.host.onLoadCompleted2(loadData);
    }
}
