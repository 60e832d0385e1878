/*
 * Media session service that owns the playback session and its notification. onCreate sets up the
 * notification manager as the session's notification provider. startForegroundPlayback must then
 * be called with the player: it wraps the player in a MediaSession, registers the receiver for the
 * notification buttons, goes foreground with the first notification and starts
 * ReactNativeKeepAliveService. Player events, applyPlaybackExtras and media3's
 * onUpdateNotification each rebuild the notification, and onDestroy stops the keep-alive service,
 * removes the notification and releases the receiver, player and session.
 */
package com.bratator.nxpal.service;

import app.playback.PropertyBag;

import player.MetadataInfo;
import player.TrickPlayLimits;

import engine.PlaybackEngine;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.bratator.react.ReactNativeKeepAliveService;

import androidx.media3.common.Player;

import androidx.media3.common.util.Util;

import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

/**
 * PlayerService is a MediaSessionService that provides playback controls and displays playback notification.
 **/
public class PlayerService extends MediaSessionService {

    /**
     * Returned from onBind so that in-process callers can reach this service instance directly;
     * media controllers get the session binder.
     */
    private final IBinder localBinder = new LocalBinder();
    private PlayerNotificationManager notificationManager;
    private MediaSession mediaSession;
    private NotificationMediaControlReceiver mediaControlReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("PlayerService", "onBind: intent: " + intent);
        IBinder sessionBinder = super.onBind(intent);
        // When super.onBind gives no binder, the caller receives localBinder instead.
        return sessionBinder != null ? sessionBinder : localBinder;
    }

    @Override
    public void onCreate() {
        Log.d("PlayerService", "onCreate");
        super.onCreate();
        notificationManager = new PlayerNotificationManager(this);
        // Set in onCreate so media3 asks MediaNotificationCallback for every notification instead
        // of using its default provider.
        setMediaNotificationProvider(new MediaNotificationCallback(notificationManager));
    }

    /**
     * The receiver and the session exist only after startForegroundPlayback; before it there is
     * nothing of them to release. The player is released before the session that wraps it.
     */
    @Override
    public void onDestroy() {
        Log.d("PlayerService", "onDestroy");
        // Pairs with the startService call in startForegroundPlayback.
        stopService(new Intent(this, ReactNativeKeepAliveService.class));

        notificationManager.cancelNotification();
        if (mediaSession != null) {
            unregisterReceiver(mediaControlReceiver);
            mediaSession.getPlayer().release();
            mediaSession.release();
            mediaSession = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Relies on mediaSession having been created by startForegroundPlayback.
        Player player = mediaSession.getPlayer();
        if (!player.getPlayWhenReady() || player.getMediaItemCount() == 0 || player.getPlaybackState() == Player.STATE_ENDED) {
            // Stop the service if not playing, continue playing in the background otherwise.
            Log.d("PlayerService", "onTaskRemoved: stopping");
            stopSelf();
        }
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) {
        // Null until startForegroundPlayback has run, and media3 treats a null session as
        // rejecting the controller.
        return mediaSession;
    }

    @Override
    public void onUpdateNotification(MediaSession session, boolean startInForegroundRequired) {
        Log.d("PlayerService", "onUpdateNotification");

        // The manager posts the rebuild to the main thread.
        notificationManager.updateNotification(session);
    }

    /**
     * The session player must be a PlaybackEngine. Missing or wrongly typed extras are skipped by
     * the instanceof checks, and the notification is refreshed either way.
     */
    public void applyPlaybackExtras(PropertyBag extras) {
        PlaybackEngine player = (PlaybackEngine) mediaSession.getPlayer();

        Object metadata = extras.getObject("metadata");
        if (metadata instanceof MetadataInfo) {
            player.setMetadata((MetadataInfo) metadata);
        }
        Object limits = extras.getObject("trickPlayLimitations");
        if (limits instanceof TrickPlayLimits) {
            player.setTrickPlayLimits((TrickPlayLimits) limits);
        }
        updateNotification();
    }

    public void startForegroundPlayback(PlaybackEngine player) {
        Log.d("PlayerService", "start");

        // Attached before the session is built, so every later event in the filtered set refreshes
        // the notification.
        player.addListener(new PlayerEventListener());
        // The timestamp suffix gives each started session a distinct id.
        mediaSession = new MediaSession.Builder(this, player).
                setId("NitroxMediaSession_" + System.currentTimeMillis()).
                build();

        IntentFilter filter = new IntentFilter("notification_media_control");
        mediaControlReceiver = new NotificationMediaControlReceiver(player);
        // Registered as not exported, so only broadcasts from this app reach the receiver.
        Util.registerReceiverNotExported(this, mediaControlReceiver, filter);

        MediaNotification notification = notificationManager.createNotification(mediaSession);
        // Comes after the session exists, because building the notification reads the session's
        // player and metadata.
        startForeground(notification.notificationId, notification.notification);

        startService(new Intent(this, ReactNativeKeepAliveService.class));
    }

    private void updateNotification() {
        notificationManager.updateNotification(mediaSession);
    }

    /**
     * PlayerEventListener listens for player events and updates the notification accordingly.
     **/
    private class PlayerEventListener implements Player.Listener {

        @Override
        public void onEvents(Player player, Player.Events events) {
            // Only playback state, play-when-ready, metadata and timeline changes trigger a
            // repost; position updates and other events do not.
            if (events.containsAny(Player.EVENT_PLAYBACK_STATE_CHANGED,
                    Player.EVENT_PLAY_WHEN_READY_CHANGED,
                    Player.EVENT_MEDIA_METADATA_CHANGED,
                    Player.EVENT_TIMELINE_CHANGED)) {
                updateNotification();
            }
        }

    }

    /**
     * Gives a bound client this service instance so it can call startForegroundPlayback and
     * applyPlaybackExtras.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

}
