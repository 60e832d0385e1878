/*
 * Holds a text track's id and language beside the group index, track index and support flag kept
 * by TrackCapability; toString joins them for logs.
 */
package media.dash;

import app.playback.TrackInfo;

/**
 * A text track by group and track index, with its id and language.
 */
public class SubtitleTrack extends TrackCapability implements TrackInfo {
    private final String id;
    private final String language;

    SubtitleTrack(int groupIndex, int trackIndex, String id, String language, boolean supported) {
        super(groupIndex, trackIndex, supported);
        // Stored as given; TrackMapper always passes non-null values for both.
        this.id = id;
        this.language = language;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + " - " + id + ", " + language + "}";
    }
}
