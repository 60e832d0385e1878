/*
 * Player event callbacks. Every method has an empty default, so an implementer overrides only the
 * events it handles. The track-change callbacks pass a raw list together with the selected index.
 */
package app.playback;

import app.core.PlayerError;

import java.util.List;

public interface PlayerListener {

    default void onReady() {}

    default void onBeginningOfStream() {}

    default void onDrmKeySet() {}

    default void onBuffering() {}

    default void onBuffered() {}

    default void onBitrateChanged(int bitrate) {}

    default void onPiPSupportedChanged(boolean supported) {}

    default void onEndOfStream() {}

    default void onError(PlayerError error) {}

    default void onPlayRateChanged(float playRate) {}

    default void onThumbnailsSupported(boolean supported) {}

    default void onAudioEnabled() {}

    default void onVideoTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onAudioTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onSubtitleTracksChanged(List tracks, int selectedTrackIndex) {}

    default void onStart() {}

    default void onStop() {}
}
