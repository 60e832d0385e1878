/*
 * Tags a TracksEvent as "videoTracks"; every other argument passes unchanged to the superclass.
 */
package events;

import java.util.List;

public class VideoTracksEvent extends TracksEvent {
    public VideoTracksEvent(String playerType, List tracks, int currentTrack, int playerId) {
        super("videoTracks", playerType, tracks, currentTrack, playerId);
    }
}
