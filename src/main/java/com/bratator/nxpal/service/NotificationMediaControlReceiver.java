/*
 * Turns broadcasts from the notification's buttons into calls on one player. onReceive accepts
 * only intents with the action notification_media_control that carry a nativeAction extra, then
 * handleNativeAction runs the matching seek, play or pause. A command is skipped silently when the
 * player reports it unavailable, and unknown actions are logged.
 */
package com.bratator.nxpal.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.media3.common.Player;

class NotificationMediaControlReceiver extends BroadcastReceiver {

    private final Player player;

    public NotificationMediaControlReceiver(Player player) {
        this.player = player;
    }

    /**
     * These strings must match the nativeAction values that NotificationActionFactory puts into
     * its intents.
     */
    private void handleNativeAction(String action) {
        switch (action) {
            case "SkipBackward": {
                if (player.isCommandAvailable(Player.COMMAND_SEEK_BACK)) {
                    player.seekBack();
                }
                break;
            }
            case "SkipForward": {
                if (player.isCommandAvailable(Player.COMMAND_SEEK_FORWARD)) {
                    player.seekForward();
                }
                break;
            }
            case "Play": {
                if (player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                    player.play();
                }
                break;
            }
            case "Pause": {
                if (player.isCommandAvailable(Player.COMMAND_PLAY_PAUSE)) {
                    player.pause();
                }
                break;
            }
            default: {
                Log.e("NotificationMediaControlBroadcastReceiver", "handleNativeAction: unsupported action: " + action);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // With the constant first, a null action is rejected without throwing.
        if (!"notification_media_control".equals(intentAction)) {
            Log.e("NotificationMediaControlBroadcastReceiver", "onReceive: action not supported: " + intentAction);
            return;
        }
        String nativeAction = intent.getStringExtra("nativeAction");
        if (nativeAction == null) {
            Log.e("NotificationMediaControlBroadcastReceiver", "onReceive: no native action in intent");
            return;
        }
        Log.d("NotificationMediaControlBroadcastReceiver", "onReceive: native action: " + nativeAction);
        handleNativeAction(nativeAction);
    }
}
