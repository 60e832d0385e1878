// Stand-in for the device's Widevine CDM behind android.media.MediaDrm (a Robolectric shadow), enough for
// streamed and offline licences: sessions (opened natively, so MediaDrm keeps each one's playback
// component); the properties the CDM reports; key requests made of the init data; licence responses
// that give the licence's duration in seconds (as text); offline key sets kept by id, restored into a
// session and queried for the time they have left.
package stubs;

import android.media.MediaDrm;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(MediaDrm.class)
public class ShadowMediaDrm {
    /** What a software (L3) Widevine CDM reports of itself. */
    private static final Map<String, String> PROPERTIES = Map.of(MediaDrm.PROPERTY_VENDOR, "Google",
            MediaDrm.PROPERTY_VERSION, "16.0.0", MediaDrm.PROPERTY_DESCRIPTION, "Widevine CDM",
            MediaDrm.PROPERTY_ALGORITHMS, "AES/CBC/NoPadding,HmacSHA256", "securityLevel", "L3");

    /** When the keys expire (epoch ms), by session id and by offline key set id. */
    private static final Map<String, Long> expiries = new HashMap<>();

    private static synchronized byte[] newId(Long expiry) {
        String id = "id" + expiries.size();
        expiries.put(id, expiry);
        return id.getBytes();
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        return newId(null);
    }

    @Implementation
    protected String getPropertyString(String name) {
        return PROPERTIES.get(name);
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init, String mimeType, int keyType,
            HashMap<String, String> parameters) {
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] session, byte[] response) {
        long expiry = System.currentTimeMillis() + 1000 * Long.parseLong(new String(response));
        synchronized (ShadowMediaDrm.class) {
            expiries.put(new String(session), expiry);
        }
        return newId(expiry);
    }

    @Implementation
    protected void restoreKeys(byte[] session, byte[] keySetId) {
        synchronized (ShadowMediaDrm.class) {
            expiries.put(new String(session), expiries.get(new String(keySetId)));
        }
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] session) {
        String left;
        synchronized (ShadowMediaDrm.class) {
            left = Long.toString((expiries.get(new String(session)) - System.currentTimeMillis()) / 1000);
        }
        HashMap<String, String> status = new HashMap<>();
        status.put("LicenseDurationRemaining", left);
        status.put("PlaybackDurationRemaining", left);
        return status;
    }
}
