/*
 * Bridges Media3's DRM callback to a DrmInterceptor. Each request builds a new HTTP callback aimed
 * at the interceptor's license URL, with its name as user agent. Key requests also carry the
 * interceptor's headers, and their reply or failure goes through interceptor.onDrmResponse before
 * the license bytes are returned. The first failed key request is remembered and rethrown by every
 * later key request without contacting the server.
 */
package app.drm;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import androidx.media3.datasource.DefaultHttpDataSource;

import logging.ErrorLogger;
import media.dash.DataResponse;

import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.HttpMediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;

/**
 * Media DRM callback that sends license requests configured by a {@link DrmInterceptor}.
 */
public class MediaDrmCallbackAdapter implements MediaDrmCallback {

    private static final String LOG_TAG = MediaDrmCallbackAdapter.class.toString();

    private final DrmInterceptor interceptor;
    /**
     * Set on the first failed key request and never cleared, so it lasts for the life of this
     * adapter.
     */
    private MediaDrmCallbackException lastError = null;

    public MediaDrmCallbackAdapter(final DrmInterceptor interceptor) {

        this.interceptor = interceptor;
    }

    @Override
    public byte[] executeProvisionRequest(final UUID uuid, final ExoMediaDrm.ProvisionRequest provisionRequest) throws MediaDrmCallbackException {
        // Provisioning uses the license URL but none of the interceptor's headers, and lastError
        // does not affect it.
        final MediaDrmCallback mediaDrmCallback = buildRequest();
        if (mediaDrmCallback != null) {
            return mediaDrmCallback.executeProvisionRequest(uuid, provisionRequest);
        }

        // Reached only when there is no interceptor.
        return new byte[0];
    }

    @Override
    public byte[] executeKeyRequest(final UUID uuid, final ExoMediaDrm.KeyRequest keyRequest) throws MediaDrmCallbackException {
        if (lastError != null) {
            Log.e(LOG_TAG, "executeKeyRequest: rethrow last exception: " + lastError.getMessage());
            throw lastError;
        }

        byte[] response = new byte[0];
        Log.d(LOG_TAG, "executeKeyRequest");

        DataResponse data;
        try {
            HttpMediaDrmCallback mediaDrmCallback = buildRequest();
            if (mediaDrmCallback != null) {

                // The interceptor fills a DrmRequestHeaders, then each header is copied onto the
                // Media3 callback.
                DrmRequestProperties requestProperties = new DrmRequestHeaders();
                interceptor.applyHeaders(requestProperties);
                List headerKeys = requestProperties.getKeys();
                Log.d(LOG_TAG, "executeKeyRequest: headers: " + headerKeys.size());

                for (Object keyObject : headerKeys) {
                    final String key = (String) keyObject;
                    final String value = requestProperties.getHeader(key);
                    Log.d(LOG_TAG, "executeKeyRequest: header: " + key);
                    mediaDrmCallback.setKeyRequestProperty(key, value);
                }

                // Set after the interceptor's headers.
                mediaDrmCallback.setKeyRequestProperty("Connection", "close");

                response = mediaDrmCallback.executeKeyRequest(uuid, keyRequest);
            }

            data = new DataResponse(response);

        } catch (MediaDrmCallbackException e) {

            lastError = e;

            Log.d(LOG_TAG, "executeKeyRequest: Exception:");
            ErrorLogger.log(LOG_TAG, e);

            // The HttpDataSourceException that Media3 puts under e wraps the network failure.
            Throwable cause = e.getCause().getCause();
            // Timeouts and refused connections are reported through onDrmError and rethrown before
            // onDrmResponse, so they are not also reported as HTTP errors.
            if (cause instanceof SocketTimeoutException) {
                Log.d(LOG_TAG, "executeKeyRequest: timeout");
                interceptor.onDrmError(DrmErrorType.TIMEOUT);
                throw e;

            } else if (cause instanceof ConnectException) {
                Log.d(LOG_TAG, "executeKeyRequest: connection refused");
                interceptor.onDrmError(DrmErrorType.CONNECTION_REFUSED);
                throw e;
            }

            // Any other failure is wrapped and passed to onDrmResponse so the interceptor can
            // report it. The stored lastError is still thrown below.
            data = new DataResponse(e);
        }

        if (interceptor != null) {
            // On success the interceptor may transform the body, as WidevineDrmInterceptor does by
            // decoding a JSON-wrapped license.
            response = interceptor.onDrmResponse(data);
        }

        if (lastError != null) {
            throw lastError;
        }

        Log.d(LOG_TAG, "executeKeyRequest: return license");

        return response;
    }

    private HttpMediaDrmCallback buildRequest() {
        if (interceptor == null) {
            return null;
        }

        Log.d(LOG_TAG, "getMediaDrmCallback, url: " + interceptor.getLicenseUrl());
        // Connect and read timeouts are both 10 seconds. executeKeyRequest checks for the
        // SocketTimeoutException that a timeout raises.
        final DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory().setUserAgent(interceptor.getName()).setConnectTimeoutMs(10000).setReadTimeoutMs(10000);
        return new HttpMediaDrmCallback(interceptor.getLicenseUrl(), factory);
    }
}
