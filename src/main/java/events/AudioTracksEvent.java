/*
 * Track list event sent to JS with type "audioTracks"; TracksEvent builds its payload.
 */
package events;

import java.util.List;

public class AudioTracksEvent extends TracksEvent {
    public AudioTracksEvent(String playerType, List tracks, int currentTrack, int playerId) {
        super("audioTracks", playerType, tracks, currentTrack, playerId);
    }
}
