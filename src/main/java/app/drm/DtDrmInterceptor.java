/*
 * Adds a base64 "dt-custom-data" header to every license request, built from four string
 * properties of the current video source. A listener must be set before applyHeaders is called,
 * because it reads the source through getListener().
 */
package app.drm;

import app.playback.PropertyBag;
import app.playback.VideoSource;

import android.util.Base64;
import android.util.Log;

import java.util.HashMap;

/**
 * Adds the dt-custom-data header built from the content properties of the current source.
 */
public class DtDrmInterceptor extends BaseDrmInterceptor {

    public DtDrmInterceptor() {

        // Starts with an empty map so applyHeaders can add its header even when setHeaders is
        // never called.
        headers = new HashMap();
    }

    @Override
    public DrmRequestProperties applyHeaders(DrmRequestProperties requestProperties) {
        // Rebuilt and overwritten on each request, so it follows whatever source the listener
        // holds at that moment.
        headers.put("dt-custom-data", encodeCustomData(getListener().getVideoSource()));
        return super.applyHeaders(requestProperties);
    }

    String encodeCustomData(VideoSource source) {
        String dtCustomDataHeaderData = buildCustomDataValue(source);

        return Base64.encodeToString(dtCustomDataHeaderData.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Checks tokenId, keyId, operatorId and countryId in that order and returns an empty string at
     * the first one missing. Example: t1, k2, o3, c4 give
     * "tokenID=t1|keyid=k2|operatorID=o3|countryID=c4".
     */
    private String buildCustomDataValue(VideoSource source) {
        final String LOG_TAG = "HboDrmInterceptor";

        PropertyBag properties = source.getProperties();

        String tokenId = properties.getString("tokenId");
        if (null == tokenId) {
            Log.e(LOG_TAG, "buildDtCustomDataHeaderData: missing content property tokenId");
            return "";
        }

        String keyId = properties.getString("keyId");
        if (null == keyId) {
            Log.e(LOG_TAG, "buildDtCustomDataHeaderData: missing content property keyId");
            return "";
        }

        String operatorId = properties.getString("operatorId");
        if (null == operatorId) {
            Log.e(LOG_TAG, "buildDtCustomDataHeaderData: missing content property operatorId");
            return "";
        }

        String countryId = properties.getString("countryId");
        if (null == countryId) {
            Log.e(LOG_TAG, "buildDtCustomDataHeaderData: missing content property countryId");
            return "";
        }

        return "tokenID=" + tokenId + "|keyid=" + keyId + "|operatorID=" + operatorId + "|countryID=" + countryId;
    }
}
