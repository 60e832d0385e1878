package media.dash;

import app.drm.DrmInterceptor;
import app.drm.DrmScheme;
import app.drm.MediaDrmCallbackAdapter;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;

/**
 * Helpers for the player's sources: offline urls, content types, DRM and error codes.
 */
public final class MediaUtils {
    private MediaUtils() {}

    /**
     * Downloaded content is played from "download://" urls.
     */
    public static boolean isOfflineUrl(String url) {
        return url != null && url.startsWith("download://");
    }

    /**
     * Media3's content type (0 DASH, 1 SmoothStreaming, 2 HLS, 4 other) of the source url, or of
     * the resolved manifest url when the source url tells none.
     */
    static int inferContentType(Uri sourceUri, Uri manifestUri) {
        int type = Util.inferContentType(sourceUri);
        return type != C.CONTENT_TYPE_OTHER ? type : Util.inferContentType(manifestUri);
    }

    /**
     * Licence requests go through the interceptor; without one, protected content can't play.
     */
    static DrmSessionManagerProvider buildDrmSessionManagerProvider(DrmInterceptor interceptor) {
        if (interceptor == null) {
            return mediaItem -> DrmSessionManager.DRM_UNSUPPORTED;
        }
        DrmSessionManager manager = new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(interceptor.getScheme() == DrmScheme.PLAYREADY ? C.PLAYREADY_UUID : C.WIDEVINE_UUID,
                        FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new MediaDrmCallbackAdapter(interceptor));
        return mediaItem -> manager;
    }

    static boolean isSourceCorruptedError(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED;
    }

    static boolean isDecodingError(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED;
    }

    static boolean isFormatNotSupportedError(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
                || errorCode == PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
                || errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
    }

    /**
     * Licence failures are reported by the DRM interceptor itself.
     */
    static boolean isIgnoredError(int errorCode) {
        return errorCode == PlaybackException.ERROR_CODE_DRM_LICENSE_ACQUISITION_FAILED;
    }
}
