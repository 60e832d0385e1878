/*
 * Helpers that write app event fields into a string map of request params. Each one fills the
 * passed map, or a fresh one by default, and returns that same map, so calls can be chained by
 * feeding one result into the next. An empty map or a null name leaves params untouched.
 */
package com.npaw.analytics.app

import com.npaw.core.util.StringUtil

internal class AppUtils {

    companion object {

        @JvmStatic
        fun populateDimensionsParams(
            dimensions: Map<String, String>,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {

            if (dimensions.isNotEmpty()) {
                // The whole map is flattened into one string value by StringUtil.toString.
                params["dimensions"] = StringUtil.toString(dimensions)
            }
            return params
        }

        @JvmStatic
        fun populateEventNameParams(
            name: String?,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {

            if (name != null) {
                params["name"] = name
            }
            return params
        }

        @JvmStatic
        fun populateMetricsParams(
            metrics: Map<String, Double>,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {

            if (metrics.isNotEmpty()) {
                params["values"] = StringUtil.toString(metrics)
            }
            return params
        }

        @JvmStatic
        fun populateScreenNameParams(
            screenName: String?,
            params: MutableMap<String, String> = mutableMapOf()
        ): MutableMap<String, String> {
            if (screenName != null) {
                // The same screen name is stored under both the page and route keys.
                params["page"] = screenName
                params["route"] = screenName
            }
            return params
        }
    }
}
