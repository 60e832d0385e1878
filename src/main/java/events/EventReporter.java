/*
 * Fans each player callback out to the registered PlayerListeners in the order they were added.
 * Each report method calls exactly one listener method. Watch the pairings whose names differ:
 * reportPrepared calls onBuffered, reportInitialized calls onPiPSupportedChanged, and
 * reportThumbnailsAvailable calls onThumbnailsSupported.
 */
package events;

import app.core.PlayerError;
import app.playback.PlayerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player's listener list: each report reaches every listener added.
 */
public class EventReporter {
    /**
     * A copy-on-write list: listeners may be added or removed from any thread, even from inside a
     * callback, and a report already looping carries on over the list as it was when the loop
     * began.
     */
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(PlayerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops every listener; later reports reach nobody until addListener is called again.
     */
    public void clear() {
        listeners.clear();
    }

    public void onStart() {
        for (PlayerListener listener : listeners) listener.onStart();
    }

    public void onStop() {
        for (PlayerListener listener : listeners) listener.onStop();
    }

    public void reportError(PlayerError error) {
        for (PlayerListener listener : listeners) listener.onError(error);
    }

    public void reportBuffering() {
        for (PlayerListener listener : listeners) listener.onBuffering();
    }

    public void reportPrepared() {
        // Listeners hear "prepared" as onBuffered.
        for (PlayerListener listener : listeners) listener.onBuffered();
    }

    public void reportReady() {
        for (PlayerListener listener : listeners) listener.onReady();
    }

    public void reportEndOfStream() {
        for (PlayerListener listener : listeners) listener.onEndOfStream();
    }

    public void reportBeginOfStream() {
        for (PlayerListener listener : listeners) listener.onBeginningOfStream();
    }

    public void reportDrmKeySet() {
        for (PlayerListener listener : listeners) listener.onDrmKeySet();
    }

    /**
     * Audio playout has started.
     */
    public void reportAudioEnabled() {
        for (PlayerListener listener : listeners) listener.onAudioEnabled();
    }

    /**
     * The player's rate: 1 while it plays, 0 while paused.
     */
    public void reportPlayRateChanged(float rate) {
        for (PlayerListener listener : listeners) listener.onPlayRateChanged(rate);
    }

    public void reportBitrateChanged(int bitrate) {
        for (PlayerListener listener : listeners) listener.onBitrateChanged(bitrate);
    }

    /**
     * Picture in picture is not offered on low-RAM devices.
     */
    public void reportInitialized(boolean isLowRamDevice) {
        // The flag is negated: reportInitialized(true) reaches listeners as
        // onPiPSupportedChanged(false).
        for (PlayerListener listener : listeners) listener.onPiPSupportedChanged(!isLowRamDevice);
    }

    public void reportThumbnailsAvailable(boolean available) {
        for (PlayerListener listener : listeners) listener.onThumbnailsSupported(available);
    }

    public void reportAudioTracks(List tracks, int selectedIndex) {
        // The same list instance and index are passed to every listener unchanged.
        for (PlayerListener listener : listeners) listener.onAudioTracksChanged(tracks, selectedIndex);
    }

    public void reportVideoTracks(List tracks, int selectedIndex) {
        for (PlayerListener listener : listeners) listener.onVideoTracksChanged(tracks, selectedIndex);
    }

    public void reportSubtitleTracks(List tracks, int selectedIndex) {
        for (PlayerListener listener : listeners) listener.onSubtitleTracksChanged(tracks, selectedIndex);
    }
}
