// Stand-in for the NPAW analytics library: Android helpers.
package com.npaw.core.util;

import android.content.Context;

public final class Utils {
    private Utils() {}

    /** The application's label, or null when it has none. */
    public static String getApplicationName(Context context) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        return label == null || label.length() == 0 ? null : label.toString();
    }
}
