package com.bratator.modules.oemsysteminterface.api;

/**
 * DRM conditions that a platform player reports through MediaPlayer info codes.
 */
public enum OEMDrmErrorCode {
    DRM_CAS_INTERNAL_ERROR,
    UNSUPPORTED_DRM,
    DRM_KEY_ERROR,
    DRM_KEY_SET
}
