package com.bratator.systemModule;

import android.net.Uri;

/**
 * The Android TV notifications provider (a system app) and the columns NativeSystemModule reads.
 */
public final class NotificationsContract {

    public static final Uri CONTENT_URI =
            Uri.parse("content://com.android.tv.notifications.NotificationContentProvider/notifications");

    public static final String[] PROJECTION = {
            "sbn_key", "title", "text", "small_icon", "dismissible", "ongoing", "has_content_intent"
    };

    private NotificationsContract() {}
}
