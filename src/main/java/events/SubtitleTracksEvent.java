/*
 * Track list event of type "subtitleTracks"; TracksEvent writes each subtitle track's id and
 * language.
 */
package events;

import java.util.List;

public class SubtitleTracksEvent extends TracksEvent {
    public SubtitleTracksEvent(String playerType, List tracks, int currentTrack, int playerId) {
        super("subtitleTracks", playerType, tracks, currentTrack, playerId);
    }
}
