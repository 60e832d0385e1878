/*
 * Describes content to play: a public URL, a content type, a provider that defaults to NONE, and a
 * PropertyBag created per instance. The setters write into that bag, and getProperties returns the
 * same bag. PlayerFactory chooses the player by url and the DRM interceptor by provider.
 */
package app.playback;

public class VideoSource {
    public String url;
    public ContentType contentType;
    public Provider provider = Provider.NONE;
    private PropertyBag properties;

    public VideoSource(String source, ContentType type) {
        properties = new PropertyBag();
        this.url = source;
        this.contentType = type;
    }

    public PropertyBag getProperties() {
        return properties;
    }

    public void setObjectProperty(String name, Object value) {
        properties.setObject(name, value);
    }

    public void setStringProperty(String name, String value) {
        properties.setString(name, value);
    }
}
