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
    /**
     * PlayerFactory hands out implementations wrapped in ThreadedPlayer, which forwards each of
     * these calls through the TaskRunner.
     */
    void removeListener(PlayerListener listener);

    boolean isReady();

    DrmInterceptor getProvider();

    long getDuration();

    String getSessionId();

    /**
     * The default clears the rect, which suits players that have no video area.
     */
    default void getVideoRect(Rect videoRect) {
        videoRect.setEmpty();
    }

    List getSubtitleTracks();

    /**
     * The default ignores the rect.
     */
    default void setVideoRect(Rect videoRect) {}

    void setViews(NativePlayerView videoView, NativePlayerView subtitleView);

    /**
     * PlayerFactory calls this once, after setProperties and before wrapping the player.
     */
    void prepare();

    long getPosition();

    void setRepeatMode(Integer repeatMode);

    void setErrorHandler(PlayerError errorHandler);

    void addListener(PlayerListener listener);

    List getAudioTracks();

    void load(String source, ContentType contentType);

    ThumbnailInfo getThumbnail(long time);

    void setPlayWhenReady(boolean playWhenReady);

    void setVolumeOverTime(float volume, long time);

    void setProperties(PropertyBag properties);

    PlaybackPosition getCurrentTrack();

    void setProvider(DrmInterceptor provider);

    void setPlaybackSpeed(Float playbackSpeed);

    boolean canHandle(ContentInfo info);

    VideoSource getSource();

    void setWindow(long minValue, long maxValue);

    boolean addTrack(TrackInfo trackInfo);

    void setSource(VideoSource source);

    boolean isAudioMuted();

    void setAudioMuted(boolean isMuted);

    void setPosition(long position);

    void start();

    void stop();

    /**
     * PlayerFactory.releasePlayer calls this and then abandons audio focus.
     */
    void release();

}
