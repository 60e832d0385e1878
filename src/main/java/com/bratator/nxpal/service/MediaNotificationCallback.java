package com.bratator.nxpal.service;

import android.os.Bundle;
import android.util.Log;

import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

/**
 * Returning false reports every custom command as not handled.
 */
class MediaNotificationCallback implements MediaNotification.Provider {

    private final PlayerNotificationManager notificationManager;

    MediaNotificationCallback(PlayerNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    @Override
    public boolean handleCustomCommand(MediaSession session, String action, Bundle extras) {
        Log.d("MediaNotificationProviderAdapter", "handleCustomCommand");
        return false;
    }
}
