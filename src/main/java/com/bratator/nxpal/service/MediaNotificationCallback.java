/*
 * Adapts PlayerNotificationManager to media3's notification provider interface, so the session
 * service shows the notification that manager builds. Custom commands are not handled:
 * handleCustomCommand logs and returns false, which tells the session the command went unhandled.
 */
package com.bratator.nxpal.service;

import android.os.Bundle;
import android.util.Log;

import com.google.common.collect.ImmutableList;

import androidx.media3.session.CommandButton;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

class MediaNotificationCallback implements MediaNotification.Provider {

    private final PlayerNotificationManager notificationManager;

    MediaNotificationCallback(PlayerNotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * The session's notification is the one PlayerNotificationManager builds; the session's own
     * buttons and factory are not used.
     */
    @Override
    public MediaNotification createNotification(MediaSession session, ImmutableList<CommandButton> customLayout,
            MediaNotification.ActionFactory actionFactory, MediaNotification.Provider.Callback onNotificationChangedCallback) {
        return notificationManager.createNotification(session);
    }

    @Override
    public boolean handleCustomCommand(MediaSession session, String action, Bundle extras) {
        Log.d("MediaNotificationProviderAdapter", "handleCustomCommand");
        return false;
    }
}
