package media;

import androidx.media3.common.Format;

/**
 * Labels of a track's format: its language, its MIME type and its codecs.
 */
public final class TrackFormatUtils {

    private TrackFormatUtils() {}

    public static String getLanguage(Format format) {
        return format.language;
    }

    /**
     * The sample MIME type (e.g. "audio/mp4a-latm", "text/vtt"), else the container's.
     */
    public static String getType(Format format) {
        return format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
    }

    public static String getCodec(Format format) {
        return format.codecs;
    }
}
