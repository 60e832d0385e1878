package app.playback;

/**
 * Name and type of a track that is passed to VideoPlayer.addTrack.
 */
public interface TrackInfo {
    String getName();
    String getType();
}
