/*
 * Network failures of a license request that onDrmError turns into player errors.
 */
package app.drm;

public enum DrmErrorType {
    CONNECTION_REFUSED,
    TIMEOUT
}
