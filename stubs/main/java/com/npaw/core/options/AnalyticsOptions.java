// Stand-in for the NPAW analytics library: the options of an analytics session. Device fields
// default to this device's build values.
package com.npaw.core.options;

import android.os.Build;

import com.npaw.shared.core.params.Param;

public class AnalyticsOptions {
    private boolean enabled = true;
    private String appName;
    private String appReleaseVersion;
    private String username;
    private String deviceBrand = Build.BRAND;
    private String deviceModel = Build.MODEL;
    private String deviceType;
    private String deviceCode;
    private String deviceOsName = "Android";
    private String deviceOsVersion = Build.VERSION.RELEASE;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Param(priority = 10, key = "appName")
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    @Param(priority = 10, key = "appReleaseVersion")
    public String getAppReleaseVersion() {
        return appReleaseVersion;
    }

    public void setAppReleaseVersion(String appReleaseVersion) {
        this.appReleaseVersion = appReleaseVersion;
    }

    @Param(priority = 10, key = "username")
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    /** Null lets the device type be found from the device. */
    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public String getDeviceOsName() {
        return deviceOsName;
    }

    public String getDeviceOsVersion() {
        return deviceOsVersion;
    }
}
