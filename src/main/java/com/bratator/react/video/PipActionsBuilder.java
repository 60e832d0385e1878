package com.bratator.react.video;

import drawables.PipDrawables;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;

import strings.PipStrings;

/**
 * Builds the PiP remote actions. Each one broadcasts "pip_media_control" with a nativeAction extra
 * that PipControlsReceiver reads back.
 */
class PipActionsBuilder {

  private final Context context;

  public PipActionsBuilder(Context context) {
    this.context = context;
  }

  private RemoteAction createAction(int titleRes, int requestCode, String nativeAction, int imageRes) {
    Icon icon = Icon.createWithResource(context, imageRes);
    String title = context.getString(titleRes);
    Intent intent = new Intent("pip_media_control");
    // Setting the package limits delivery to this app's own receivers.
    intent.setPackage(context.getPackageName());
    intent.putExtra("nativeAction", nativeAction);
    // PendingIntent matching ignores extras, so each action needs its own request code (0–3). A
    // shared code would make every button send the first action's extra. FLAG_IMMUTABLE is
    // required from API 31.
    PendingIntent p = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
    // The title also serves as the content description.
    return RemoteActionFactory.createRemoteAction(icon, title, title, p);
  }

  public RemoteAction pauseAction() {
    return createAction(PipStrings.pause, 0, "Pause", PipDrawables.pause);
  }

  public RemoteAction playAction() {
    return createAction(PipStrings.play, 1, "Play", PipDrawables.play);
  }

  public RemoteAction skipBackwardAction() {
    return createAction(PipStrings.skipBackward, 2, "SkipBackward", PipDrawables.skipBackward);
  }

  public RemoteAction skipForwardAction() {
    return createAction(PipStrings.skipForward, 3, "SkipForward", PipDrawables.skipForward);
  }
}
