/*
 * Lists the errors reported to JS, each with a fixed numeric code and a fatal flag. Only
 * ERR_MAPPLAYER_DRM_DVB_KEY_ERROR is not fatal, so PlayerState keeps playing on it. The codes
 * group by area: 1 for parameters, the 100s for player and source, and the 200s for DRM.
 */
package app.core;

/**
 * Errors the players report to JS: a numeric code and a message. Fatal errors stop the playback.
 */
public enum PlayerError {
    ERR_BAD_PARAM(1, true),
    ERR_MAPPLAYER_PLAYER_NOT_FOUND(100, true),
    ERR_MAPPLAYER_PLAY_FAILED(101, true),
    ERR_MAPPLAYER_UNKNOWN_ERROR(102, true),
    ERR_MAPPLAYER_SOURCE_ERROR(110, true),
    ERR_MAPPLAYER_SOURCE_NOT_FOUND(111, true),
    ERR_MAPPLAYER_SOURCE_CORRUPTED(112, true),
    ERR_MAPPLAYER_DECODING_ERROR(113, true),
    ERR_MAPPLAYER_FORMAT_NOT_SUPPORTED_ERROR(114, true),
    ERR_MAPPLAYER_HDCP_ERROR(115, true),
    ERR_MAPPLAYER_OFFLINE_LICENSE_EXPIRED(116, true),
    ERR_MAPPLAYER_NO_DVB_SIGNAL(117, true),
    ERR_MAPPLAYER_DRM_UNKNOWN_ERROR(200, true),
    ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_TIMEOUT(201, true),
    ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_CONNECTION_REFUSED(202, true),
    ERR_MAPPLAYER_DRM_UNAUTHORIZED(203, true),
    ERR_MAPPLAYER_DRM_DEVICE_LIMIT_EXCEEDED(204, true),
    ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED(205, true),
    ERR_MAPPLAYER_DRM_ASSET_NOT_FOUND(206, true),
    ERR_MAPPLAYER_DRM_MERCHANT_ERROR(207, true),
    ERR_MAPPLAYER_DRM_DVB_CAS_INTERNAL_ERROR(210, true),
    ERR_MAPPLAYER_DRM_DVB_UNSUPPORTED(211, true),
    /**
     * The one constant built with fatal set to false.
     */
    ERR_MAPPLAYER_DRM_DVB_KEY_ERROR(212, false);

    private final int code;
    private final boolean fatal;
    /**
     * Detail set by the player that reports the error; null until then.
     */
    private String message;

    PlayerError(int code, boolean fatal) {
        this.code = code;
        this.fatal = fatal;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        // Falls back to the constant's name, so getMessage never returns null; getExtra returns
        // the raw field, which is null until set.
        return message != null ? message : name();
    }

    /**
     * Each enum constant is one shared instance, so a message set here is seen by every later user
     * of that constant until it is set again.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getExtra() {
        return message;
    }

    public boolean isFatal() {
        return fatal;
    }
}
