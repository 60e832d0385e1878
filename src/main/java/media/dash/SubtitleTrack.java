package media.dash;

import app.playback.TrackInfo;

/**
 * A text track by group and track index; its name is the track id, its type the language.
 */
public class SubtitleTrack extends TrackCapability implements TrackInfo {
    private final String name;
    private final String type;

    SubtitleTrack(int groupIndex, int trackIndex, String name, String type, boolean supported) {
        super(groupIndex, trackIndex, supported);
        this.name = name;
        this.type = type;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "{" + super.toString() + " - " + name + ", " + type + "}";
    }
}
