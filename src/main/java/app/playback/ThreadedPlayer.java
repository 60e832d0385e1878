/*
 * Decorator that routes every VideoPlayer call except getVideoSource and prepare to a delegate
 * through the TaskRunner singleton. Commands such as setters, start, stop, release and the
 * listener calls go through execute, and no result is read back. Queries go through
 * executeAndWait: the lambda writes into a one-element array or a fresh list, and the caller reads
 * that holder after executeAndWait returns. prepare does nothing and getVideoSource reads the
 * delegate directly.
 */
package app.playback;

import app.core.TaskRunner;
import app.core.PlayerError;

import app.drm.DrmInterceptor;

import android.graphics.Rect;

import com.bratator.react.video.NativePlayerView;

import java.util.ArrayList;
import java.util.List;

public class ThreadedPlayer implements VideoPlayer {

    /**
     * PlayerFactory hands in a delegate that has already been prepared.
     */
    private final VideoPlayer delegate;
    /**
     * The executor is captured once, at construction.
     */
    private final TaskRunner executor;

    public ThreadedPlayer(VideoPlayer delegate) {
        this.delegate = delegate;
        this.executor = TaskRunner.getInstance();
    }

    @Override
    public void removeListener(PlayerListener listener) {
        // The caller does not wait for the delegate to remove the listener.
        executor.execute(() -> runRemoveListener(listener));
    }

    private void runRemoveListener(PlayerListener listener) {
        delegate.removeListener(listener);
    }

    @Override
    public boolean isLive() {
        // A lambda can only capture effectively final locals, so a one-element array serves as the
        // result holder. The initial false is what the caller gets if the task leaves it unset.
        boolean[] live = {false};
        executor.executeAndWait(() -> runIsLive(live));
        return live[0];
    }

    private void runIsLive(boolean[] live) {
        live[0] = delegate.isLive();
    }

    @Override
    public DrmInterceptor getDrmInterceptor() {
        DrmInterceptor[] interceptor = {null};
        executor.executeAndWait(() -> runGetDrmInterceptor(interceptor));
        return interceptor[0];
    }

    private void runGetDrmInterceptor(DrmInterceptor[] interceptor) {
        interceptor[0] = delegate.getDrmInterceptor();
    }

    @Override
    public long getBufferedPosition() {
        // Same holder pattern; 0 is returned if the task leaves it unset.
        long[] bufferedPosition = {0};
        executor.executeAndWait(() -> runGetBufferedPosition(bufferedPosition));
        return bufferedPosition[0];
    }

    private void runGetBufferedPosition(long[] bufferedPosition) {
        bufferedPosition[0] = delegate.getBufferedPosition();
    }

    @Override
    public String getSourceUrl() {
        // Holder starts at null, which is returned if the task leaves it unset.
        String[] sourceUrl = {null};
        executor.executeAndWait(() -> runGetSourceUrl(sourceUrl));
        return sourceUrl[0];
    }

    private void runGetSourceUrl(String[] sourceUrl) {
        sourceUrl[0] = delegate.getSourceUrl();
    }

    @Override
    public void getVideoRect(Rect rect) {
        // The caller's Rect is filled in place by the delegate, and the caller waits so it can
        // read the filled Rect afterwards.
        executor.executeAndWait(() -> runGetVideoRect(rect));
    }

    private void runGetVideoRect(Rect rect) {
        delegate.getVideoRect(rect);
    }

    @Override
    public List getSubtitleTracks() {
        // The delegate's tracks are copied into a new list with addAll, so the caller gets its own
        // list.
        List tracks = new ArrayList();
        executor.executeAndWait(() -> runGetSubtitleTracks(tracks));
        return tracks;
    }

    private void runGetSubtitleTracks(List tracks) {
        tracks.addAll(delegate.getSubtitleTracks());
    }

    @Override
    public void setRect(Rect rect) {
        // The Rect is captured by reference, so changing it before the task runs changes what the
        // delegate receives.
        executor.execute(() -> runSetVideoRect(rect));
    }

    private void runSetVideoRect(Rect rect) {
        delegate.setRect(rect);
    }

    @Override
    public void swapPlayerViews(NativePlayerView oldPlayerView, NativePlayerView newPlayerView) {
        executor.execute(() -> runSwapPlayerViews(oldPlayerView, newPlayerView));
    }

    private void runSwapPlayerViews(NativePlayerView oldPlayerView, NativePlayerView newPlayerView) {
        delegate.swapPlayerViews(oldPlayerView, newPlayerView);
    }

    @Override
    public void prepare() {
        // nothing to do: the factory prepares the wrapped player before wrapping it
    }

    @Override
    public long getPosition() {
        long[] position = {0};
        executor.executeAndWait(() -> runGetPosition(position));
        return position[0];
    }

    private void runGetPosition(long[] position) {
        position[0] = delegate.getPosition();
    }

    @Override
    public void setMaxVideoHeight(Integer maxHeight) {
        // maxHeight may be null and is passed through unchanged.
        executor.execute(() -> runSetMaxVideoHeight(maxHeight));
    }

    private void runSetMaxVideoHeight(Integer maxHeight) {
        delegate.setMaxVideoHeight(maxHeight);
    }

    @Override
    public void handlePlaybackError(PlayerError error) {
        executor.execute(() -> runHandlePlaybackError(error));
    }

    private void runHandlePlaybackError(PlayerError error) {
        delegate.handlePlaybackError(error);
    }

    @Override
    public void addListener(PlayerListener listener) {
        executor.execute(() -> runAddListener(listener));
    }

    private void runAddListener(PlayerListener listener) {
        delegate.addListener(listener);
    }

