package app.drm;

/**
 * DRM scheme names
 */
public enum DrmScheme {
    /**
     * Every interceptor here inherits getScheme, which returns WIDEVINE.
     */
    WIDEVINE,
    FAIRPLAY,
    PLAYREADY,
}
