/*
 * License server reply, holding the status code as text and the raw body bytes.
 */
package app.drm;

public interface DrmResponse {
    String getStatusCode();

    byte[] getBody();
}
