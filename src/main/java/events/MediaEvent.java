/*
 * Player event for one stream state change. The Type picks the payload's "type" string, for
 * example Type.EOS sends "endOfStream", and the payload adds the source id under "sourceId".
 */
package events;

import com.facebook.react.bridge.WritableMap;

/**
 * A state change of the stream; its Type's name is the payload's "type".
 */
public class MediaEvent extends PlayerEvent {
    /**
     * JS matches on the strings, not the constant names: renaming a constant leaves the payload
     * unchanged, while changing its string changes what JS receives.
     */
    public enum Type {
        AUDIO_ENABLED("audioEnabled"),
        BUFFERED("buffered"),
        DRM_KEY_SET("drmKeySet"),
        EOS("endOfStream"),
        READY("ready"),
        BUFFERING("buffering"),
        BOS("beginningOfStream"),
        STOPPED("stopped");

        private final String name;

        Type(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    private final String sourceId;

    public MediaEvent(String playerType, String sourceId, Type type, int playerId) {
        super(type.getName(), playerType, playerId);
        this.sourceId = sourceId;
    }

    @Override
    public WritableMap toWritableMap() {
        WritableMap map = super.toWritableMap();
        map.putString("sourceId", sourceId);
        return map;
    }
}
