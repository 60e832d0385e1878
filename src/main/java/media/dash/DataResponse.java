/*
 * Result of a request handed over as a DrmResponse: either a response body, or the exception that
 * replaced it, from which getStatusCode derives an HTTP-style code.
 */
package media.dash;

import app.drm.DrmResponse;

import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

public class DataResponse implements DrmResponse {
    private byte[] body;
    private Exception exception = null;
    private InvalidResponseCodeException responseCodeException;

    /**
     * The body is empty on failure. Only a direct cause of type InvalidResponseCodeException is
     * kept; one nested deeper in the cause chain is not found.
     */
    public DataResponse(Exception exception) {
        this.body = new byte[0];
        this.exception = exception;
        if (exception.getCause() instanceof InvalidResponseCodeException) {
            this.responseCodeException = (InvalidResponseCodeException)exception.getCause();
        }
    }

    public DataResponse(byte[] body) {
        this.body = body;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Returns "200" when there is no exception and "0" for other failures. When the failure's cause is an
     * InvalidResponseCodeException, its response code is returned instead.
     */
    public String getStatusCode() {
        int statusCode;
        if (this.exception == null) {
            statusCode = 200;
        } else {
            statusCode = 0;
        }

        InvalidResponseCodeException responseException = this.responseCodeException;
        if (responseException != null) {
            statusCode = responseException.responseCode;
        }

        return String.valueOf(statusCode);
    }
}
