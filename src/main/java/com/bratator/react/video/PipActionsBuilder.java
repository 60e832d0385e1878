/*
 * Builds the PiP remote action buttons. Each one is a broadcast PendingIntent for
 * pip_media_control that carries its action name in the nativeAction extra, which
 * PipControlsReceiver reads.
 */
package com.bratator.react.video;

import com.bratator.R;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

class PipActionsBuilder {

  private final Context context;

  public PipActionsBuilder(Context context) {
    this.context = context;
  }

  private RemoteAction createAction(int titleRes, int requestCode, String nativeAction, int imageRes) {
    Icon icon = Icon.createWithResource(context, imageRes);
    String title = context.getString(titleRes);
    Intent intent = new Intent("pip_media_control");
    // Limiting the intent to this app's package lets the not-exported receiver get it.
    intent.setPackage(context.getPackageName());
    intent.putExtra("nativeAction", nativeAction);
    // Each action passes its own request code, from 0 to 3. PendingIntents that differ only in
    // extras would otherwise count as the same one, and the buttons would share a single extra.
    PendingIntent p = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    return RemoteActionFactory.createRemoteAction(icon, title, title, p);
  }

  public RemoteAction pauseAction() {
    return createAction(R.string.pip_pause, 0, "Pause", R.drawable.pip_pause);
  }

  public RemoteAction playAction() {
    return createAction(R.string.pip_play, 1, "Play", R.drawable.pip_play);
  }

  public RemoteAction skipBackwardAction() {
    return createAction(R.string.pip_skip_backward, 2, "SkipBackward", R.drawable.pip_skip_backward);
  }

  public RemoteAction skipForwardAction() {
    return createAction(R.string.pip_skip_forward, 3, "SkipForward", R.drawable.pip_skip_forward);
  }
}
