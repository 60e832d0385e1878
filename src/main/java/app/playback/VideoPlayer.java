/*
 * Control surface that every player implements and ThreadedPlayer wraps: source and content setup,
 * transport, track selection, DRM, listeners, and position and thumbnail queries.
 */
package app.playback;

import app.core.PlayerError;

import app.drm.DrmInterceptor;

import android.graphics.Rect;

import com.bratator.react.video.NativePlayerView;

import java.util.List;

/**
 * Interface that defines entire set of controls available in native video player
 */
public interface VideoPlayer {
    void removeListener(PlayerListener listener);

    boolean isLive();

    DrmInterceptor getDrmInterceptor();

    long getBufferedPosition();

    String getSourceUrl();

    /**
     * The caller supplies the Rect and the result is written into it; by default it is emptied, so
     * a player without a video area reports an empty rectangle.
     */
    default void getVideoRect(Rect videoRect) {
        videoRect.setEmpty();
    }

    List getSubtitleTracks();

    /**
     * No-op by default, so a player may ignore rectangle changes.
     */
    default void setRect(Rect videoRect) {}

    void swapPlayerViews(NativePlayerView oldPlayerView, NativePlayerView newPlayerView);

    /**
     * PlayerFactory calls this after setProperties and before wrapping the player.
     */
    void prepare();

    long getPosition();

    void setMaxVideoHeight(Integer maxHeight);

    void handlePlaybackError(PlayerError error);

    void addListener(PlayerListener listener);

    List getAudioTracks();

    void setSource(String source, ContentType contentType);

    ThumbnailInfo getThumbnail(long time);

    void setOverlayVisible(boolean visible);

    void start(float rate, long position);

    void setProperties(PropertyBag properties);

    PlaybackPosition getPlaybackPosition();

    void setDrmInterceptor(DrmInterceptor interceptor);

    void setPlaybackSpeed(Float playbackSpeed);

    boolean setAudioTrack(ContentInfo info);

    VideoSource getVideoSource();

    void setPlaybackBoundaries(long minValue, long maxValue);

    boolean setSubtitleTrack(TrackInfo trackInfo);

    void setContent(VideoSource source);

    boolean isAudioMuted();

    void setAudioMuted(boolean isMuted);

    void setPosition(long position);

    void start();

    void stop();

    void release();

}
