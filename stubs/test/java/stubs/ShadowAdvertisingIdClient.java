// Stand-in for Google Play services' advertising-id service, which this machine lacks (a Robolectric
// shadow of its client, AdvertisingIdClient). As Play services does, it keeps one advertising id for the
// device, made at random on first request, and the user's "limit ad tracking" choice (off unless set).
package stubs;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AdvertisingIdClient.class)
public class ShadowAdvertisingIdClient {

    @Implementation
    public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
        SharedPreferences settings = context.getSharedPreferences("adid_settings", Context.MODE_PRIVATE);
        synchronized (ShadowAdvertisingIdClient.class) {
            if (!settings.contains("adid_key")) {
                settings.edit().putString("adid_key", UUID.randomUUID().toString()).commit();
            }
        }
        return new AdvertisingIdClient.Info(settings.getString("adid_key", null),
                settings.getBoolean("enable_limit_ad_tracking", false));
    }
}
