package app.playback;

/**
 * Describes the content that VideoPlayer.canHandle is asked about.
 */
public interface ContentInfo {
    boolean isEncrypted();

    String getUrl();

    String getTitle();

    String getType();
}
