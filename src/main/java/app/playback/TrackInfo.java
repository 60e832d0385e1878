package app.playback;

/**
 * Id and language of a subtitle track that is passed to VideoPlayer.setSubtitleTrack.
 */
public interface TrackInfo {
    String getId();
    String getLanguage();
}
