package app.drm;

import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.UUID;

import k0.r_2;

import logging.ErrorLogger;
import media.dash.DataResponse;

import u0.A_2;
import u0.K_2;
import u0.M_2;
import u0.N_2;

/**
 * Media DRM callback that sends license requests configured by a {@link DrmInterceptor}.
 */
public class MediaDrmCallbackAdapter implements M_2 {

    private static final String LOG_TAG = MediaDrmCallbackAdapter.class.toString();

    private final DrmInterceptor interceptor;
    /**
     * Once set it is never cleared, so every later key request rethrows it without contacting the
     * server.
     */
    private N_2 lastError = null;

    public MediaDrmCallbackAdapter(final DrmInterceptor interceptor) {

        this.interceptor = interceptor;
    }

    @Override
    public byte[] b(final UUID uuid, final A_2.d_2 provisionRequest) throws N_2 {
        // Provisioning skips the interceptor headers. With no interceptor, an empty array is
        // returned.
        final M_2 mediaDrmCallback = buildRequest();
        if (mediaDrmCallback != null) {
            return mediaDrmCallback.b(uuid, provisionRequest);
        }

        return new byte[0];
    }

    @Override
    public byte[] a(final UUID uuid, final A_2.a_2 keyRequest) throws N_2 {
        if (lastError != null) {
            Log.e(LOG_TAG, "executeKeyRequest: rethrow last exception: " + lastError.getMessage());
            throw lastError;
        }

        byte[] response = new byte[0];
        Log.d(LOG_TAG, "executeKeyRequest");

        DataResponse data;
        try {
            K_2 mediaDrmCallback = buildRequest();
            // Null only when no interceptor is set, and the response then stays empty.
            if (mediaDrmCallback != null) {

                DrmRequestProperties requestProperties = new DrmRequestHeaders();
                interceptor.applyHeaders(requestProperties);
                List headerKeys = requestProperties.getKeys();
                Log.d(LOG_TAG, "executeKeyRequest: headers: " + headerKeys.size());

                for (Object keyObject : headerKeys) {
                    final String key = (String) keyObject;
                    final String value = requestProperties.getHeader(key);
                    Log.d(LOG_TAG, "executeKeyRequest: header: " + key);
                    mediaDrmCallback.c(key, value);
                }

                // Added after the interceptor headers on every key request.
                mediaDrmCallback.c("Connection", "close");

                response = mediaDrmCallback.a(uuid, keyRequest);
            }

            data = new DataResponse(response);

        } catch (N_2 e) {

            lastError = e;

            Log.d(LOG_TAG, "executeKeyRequest: Exception:");
            ErrorLogger.log(LOG_TAG, e);

            Throwable cause = e.getCause();
            // Timeouts and refused connections are reported to the interceptor and rethrown at
            // once, skipping onDrmResponse.
            if (cause instanceof SocketTimeoutException) {
                Log.d(LOG_TAG, "executeKeyRequest: timeout");
                interceptor.onDrmError(DrmErrorType.TIMEOUT);
                throw e;

            } else if (cause instanceof ConnectException) {
                Log.d(LOG_TAG, "executeKeyRequest: connection refused");
                interceptor.onDrmError(DrmErrorType.CONNECTION_REFUSED);
                throw e;
            }

            // Other failures still reach the interceptor's onDrmResponse before lastError is
            // rethrown below.
            data = new DataResponse(e);
        }

        if (interceptor != null) {
            response = interceptor.onDrmResponse(data);
        }

        if (lastError != null) {
            throw lastError;
        }

        Log.d(LOG_TAG, "executeKeyRequest: return license");

        return response;
    }

    /**
     * Builds a new request on each call; returns null when no interceptor is set.
     */
    private K_2 buildRequest() {
        if (interceptor == null) {
            return null;
        }

        Log.d(LOG_TAG, "getMediaDrmCallback, url: " + interceptor.getLicenseUrl());
        final r_2.b_2 factory = new r_2.b_2().h(interceptor.getName()).d(10000).f(10000);
        return new K_2(interceptor.getLicenseUrl(), factory);
    }
}
