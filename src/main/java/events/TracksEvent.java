/*
 * Turns a raw list of track objects into a JS array by checking which interfaces each one
 * implements, then adds the array and the current index to the base payload. The fields come from
 * the interfaces, not from the concrete classes, so any track type that implements them is
 * serialized.
 */
package events;

import app.playback.ContentInfo;
import app.playback.HasSize;
import app.playback.TrackInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.List;

/**
 * A track list with the index of the current track (-1 for none). Audio tracks give id, type and
 * language, subtitle tracks id and language, video tracks width and height.
 */
abstract class TracksEvent extends PlayerEvent {
    private final List tracks;
    private final int currentTrack;

    TracksEvent(String type, String playerType, List tracks, int currentTrack, int playerId) {
        super(type, playerType, playerId);
        this.tracks = tracks;
        this.currentTrack = currentTrack;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        WritableArray array = Arguments.createArray();
        for (Object track : tracks) {
            WritableMap item = Arguments.createMap();
            // ContentInfo is checked first, so a track implementing it takes this branch even if
            // it is also a TrackInfo. A track implementing neither interface still gets an entry,
            // which may be empty.
            if (track instanceof ContentInfo) {
                item.putString("id", ((ContentInfo) track).getId());
                item.putString("type", ((ContentInfo) track).getType());
                item.putString("language", ((ContentInfo) track).getLanguage());
            } else if (track instanceof TrackInfo) {
                item.putString("id", ((TrackInfo) track).getId());
                item.putString("language", ((TrackInfo) track).getLanguage());
            }
            // Size sits outside the else-if chain, so one entry can carry both id fields and width
            // and height.
            if (track instanceof HasSize) {
                item.putInt("width", ((HasSize) track).getWidth());
                item.putInt("height", ((HasSize) track).getHeight());
            }
            // Every element is pushed, so array positions match list positions and currentTrack
            // indexes both.
            array.pushMap(item);
        }
        map.putArray("tracks", array);
        map.putInt("currentTrack", currentTrack);
        return map;
    }
}
