/*
 * Records, per track type, the index of the first renderer of that type. It reads the selector's
 * mapped track info once the selector has one, and otherwise asks the player. Entries are only
 * added until reset, so update keeps earlier indices and fills in types not yet seen. TrackMapper
 * relies on getRendererIndex returning -1 to skip types that have no renderer.
 */
package media.dash;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector;

import java.util.HashMap;
import java.util.Map;

/**
 * Index of the first renderer of each track type (1 audio, 2 video, 3 text), as the track
 * selector has mapped them.
 */
class RendererMapper {
    private final DefaultTrackSelector trackSelector;
    private final Map<Integer, Integer> rendererIndices = new HashMap<>();

    RendererMapper(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    void update(ExoPlayer player) {
        MappingTrackSelector.MappedTrackInfo info = trackSelector.getCurrentMappedTrackInfo();
        // Before the first track selection the mapped info is null, so the player's own renderer
        // list stands in.
        int count = info != null ? info.getRendererCount() : player.getRendererCount();
        for (int i = 0; i < count; i++) {
            int type = info != null ? info.getRendererType(i) : player.getRendererType(i);
            // First one wins: for renderer types video, audio, audio at 0, 1, 2, audio keeps index
            // 1.
            if (!rendererIndices.containsKey(type)) {
                rendererIndices.put(type, i);
            }
        }
    }

    void reset() {
        rendererIndices.clear();
    }

    boolean hasRenderers() {
        return !rendererIndices.isEmpty();
    }

    int getRendererIndex(int rendererType) {
        Integer index = rendererIndices.get(rendererType);
        // -1 means no renderer of that type has been recorded.
        return index != null ? index : -1;
    }

    int getAudioRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_AUDIO);
    }

    int getVideoRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_VIDEO);
    }

    int getTextRendererIndex() {
        return getRendererIndex(C.TRACK_TYPE_TEXT);
    }
}
