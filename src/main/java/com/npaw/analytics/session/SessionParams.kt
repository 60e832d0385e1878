/*
 * Supplies session-level values through methods tagged with @Param keys and priorities, each
 * recomputed from AnalyticsOptions and the Context on every call.
 */
package com.npaw.analytics.session

import android.content.Context

import com.npaw.core.data.DeviceInfo
import com.npaw.core.options.AnalyticsOptions
import com.npaw.core.util.Utils
import com.npaw.shared.core.params.Param

import java.util.Locale

class SessionParams internal constructor(

    private val analyticsOptions: AnalyticsOptions,
    private val context: Context
) {

    @Param(priority = 9, key = "deviceInfo")
    fun getDeviceInfoString(): String {

        // Device fields come from the options, with the Context also passed for the device type,
        // and the result is serialized to a JSON string.
        return DeviceInfo.Builder()
            .setDeviceBrand(analyticsOptions.deviceBrand)
            .setDeviceModel(analyticsOptions.deviceModel)
            .setDeviceType(analyticsOptions.deviceType, context)
            .setDeviceCode(analyticsOptions.deviceCode)
            .setDeviceOsName(analyticsOptions.deviceOsName)
            .setDeviceOsVersion(analyticsOptions.deviceOsVersion)
            .build()
            .mapToJSONString()
    }

    @Param(priority = 9, key = "language")
    fun getLanguage(): String {

        // Converts Java's underscore form to hyphens, so a default locale of en_US gives en-US.
        return Locale.getDefault().toString().replace('_', '-')
    }

    @Param(priority = 10, key = "navContext")
    fun getNavContext(): String? {

        return Utils.getApplicationName(context)
    }
}
