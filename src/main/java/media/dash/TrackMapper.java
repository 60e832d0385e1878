package media.dash;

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
            if (type == 4) {
                lists.hasThumbnails = true;
            }
            if (rendererMapper.getRendererIndex(type) == -1) {
                continue;
            }
            for (int trackIndex = 0; trackIndex < group.length; trackIndex++) {
                Format format = group.getTrackFormat(trackIndex);
                String id = format.id != null ? format.id : groupIndex + ":" + trackIndex;
                String language = format.language != null ? format.language : "und";
                boolean supported = group.isTrackSupported(trackIndex);
                if (type == 1) {
                    String mimeType = format.sampleMimeType != null ? format.sampleMimeType : "";
                    lists.audioTracks.add(new AudioTrack(groupIndex, trackIndex, id, mimeType, language, supported));
                } else if (type == 3) {
                    lists.subtitleTracks.add(new SubtitleTrack(groupIndex, trackIndex, id, language, supported));
                } else if (type == 2) {
                    lists.videoTracks.add(new VideoTrack(groupIndex, trackIndex, format.width, format.height, supported));
                }
            }
        }
        return lists;
    }
}
