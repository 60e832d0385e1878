package com.bratator.modules.oemsysteminterface.api;

import android.content.Context;

public interface OEMPlayerModuleInterface {

    /**
     * Creates an error handler according to platform capabilities
     */
    default OEMPlayerErrorHandler createErrorHandler() {
        // Implementers that don't override this get a new default handler on each call, never
        // null.
        return new OEMPlayerDefaultErrorHandler();
    }

    /**
     * Creates subtitle handler according to platform capabilities
     *
     * @return null if not implemented
     */

    default OEMPlayerSubtitleHandler createSubtitleHandler(Context context) {
        return null;
    }

}
