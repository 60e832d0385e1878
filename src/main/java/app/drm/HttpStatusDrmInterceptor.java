/*
 * Refines the base error mapping for license server replies. 400, 401, 403, 404 and 412 each get
 * their own PlayerError, logged with its code, and every other status goes to the base
 * implementation.
 */
package app.drm;

import android.util.Log;

import app.core.PlayerError;

/**
 * Maps license server HTTP status codes to specific player errors.
 */
public class HttpStatusDrmInterceptor extends BaseDrmInterceptor {
    /**
     * Separate tag so these log lines name this class rather than the base class.
     */
    private static final String LOG_TAG = HttpStatusDrmInterceptor.class.toString();

    protected void onHttpError(int statusCode, DrmResponse drmResponse) {

        PlayerError error;
        switch (statusCode) {
            case 400:
                //Bad request
                error = PlayerError.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
                Log.e(LOG_TAG, "onHttpError: HTTP 400 Bad Request (" + error.getCode() + ")");
                break;

            case 401:
                error = PlayerError.ERR_MAPPLAYER_DRM_DEVICE_LIMIT_EXCEEDED;
                Log.e(LOG_TAG, "onHttpError: HTTP 401 Unauthorized (" + error.getCode() + ")");
                break;

            case 403:
                error = PlayerError.ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED;
                Log.e(LOG_TAG, "onHttpError: HTTP 403 Forbidden (" + error.getCode() + ")");
                break;

            case 404:
                //Asset not found
                error = PlayerError.ERR_MAPPLAYER_DRM_ASSET_NOT_FOUND;
                Log.e(LOG_TAG, "onHttpError: HTTP 404 Not found (" + error.getCode() + ")");
                break;

            case 412:
                error = PlayerError.ERR_MAPPLAYER_DRM_MERCHANT_ERROR;
                Log.e(LOG_TAG, "onHttpError: HTTP 412 Precondition failed (" + error.getCode() + ")");
                break;

            default:
                // The base method reports the error itself, so returning here avoids a second
                // report. 401 and 403 never reach it because they are handled above.
                super.onHttpError(statusCode, drmResponse);
                return;
        }

        if (null != listener) {
            listener.handlePlaybackError(error);
        }
    }
}
