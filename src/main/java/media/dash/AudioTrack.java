package media.dash;

import app.playback.ContentInfo;

import java.util.Objects;

/**
 * Track identified by id, type and language. All three are lowercased once, in the constructor.
 */
public class AudioTrack extends TrackCapability implements ContentInfo {
    private final String id;
    private String type;
    private final String language;

    public AudioTrack(int groupIndex, int trackIndex, String id, String type, String language, boolean supported) {
        super(groupIndex, trackIndex, supported);
        // toLowerCase on a null id, type or language throws NullPointerException, so all three must
        // be non-null.
        this.id = id.toLowerCase();
        this.type = type.toLowerCase();
        this.language = language.toLowerCase();
    }

    /**
     * Equal to any ContentInfo whose id, type and language match exactly. Only this side is
     * lowercased, so an ContentInfo holding uppercase text never matches. The group and track
     * index and the support flag are ignored.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        } else if (other == this) {
            return true;
        } else if (!(other instanceof ContentInfo)) {
            return false;
        } else {
            ContentInfo info = (ContentInfo)other;
            boolean result = false;
            if (this.id.equals(info.getId())) {
                if (this.type.equals(info.getType())) {
                    if (this.language.equals(info.getLanguage())) {
                        result = true;
                    }
                }
            }

            return result;
        }
    }

    /**
     * From the same three fields as equals, so equal tracks hash alike.
     */
    public int hashCode() {
        return Objects.hash(this.id, this.type, this.language);
    }

    public String getId() {
        return this.id;
    }

    /**
     * Stored as given; it is not lowercased.
     */
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public String getLanguage() {
        return this.language;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append(super.toString());
        builder.append(" - ");
        builder.append(this.id);
        builder.append(", ");
        builder.append(this.type);
        builder.append(", ");
        builder.append(this.language);
        builder.append("}");
        return builder.toString();
    }
}
