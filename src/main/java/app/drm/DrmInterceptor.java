package app.drm;

import app.playback.VideoPlayer;

import java.util.Map;

/**
 * DRM customisation interface
 */
public interface DrmInterceptor {
    /**
     * Name of the DRM interceptor implementation.
     * <p>
     * Used as user-agent when building request
     */
    String getName();

    /**
     * DRM license url taken from the properties
     */
    String getLicenseUrl();

    /**
     * Extra properties for DRM customisation.
     */
    void setProperties(Map properties);

    /**
     * Processes the license server response and returns the license bytes.
     */
    byte[] onDrmResponse(DrmResponse response);

    /**
     * Apply headers to license request
     */
    DrmRequestProperties applyHeaders(DrmRequestProperties properties);

    /**
     * DRM scheme e.g. Widevine, PlayReady, FairPlay
     */
    DrmScheme getScheme();

    /**
     * Additional headers to be added while making license request
     */
    void setHeaders(Map headers);

    /**
     * Reports a DRM error
     */
    void onDrmError(DrmErrorType errorType);

    /**
     * This player receives the error reports. In BaseDrmInterceptor errors are only logged when it
     * is unset, and DtDrmInterceptor reads the current source from it.
     */
    void setListener(VideoPlayer player);
}
