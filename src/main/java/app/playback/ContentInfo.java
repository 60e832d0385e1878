package app.playback;

/**
 * An audio track as VideoPlayer.setAudioTrack takes it: whether it is supported, its id, its
 * language and its type.
 */
public interface ContentInfo {
    boolean isSupported();

    String getId();

    String getLanguage();

    String getType();
}
