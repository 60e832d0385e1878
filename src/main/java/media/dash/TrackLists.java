package media.dash;

import java.util.ArrayList;
import java.util.List;

/**
 * The stream's audio, subtitle and video tracks, and whether it carries thumbnails (an image
 * track group).
 */
class TrackLists {
    final List audioTracks = new ArrayList();
    final List subtitleTracks = new ArrayList();
    final List videoTracks = new ArrayList();
    boolean hasThumbnails = false;

    @Override
    public String toString() {
        return "audio: " + audioTracks + ", subtitles: " + subtitleTracks + ", video: " + videoTracks + ", thumbnails: " + hasThumbnails;
    }
}
