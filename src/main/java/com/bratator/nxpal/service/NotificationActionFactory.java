/*
 * Builds the play, pause, skip back and skip forward notification actions, each with media3's
 * stock icon and description string and a broadcast PendingIntent. Every intent carries the action
 * notification_media_control and a nativeAction extra, the pair that
 * NotificationMediaControlReceiver checks before it acts.
 */
package com.bratator.nxpal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.media3.session.R;

import androidx.core.app.NotificationCompat;

class NotificationActionFactory {

    private final Context context;

    public NotificationActionFactory(Context context) {
        this.context = context;
    }

    /**
     * Each action needs its own request code, 0 to 3. Android treats PendingIntents whose intents
     * differ only in extras as the same one, so a shared code would let one action's nativeAction
     * replace another's. FLAG_IMMUTABLE keeps the extras as set here.
     */
    private PendingIntent createPendingIntent(int requestCode, String nativeAction) {
        Intent intent = new Intent("notification_media_control");
        intent.putExtra("nativeAction", nativeAction);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE
        );
    }

    public NotificationCompat.Action createPauseAction() {
        CharSequence label = context.getString(R.string.media3_controls_pause_description);
        PendingIntent action = createPendingIntent(0, "Pause");
        return new NotificationCompat.Action(R.drawable.media3_icon_pause, label, action);
    }

    public NotificationCompat.Action createPlayAction() {
        CharSequence label = context.getString(R.string.media3_controls_play_description);
        PendingIntent action = createPendingIntent(1, "Play");
        return new NotificationCompat.Action(R.drawable.media3_icon_play, label, action);
    }

    public NotificationCompat.Action createSkipBackwardAction() {
        CharSequence label = context.getString(R.string.media3_controls_seek_back_description);
        PendingIntent action = createPendingIntent(2, "SkipBackward");
        return new NotificationCompat.Action(R.drawable.media3_icon_skip_back, label, action);
    }

    public NotificationCompat.Action createSkipForwardAction() {
        CharSequence label = context.getString(R.string.media3_controls_seek_forward_description);
        PendingIntent action = createPendingIntent(3, "SkipForward");
        return new NotificationCompat.Action(R.drawable.media3_icon_skip_forward, label, action);
    }
}
