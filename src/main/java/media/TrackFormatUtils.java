package media;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;

/**
 * Labels of a track's format: its language, its MIME type and its codecs.
 */
public final class TrackFormatUtils {

    private TrackFormatUtils() {}

    public static String getLanguage(Format format) {
        return format.language;
    }

    /**
     * The sample MIME type (e.g. "audio/mp4a-latm", "text/vtt"), else the container's. Subtitles
     * parsed while extracting keep their own MIME type at the head of the codecs.
     */
    public static String getType(Format format) {
        if (MimeTypes.APPLICATION_MEDIA3_CUES.equals(format.sampleMimeType) && format.codecs != null) {
            return format.codecs.split(" ")[0];
        }
        return format.sampleMimeType != null ? format.sampleMimeType : format.containerMimeType;
    }

    public static String getCodec(Format format) {
        return format.codecs;
    }
}
