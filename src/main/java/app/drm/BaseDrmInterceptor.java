/*
 * Provides the shared Widevine license handling that the other interceptors here extend.
 * setProperties and setHeaders store the license URL and extra headers, and applyHeaders copies
 * those headers into an outgoing request. onDrmResponse returns the body of a 200 reply and hands
 * any other status to onHttpError. onHttpError and onDrmError turn failures into a PlayerError for
 * the VideoPlayer set through setListener, and report nothing when no listener is set.
 */
package app.drm;

import android.util.Log;

import app.core.PlayerError;
import app.playback.VideoPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * DRM customization implementation
 */
public abstract class BaseDrmInterceptor implements DrmInterceptor {
    private static final String LOG_TAG = BaseDrmInterceptor.class.toString();

    protected String licenseUrl;
    /**
     * Raw map expected to hold String keys and values, since applyHeaders iterates it that way.
     */
    protected Map headers;
    protected VideoPlayer listener;

    /**
     * MediaDrmCallbackAdapter sends this fixed name as the HTTP user agent of license requests.
     */
    public String getName() {
        return "NitroX";
    }

    public String getLicenseUrl() {
        return licenseUrl;
    }

    /**
     * Only the "widevineLicenseUrl" key is read. A null map or a missing key keeps the previous
     * URL.
     */
    public void setProperties(Map properties) {
        if (null == properties) {
            return;
        }

        if (properties.containsKey("widevineLicenseUrl")) {
            licenseUrl = (String) properties.get("widevineLicenseUrl");
            Log.d(LOG_TAG, "setProperties: licenseUrl: " + licenseUrl);
        }
    }

    public byte[] onDrmResponse(DrmResponse drmResponse) {

        // Stays 0 when the status text is not a number, so onHttpError then takes its default
        // branch and reports an unknown error.
        int statusCode = 0;

        try {
            statusCode = Integer.parseInt(drmResponse.getStatusCode());
        } catch (NumberFormatException ex) {
            Log.d(LOG_TAG, "onDrmResponse: failed to parse status code: " + drmResponse.getStatusCode());
        }

        if (200 == statusCode) {
            Log.d(LOG_TAG, "onDrmResponse: license downloaded");
            return drmResponse.getBody();

        } else {
            onHttpError(statusCode, drmResponse);
        }

        // A non-200 reply yields an empty license after the error has been reported.
        return new byte[0];
    }

    public DrmRequestProperties applyHeaders(DrmRequestProperties requestProperties) {
        if (headers != null) {
            Set<Map.Entry<String, String>> headersSet = headers.entrySet();
            for (Map.Entry<String, String> stringStringEntry : headersSet) {
                requestProperties.putHeader(stringStringEntry.getKey(), stringStringEntry.getValue());
            }
        }
        return requestProperties;
    }

    public DrmScheme getScheme() {
        return DrmScheme.WIDEVINE;
    }

    public void setHeaders(Map headers) {
        // Copies the given map, so later changes by the caller do not alter the request headers.
        this.headers = new HashMap<>(headers);
    }

    public void onDrmError(DrmErrorType drmErrorType) {
        Log.e(LOG_TAG, "onDrmResponseError: " + drmErrorType);

        if (null != listener) {
            // Fallback when drmErrorType matches neither case below.
            PlayerError error = PlayerError.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
            switch (drmErrorType) {
                case TIMEOUT:
                    error = PlayerError.ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_TIMEOUT;
                    break;
                case CONNECTION_REFUSED:
                    error = PlayerError.ERR_MAPPLAYER_DRM_LICENSE_ACQUISITION_CONNECTION_REFUSED;
                    break;
            }

            listener.handlePlaybackError(error);
        }
    }

    public void setListener(VideoPlayer listener) {
        this.listener = listener;
    }

    public VideoPlayer getListener() {
        return listener;
    }

    protected void onHttpError(int statusCode, DrmResponse drmResponse) {

        PlayerError error;
        // 401 and 403 give the same unauthorized error. Any other code, including 0 from an
        // unparseable status, becomes an unknown error.
        switch (statusCode) {
            case 403:
                error = PlayerError.ERR_MAPPLAYER_DRM_UNAUTHORIZED;
                Log.e(LOG_TAG, "onHttpError: HTTP 403 Forbidden");
                break;

            case 401:
                error = PlayerError.ERR_MAPPLAYER_DRM_UNAUTHORIZED;
                Log.e(LOG_TAG, "onHttpError: HTTP 401 Unauthorized");
                break;

            default:
                error = PlayerError.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
                Log.e(LOG_TAG, "onHttpError: HTTP " + statusCode);
        }

        if (null != listener) {
            listener.handlePlaybackError(error);
        }
    }
}
