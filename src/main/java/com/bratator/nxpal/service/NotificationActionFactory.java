package com.bratator.nxpal.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import x1.I6_2;
import x1.J6_2;

import androidx.core.app.NotificationCompat;

class NotificationActionFactory {

    private final Context context;

    public NotificationActionFactory(Context context) {
        this.context = context;
    }

    /**
     * Every action needs its own request code. PendingIntent treats intents that differ only in
     * extras as equal, so a shared code would make all buttons send the same action. The action
     * string must match the receiver's filter.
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
        CharSequence label = context.getString(J6_2.s);
        PendingIntent action = createPendingIntent(0, "Pause");
        return new NotificationCompat.Action(I6_2.a, label, action);
    }

    public NotificationCompat.Action createPlayAction() {
        CharSequence label = context.getString(J6_2.t);
        PendingIntent action = createPendingIntent(1, "Play");
        return new NotificationCompat.Action(I6_2.b, label, action);
    }

    public NotificationCompat.Action createSkipBackwardAction() {
        CharSequence label = context.getString(J6_2.u);
        PendingIntent action = createPendingIntent(2, "SkipBackward");
        return new NotificationCompat.Action(I6_2.c, label, action);
    }

    public NotificationCompat.Action createSkipForwardAction() {
        CharSequence label = context.getString(J6_2.v);
        PendingIntent action = createPendingIntent(3, "SkipForward");
        return new NotificationCompat.Action(I6_2.d, label, action);
    }
}
