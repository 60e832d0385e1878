package app.playback;

/**
 * Supported video streaming providers
 */
public enum Provider {
    /**
     * NONE and VIU have no dedicated interceptor, so PlayerFactory falls back to the settings
     * scheme for them.
     */
    NONE,
    TOOLBOX,
    VIU,
    HBO
}
