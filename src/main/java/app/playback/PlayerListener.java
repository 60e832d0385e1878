package app.playback;

import app.core.PlayerError;

import java.util.List;

/**
 * Every callback defaults to a no-op, so a listener overrides only the events it needs. The track
 * callbacks pass the list of tracks and the index of the selected one.
 */
public interface PlayerListener {

    default void onPrepared() {}

    default void onSeekStart() {}

    default void onSeekComplete() {}

    default void onBufferingStart() {}

    default void onBufferingEnd() {}

    default void onRepeatModeChanged(int repeatMode) {}

    default void onPlayingChanged(boolean playing) {}

    default void onCompletion() {}

    default void onError(PlayerError error) {}

    default void onVolumeChanged(float volume) {}

    default void onMuteChanged(boolean muted) {}

    default void onRenderedFirstFrame() {}

    default void onVideoTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onAudioTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onSubtitleTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onStart() {}

    default void onStop() {}
}
