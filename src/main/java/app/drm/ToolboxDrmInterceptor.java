package app.drm;

import android.util.Log;

import app.core.PlayerError;

/**
 * Basic DRM customization implementation which extends {@link BaseDrmInterceptor}.
 * Only special differentiating behaviour is overridden.
 */
public class ToolboxDrmInterceptor extends BaseDrmInterceptor {

    /**
     * Every non-200 status, including 0 from an unparsable code, is reported as user not entitled.
     */
    protected void onHttpError(int statusCode, DrmResponse drmResponse) {

        final PlayerError error = PlayerError.ERR_MAPPLAYER_DRM_USER_NOT_ENTITLED;

        Log.e("ToolboxDrmInterceptor", "onHttpError: HTTP " + statusCode);

        if (null != listener) {
            listener.handlePlaybackError(error);
        }
    }
}
