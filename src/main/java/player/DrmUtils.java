/*
 * Static Widevine helpers around Android's MediaDrm and Media3's session manager. createMediaDrm
 * opens a Widevine MediaDrm that the property readers query and that release must close. The
 * session manager uses the Widevine UUID whatever the interceptor's scheme, and sends licence
 * requests through the interceptor via MediaDrmCallbackAdapter.
 */
package player;

import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.os.Build;

import androidx.media3.common.C;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.FrameworkMediaDrm;

import app.drm.DrmInterceptor;
import app.drm.DrmScheme;
import app.drm.MediaDrmCallbackAdapter;

import java.util.Locale;

/**
 * Widevine helpers: DRM names, session managers for offline licences, and the device's CDM
 * properties.
 */
public final class DrmUtils {

    private DrmUtils() {}

    /**
     * Lower-case scheme name ("widevine", "playready"), the form Util.getDrmUuid reads back.
     */
    public static String getDrmTypeName(DrmScheme scheme) {
        return scheme.name().toLowerCase(Locale.ROOT);
    }

    public static DefaultDrmSessionManager createDrmSessionManager(DrmInterceptor interceptor) {
        return new DefaultDrmSessionManager.Builder()
                .setUuidAndExoMediaDrmProvider(C.WIDEVINE_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
                .build(new MediaDrmCallbackAdapter(interceptor));
    }

    public static MediaDrm createMediaDrm() throws UnsupportedSchemeException {
        // The constructor would also fail on an unsupported scheme; checking first gives the
        // exception a fixed message.
        if (!MediaDrm.isCryptoSchemeSupported(C.WIDEVINE_UUID)) {
            throw new UnsupportedSchemeException("Widevine is not supported");
        }
        return new MediaDrm(C.WIDEVINE_UUID);
    }

    /**
     * Widevine reports "L1", "L2" or "L3"; gives 1, 2 or 3, and 0 for anything else.
     */
    public static int getSecurityLevel(MediaDrm mediaDrm) {
        final String level = mediaDrm.getPropertyString("securityLevel");
        // charAt(1) - '0' turns "L1" into 1 and "L3" into 3; null or "L10" give 0, because matches
        // needs the whole string to fit.
        return level != null && level.matches("L\\d") ? level.charAt(1) - '0' : 0;
    }

    public static String getMaxHdcpVersion(MediaDrm mediaDrm) {
        // Returned as the CDM reports it, without parsing.
        return mediaDrm.getPropertyString("maxHdcpLevel");
    }

    public static String getConnectedHdcpVersion(MediaDrm mediaDrm) {
        return mediaDrm.getPropertyString("hdcpLevel");
    }

    public static void release(MediaDrm mediaDrm) {
        // close exists from API 28 (P); older releases only have release.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            mediaDrm.close();
        } else {
            mediaDrm.release();
        }
    }
}
