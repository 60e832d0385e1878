/*
 * Wraps one ApplicationExitInfo so it can be turned into a React Native map. from() is the only
 * way to create one, and it returns null for a null record, so callers check the result before
 * calling toReadableMap().
 */
package com.bratator.systemModule;

import android.app.ApplicationExitInfo;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

/**
 * Maps an exit record of the app's process to what JS receives.
 */
@RequiresApi(30)
final class ExitInfoMapper {

    private final ApplicationExitInfo info;

    private ExitInfoMapper(ApplicationExitInfo info) {
        this.info = info;
    }

    static ExitInfoMapper from(ApplicationExitInfo info) {
        return info == null ? null : new ExitInfoMapper(info);
    }

    ReadableMap toReadableMap() {
        final WritableMap map = Arguments.createMap();
        map.putInt("reason", info.getReason());
        map.putInt("status", info.getStatus());
        map.putInt("importance", info.getImportance());
        map.putInt("pid", info.getPid());
        map.putString("processName", info.getProcessName());
        map.putString("description", info.getDescription());
        // The timestamp, pss and rss are longs that the map stores as doubles, which hold them
        // exactly up to 2^53, far above epoch milliseconds.
        map.putDouble("timestamp", info.getTimestamp());
        map.putDouble("pss", info.getPss());
        map.putDouble("rss", info.getRss());
        return map;
    }
}
