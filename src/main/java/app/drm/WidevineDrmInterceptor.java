/*
 * Handles license servers that reply with JSON. On status 200 the body is read as UTF-8 JSON and
 * its base64 "license" field is decoded into the license bytes. Other statuses go to onHttpError
 * as in the base class.
 */
package app.drm;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interceptor for license servers that answer with JSON holding a base64-encoded license.
 */
public class WidevineDrmInterceptor extends BaseDrmInterceptor {
    private static final String LOG_TAG = WidevineDrmInterceptor.class.toString();

    public byte[] onDrmResponse(DrmResponse drmResponse) {

        int statusCode = 0;

        try {
            statusCode = Integer.parseInt(drmResponse.getStatusCode());
        } catch (NumberFormatException ex) {
            Log.e(LOG_TAG, "onDrmResponse: failed to parse status code: " + drmResponse.getStatusCode());
        }

        if (200 == statusCode) {
            Log.d(LOG_TAG, "onDrmResponse: license downloaded");

            try {
                JSONObject object = new JSONObject(new String(drmResponse.getBody(), StandardCharsets.UTF_8));
                // Example: a body of {"license":"AAEC"} yields the three bytes 0, 1, 2.
                byte[] license = Base64.decode(object.getString("license"), Base64.DEFAULT);

                return license;
            } catch (JSONException ex) {
                // Invalid JSON or a missing "license" field yields an empty license, and the
                // listener is not called.
                Log.e(LOG_TAG, "Parsing json with license failed");
            }
        } else {
            onHttpError(statusCode, drmResponse);
        }

        return new byte[0];
    }
}
