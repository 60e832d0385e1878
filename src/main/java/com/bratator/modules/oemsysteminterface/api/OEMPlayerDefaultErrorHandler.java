package com.bratator.modules.oemsysteminterface.api;

/**
 * Handler of platforms without vendor codes: its codes match no real MediaPlayer what/extra value,
 * so no re-tune or DRM condition is ever recognised, and no message is decoded.
 */
public class OEMPlayerDefaultErrorHandler implements OEMPlayerErrorHandler {

    @Override
    public int getRetuningNeededExtraCode() {
        return Integer.MAX_VALUE;
    }

    @Override
    public int getErrorCode(OEMDrmErrorCode code) {
        return Integer.MAX_VALUE - 1 - code.ordinal();
    }

    @Override
    public String getDecodedMessage(int what, int extra) {
        return null;
    }
}
