/*
 * Builds and posts the single ongoing playback notification, id 1001, on a low-importance channel
 * that is created when missing. createNotification fills title, subtitle and artwork from the
 * session player's metadata, then sets the media style, adding explicit transport buttons only
 * below Android 13. Artwork that is still loading finishes later through a BitmapLoadCallback that
 * reposts the notification on the main thread. artworkCallback holds the one pending load, and
 * each new build and cancelNotification cancel it.
 */
package com.bratator.nxpal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.bratator.MainActivity;

import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;

import androidx.media3.common.util.Util;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import androidx.media3.session.MediaStyleNotificationHelper.MediaStyle;
import androidx.media3.session.R;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

class PlayerNotificationManager {

    private static final String CHANNEL_ID = "nitrox_player_channel";
    private static final int NOTIFICATION_ID = 1001;

    /**
     * Updates and artwork completions run through this main-looper handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final NotificationManagerCompat systemNotificationManager;
    private final NotificationActionFactory actionFactory;
    private BitmapLoadCallback artworkCallback;

    public PlayerNotificationManager(Context context) {
        this.context = context;
        actionFactory = new NotificationActionFactory(context);
        systemNotificationManager = NotificationManagerCompat.from(context);
    }

    /**
     * Runs on every build; the channel is created only when it is absent.
     */
    private void ensureNotificationChannel() {
        NotificationChannelCompat channel = systemNotificationManager.getNotificationChannelCompat(CHANNEL_ID);
        if (channel != null) {
            return;
        }
        Log.d("PlayerNotificationManager", "ensureNotificationChannelCreated: creating channel");
        channel = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(context.getString(R.string.default_notification_channel_name))
                .build();
        systemNotificationManager.createNotificationChannel(channel);
    }

    /**
     * Adds up to three buttons in the order skip back, play or pause, skip forward, each only when
     * the player offers its command, and shows every added button in the compact view. Example: if
     * seek back is unavailable, two buttons are added, count is 2 and the compact indices are {0,
     * 1}.
     */
    private void addMediaActions(NotificationCompat.Builder builder, Player player, MediaStyle style) {
        builder.clearActions();
        int count = 0;
        Player.Commands commands = player.getAvailableCommands();
        if (commands.contains(Player.COMMAND_SEEK_BACK)) {
            builder.addAction(actionFactory.createSkipBackwardAction());
            count++;
        }
        if (commands.contains(Player.COMMAND_PLAY_PAUSE)) {
            // Util.shouldShowPlayButton reads the player state, so the button offers the action
            // that would change it.
            if (Util.shouldShowPlayButton(player)) {
                builder.addAction(actionFactory.createPlayAction());
            } else {
                builder.addAction(actionFactory.createPauseAction());
            }
            count++;
        }
        if (commands.contains(Player.COMMAND_SEEK_FORWARD)) {
            builder.addAction(actionFactory.createSkipForwardAction());
            count++;
        }
        int[] actionIndices = new int[count];
        for (int i = 0; i < count; i++) {
            actionIndices[i] = i;
        }
        style.setShowActionsInCompactView(actionIndices);
    }

    private void applyMediaStyle(NotificationCompat.Builder builder, MediaSession session) {
        MediaStyle style = new MediaStyle(session);
        // From Android 13 the system draws media controls from the session itself, so explicit
        // actions are added only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            addMediaActions(builder, session.getPlayer(), style);
        }
        builder.setStyle(style);
    }

    /**
     * Tapping the notification body launches MainActivity with ACTION_MAIN.
     */
    private PendingIntent createContentIntent() {
        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.setAction(Intent.ACTION_MAIN);
        return PendingIntent.getActivity(
                context.getApplicationContext(),
                0,
                openAppIntent,
                PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Any earlier pending load is cancelled, also for an item without artwork, so only the newest
     * request can post artwork. A finished load sets the icon at once, while a failure is logged
     * and the notification goes out without the icon.
     */
    private void loadArtwork(NotificationCompat.Builder builder, MediaSession session) {
        MediaMetadata metadata = session.getPlayer().getMediaMetadata();
        ListenableFuture<Bitmap> bitmap = session.getBitmapLoader().loadBitmapFromMetadata(metadata);

        if (artworkCallback != null) {
            artworkCallback.cancel();
            artworkCallback = null;
        }

        // No future means there is no load to wait for, so the notification keeps no large icon.
        if (bitmap == null) {
            return;
        }

        // The pending load keeps this builder. The notification built now goes out without the
        // icon, and the callback later builds again from the same builder with the icon and posts
        // it.
        if (!bitmap.isDone()) {
            //assume that the metadata was already applied to the builder, so we just add the bitmap when we get it
            artworkCallback = new BitmapLoadCallback(NOTIFICATION_ID, builder, this::postNotification);
            // Completion is delivered through mainHandler, so the callback runs on the main
            // thread.
            Futures.addCallback(bitmap, artworkCallback, mainHandler::post);
            return;
        }

        try {
            builder.setLargeIcon(Futures.getDone(bitmap));
        } catch (CancellationException | ExecutionException e) {
            Log.w("PlayerNotificationManager", "updateArtwork: error loading bitmap", e);
        }
    }

    private void applyMetadata(NotificationCompat.Builder builder, MediaSession session) {
        MediaMetadata metadata = session.getPlayer().getMediaMetadata();

        // Either value can be null, in which case that line is left unset.
        builder.setContentTitle(metadata.title);
        builder.setContentText(metadata.subtitle);

        loadArtwork(builder, session);
    }

    /**
     * Called by BitmapLoadCallback to post the notification that now has its artwork.
     */
    private void postNotification(MediaNotification notification) {
        systemNotificationManager.notify(notification.notificationId, notification.notification);
    }

    private void doUpdateNotification(MediaSession session) {
        Log.d("PlayerNotificationManager", "updateNotification");
        MediaNotification notification = createNotification(session);
        systemNotificationManager.notify(notification.notificationId, notification.notification);
    }

    /**
     * Util.postOrRun runs at once when already on the main thread and queues on mainHandler
     * otherwise.
     */
    public void updateNotification(MediaSession session) {
        Util.postOrRun(mainHandler, () -> doUpdateNotification(session));
    }

    public void cancelNotification() {
        Log.d("PlayerNotificationManager", "cancelNotification");
        // A pending artwork load would post the notification again.
        if (artworkCallback != null) {
            artworkCallback.cancel();
            artworkCallback = null;
        }
        systemNotificationManager.cancel(NOTIFICATION_ID);
    }

    public MediaNotification createNotification(MediaSession session) {
        Log.d("PlayerNotificationManager", "createNotification");
        ensureNotificationChannel();

        // setOngoing keeps the notification from being swiped away.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setGroup("nitrox_player_group")
                .setSmallIcon(R.drawable.media3_notification_small_icon)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(createContentIntent())
                .setOngoing(true);
        // Metadata and artwork are applied before the style, but a deferred artwork callback
        // builds from this same builder later, so its repost also carries the style and actions.
        applyMetadata(builder, session);
        applyMediaStyle(builder, session);
        return new MediaNotification(NOTIFICATION_ID, builder.build());
    }
}
