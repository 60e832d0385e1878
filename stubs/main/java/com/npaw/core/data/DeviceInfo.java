// Stand-in for the NPAW analytics library: the device description sent with a session.
package com.npaw.core.data;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {
    private final JSONObject fields;

    private DeviceInfo(JSONObject fields) {
        this.fields = fields;
    }

    public String mapToJSONString() {
        return fields.toString();
    }

    public static class Builder {
        private final JSONObject fields = new JSONObject();

        private Builder put(String key, String value) {
            try {
                fields.putOpt(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
            return this;
        }

        public Builder setDeviceBrand(String brand) {
            return put("brand", brand);
        }

        public Builder setDeviceModel(String model) {
            return put("model", model);
        }

        /**
         * Without a given type the device says it: "TV" with a leanback feature, else "Mobile".
         */
        public Builder setDeviceType(String type, Context context) {
            if (type == null) {
                boolean tv = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
                type = tv ? "TV" : "Mobile";
            }
            return put("deviceType", type);
        }

        public Builder setDeviceCode(String code) {
            return put("deviceCode", code);
        }

        public Builder setDeviceOsName(String osName) {
            return put("osName", osName);
        }

        public Builder setDeviceOsVersion(String osVersion) {
            return put("osVersion", osVersion);
        }

        public DeviceInfo build() {
            return new DeviceInfo(fields);
        }
    }
}
