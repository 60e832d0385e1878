package com.bratator.modules.oemsysteminterface.api;

/**
 * Platform codes of the DVB player: the MediaPlayer error extra that asks for a re-tune, the info
 * codes of the DRM conditions, and a readable message for a what/extra pair (null if none).
 */
public interface OEMPlayerErrorHandler {

    int getRetuningNeededExtraCode();

    int getErrorCode(OEMDrmErrorCode code);

    String getDecodedMessage(int what, int extra);
}