    @Override
    public List getAudioTracks() {
        // As with subtitle tracks, the caller receives a copy of the delegate's list.
        List tracks = new ArrayList();
        executor.executeAndWait(() -> runGetAudioTracks(tracks));
        return tracks;
    }

    private void runGetAudioTracks(List tracks) {
        tracks.addAll(delegate.getAudioTracks());
    }

    @Override
    public void setSource(String url, ContentType contentType) {
        executor.execute(() -> runSetSource(url, contentType));
    }

    private void runSetSource(String url, ContentType contentType) {
        delegate.setSource(url, contentType);
    }

    @Override
    public void setProperties(PropertyBag properties) {
        executor.execute(() -> runSetProperties(properties));
    }

    private void runSetProperties(PropertyBag properties) {
        delegate.setProperties(properties);
    }

    @Override
    public void setDrmInterceptor(DrmInterceptor interceptor) {
        executor.execute(() -> runSetDrmInterceptor(interceptor));
    }

    private void runSetDrmInterceptor(DrmInterceptor interceptor) {
        delegate.setDrmInterceptor(interceptor);
    }

    @Override
    public void setPosition(long position) {
        // The new position is passed to the delegate without waiting for a result.
        executor.execute(() -> runSetPosition(position));
    }

    private void runSetPosition(long position) {
        delegate.setPosition(position);
    }

    @Override
    public void setOverlayVisible(boolean visible) {
        executor.execute(() -> runSetOverlayVisible(visible));
    }

    private void runSetOverlayVisible(boolean visible) {
        delegate.setOverlayVisible(visible);
    }

    @Override
    public void start(float rate, long position) {
        // Hands the rate and start position over in one call rather than through separate setters.
        executor.execute(() -> runStart(rate, position));
    }

    private void runStart(float rate, long position) {
        delegate.start(rate, position);
    }

    @Override
    public void setPlaybackSpeed(Float playbackSpeed) {
        executor.execute(() -> runSetPlaybackSpeed(playbackSpeed));
    }

    private void runSetPlaybackSpeed(Float playbackSpeed) {
        delegate.setPlaybackSpeed(playbackSpeed);
    }

    @Override
    public boolean isAudioMuted() {
        boolean[] audioMuted = {false};
        // The holder starts at false, which is returned if the task leaves it unset.
        executor.executeAndWait(() -> runIsAudioMuted(audioMuted));
        return audioMuted[0];
    }

    private void runIsAudioMuted(boolean[] audioMuted) {
        audioMuted[0] = delegate.isAudioMuted();
    }

    @Override
    public void setAudioMuted(boolean isMuted) {
        executor.execute(() -> runSetAudioMuted(isMuted));
    }

    private void runSetAudioMuted(boolean isMuted) {
        delegate.setAudioMuted(isMuted);
    }

    @Override
    public boolean setSubtitleTrack(TrackInfo trackInfo) {
        boolean[] result = {false};
        // Waits because the caller needs the delegate's result for the chosen track.
        executor.executeAndWait(() -> runSetSubtitleTrack(result, trackInfo));
        return result[0];
    }

    private void runSetSubtitleTrack(boolean[] result, TrackInfo trackInfo) {
        result[0] = delegate.setSubtitleTrack(trackInfo);
    }

    @Override
    public void start() {
        executor.execute(() -> runStart());
    }

    private void runStart() {
        delegate.start();
    }

    @Override
    public void setPlaybackBoundaries(long minValue, long maxValue) {
        executor.execute(() -> runSetPlaybackBoundaries(minValue, maxValue));
    }

    private void runSetPlaybackBoundaries(long minValue, long maxValue) {
        delegate.setPlaybackBoundaries(minValue, maxValue);
    }

    @Override
    public void stop() {
        executor.execute(() -> runStop());
    }

    private void runStop() {
        delegate.stop();
    }

    @Override
    public void release() {
        // PlayerFactory.releasePlayer abandons audio focus right after this call.
        executor.execute(() -> runRelease());
    }

    private void runRelease() {
        delegate.release();
    }

    @Override
    public VideoSource getVideoSource() {
        // read directly, without going through the executor
        return delegate.getVideoSource();
    }

    @Override
    public void setContent(VideoSource source) {
        executor.execute(() -> runSetContent(source));
    }

    private void runSetContent(VideoSource source) {
        delegate.setContent(source);
    }

    @Override
    public boolean setAudioTrack(ContentInfo info) {
        boolean[] result = {false};
        // The holder starts at false, which is returned if the task leaves it unset.
        executor.executeAndWait(() -> runSetAudioTrack(result, info));
        return result[0];
    }

    private void runSetAudioTrack(boolean[] result, ContentInfo info) {
        result[0] = delegate.setAudioTrack(info);
    }

    @Override
    public PlaybackPosition getPlaybackPosition() {
        // The holder starts at null, which is returned if the task leaves it unset.
        PlaybackPosition[] position = {null};
        executor.executeAndWait(() -> runGetPlaybackPosition(position));
        return position[0];
    }

    private void runGetPlaybackPosition(PlaybackPosition[] position) {
        position[0] = delegate.getPlaybackPosition();
    }

    @Override
    public ThumbnailInfo getThumbnail(long time) {
        ThumbnailInfo[] info = {null};
        // The time goes to the delegate as given, and the holder starts at null.
        executor.executeAndWait(() -> runGetThumbnail(info, time));
        return info[0];
    }

    private void runGetThumbnail(ThumbnailInfo[] info, long time) {
        info[0] = delegate.getThumbnail(time);
    }

}
