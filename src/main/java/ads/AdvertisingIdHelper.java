/*
 * Wraps the Play services advertising-id lookup in a small value object. getAdvertisingInfo calls
 * the blocking client and turns the two Play services availability failures into CertException. It
 * then copies the id and the limit-ad-tracking flag into Info. An IOException from the client
 * passes through unchanged.
 */
package ads;

import android.content.Context;

import certs.CertException;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Reads the advertising id from Google Play services. Blocks: not for the main thread.
 */
public final class AdvertisingIdHelper {

    private AdvertisingIdHelper() {}

    public static Info getAdvertisingInfo(Context context) throws IOException, CertException {
        final AdvertisingIdClient.Info info;
        try {
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            // Both the not-available and the repairable case end the same way: callers see one
            // checked CertException, with the Play services exception kept as its cause.
            throw new CertException(e);
        }
        return new Info(info.getId(), info.isLimitAdTrackingEnabled());
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        /**
         * Package-private, so only getAdvertisingInfo builds Info values.
         */
        Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
