/*
 * Declares device-level hooks that a platform module can implement, each reporting through a
 * callback rather than a return value. The defaults answer at once on the calling thread: not a
 * first boot, a null serial number, and an error for the Ethernet MAC address, while the nano CDN
 * setup does nothing.
 */
package com.bratator.modules.oemsysteminterface.api;

import android.content.Context;

public interface OEMSystemModuleInterface {

    interface CheckFirstBootCallback {
        void onResult(boolean isFirstBoot);
    }

    /**
     * Checks if app is running for the first time on the device
     */
    default void checkFirstBoot(Context context, CheckFirstBootCallback callback) {
        callback.onResult(false);
    }

    interface GetSerialNumberCallback {
        void onResult(String serialNumber);
    }

    default void initializeNanoCDN(Context context, String configuration) {}

    default void getSerialNumber(Context context, GetSerialNumberCallback callback) {
        callback.onResult(null);
    }


    interface ErrorCallback {
        void OnError(Throwable throwable);
    }

    interface GetEthernetMacAddressCallback {
        void onResult(String macAddress);
    }

    default void getEthernetMacAddress(Context context, GetEthernetMacAddressCallback onSuccess, ErrorCallback onError) {
        onError.OnError(new RuntimeException("Retrieving ethernet MAC address is not supported on this device"));
    }

}
