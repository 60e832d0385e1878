/*
 * Walks each track group once and flags any image group as thumbnails. It skips groups whose type
 * has no renderer recorded in RendererMapper, and turns each remaining audio, text or video track
 * into a track object carrying its group and track index. RendererMapper must be updated first;
 * while it is empty every group is skipped and only the thumbnail flag can be set.
 */
package media.dash;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.Tracks;

/**
 * Builds the track lists from the player's track groups. Audio, video and text tracks are listed
 * when the player has a renderer for their type.
 */
class TrackMapper {
    private final RendererMapper rendererMapper;

    TrackMapper(RendererMapper rendererMapper) {
        this.rendererMapper = rendererMapper;
    }

    TrackLists buildTrackLists(Tracks tracks) {
        TrackLists lists = new TrackLists();
        for (int groupIndex = 0; groupIndex < tracks.getGroups().size(); groupIndex++) {
            Tracks.Group group = tracks.getGroups().get(groupIndex);
            int type = group.getType();
            // Tested before the renderer check, so thumbnails are flagged even when no image
            // renderer exists.
            if (type == C.TRACK_TYPE_IMAGE) {
                lists.hasThumbnails = true;
            }
            if (rendererMapper.getRendererIndex(type) == -1) {
                continue;
            }
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getTrackFormat(trackIndex);
                // Without a format id the position stands in, e.g. "2:0" for the first track of
                // group 2.
                String id = format.id != null ? format.id : groupIndex + ":" + trackIndex;
                // "und" is the undetermined language code, and it keeps AudioTrack's lowercasing
                // from failing on null.
                String language = format.language != null ? format.language : "und";
                boolean supported = group.isTrackSupported(trackIndex);
                if (type == C.TRACK_TYPE_AUDIO) {
                    // AudioTrack lowercases its type, so a null MIME type becomes an empty string.
                    String mimeType = format.sampleMimeType != null ? format.sampleMimeType : "";
                    lists.audioTracks.add(new AudioTrack(groupIndex, trackIndex, id, mimeType, language, supported));
                } else if (type == C.TRACK_TYPE_TEXT) {
                    lists.subtitleTracks.add(new SubtitleTrack(groupIndex, trackIndex, id, language, supported));
                } else if (type == C.TRACK_TYPE_VIDEO) {
                    lists.videoTracks.add(new VideoTrack(groupIndex, trackIndex, format.width, format.height, supported));
                }
            }
        }
        return lists;
    }
}
