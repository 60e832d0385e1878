package media.dash;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the video tracks that adaptive selection chooses among.
 */
class TrackSelectionHelper {
    private List videoTracks = new ArrayList();

    void setVideoTracks(List videoTracks) {
        this.videoTracks = videoTracks;
    }
}
