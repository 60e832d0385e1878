/*
 * Finishes a media notification once its artwork bitmap has loaded: on success it sets the bitmap
 * as the large icon on the stored builder, builds the notification and hands it to the callback
 * under the stored id. After cancel, a late success does nothing and a late failure is not logged,
 * so a stale load cannot overwrite a newer notification.
 */
package com.bratator.nxpal.service;

import android.app.Notification;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

import androidx.media3.session.MediaNotification;

import androidx.core.app.NotificationCompat;

class BitmapLoadCallback implements FutureCallback {

    private final int notificationId;
    private final NotificationCompat.Builder notificationBuilder;
    private final NotificationCallback callback;

    private boolean cancelled;

    public BitmapLoadCallback(int notificationId, NotificationCompat.Builder notificationBuilder,
                              NotificationCallback callback) {
        this.notificationId = notificationId;
        this.notificationBuilder = notificationBuilder;
        this.callback = callback;
    }

    public void cancel() {
        cancelled = true;
    }

    @Override
    public void onFailure(Throwable t) {
        if (!cancelled) {
            Log.w("OnBitmapLoadedFutureCallback", "onFailure: error loading bitmap", t);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The future must yield a Bitmap; the cast is unchecked.
        onBitmapLoaded((Bitmap) result);
    }

    public void onBitmapLoaded(Bitmap bitmap) {
        if (cancelled) {
            return;
        }
        notificationBuilder.setLargeIcon(bitmap);
        Notification notification = notificationBuilder.build();
        callback.onNotificationReady(new MediaNotification(notificationId, notification));
    }

    interface NotificationCallback {
        void onNotificationReady(MediaNotification notification);
    }

}
