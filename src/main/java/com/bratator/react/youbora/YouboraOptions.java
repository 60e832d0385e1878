/*
 * Converts the JS options map into a plain holder. appName, appVersion and enabled are required:
 * if any one is missing, fromReadableMap returns null rather than a partly filled object. username
 * is optional and stays null when absent.
 */
package com.bratator.react.youbora;

import com.facebook.react.bridge.ReadableMap;

import utils.ReadableMapUtils;

public class YouboraOptions {
    public String appName;
    public String appVersion;
    public boolean enabled;
    public String username;

    public static YouboraOptions fromReadableMap(final ReadableMap youboraOptions) {
        final YouboraOptions options = new YouboraOptions();

        if (ReadableMapUtils.hasKey(youboraOptions, "appName")) {
            options.appName = youboraOptions.getString("appName");
        } else {
            // Each required check returns as soon as it fails, so later keys are not read.
            return null;
        }

        if (ReadableMapUtils.hasKey(youboraOptions, "appVersion")) {
            options.appVersion = youboraOptions.getString("appVersion");
        } else {
            return null;
        }

        if (ReadableMapUtils.hasKey(youboraOptions, "enabled")) {
            options.enabled = youboraOptions.getBoolean("enabled");
        } else {
            return null;
        }

        if (ReadableMapUtils.hasKey(youboraOptions, "username")) {
            options.username = youboraOptions.getString("username");
        }

        return options;
    }

}
