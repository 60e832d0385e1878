/*
 * Creates a RemoteAction from an icon, a title, a content description and a PendingIntent through
 * one static call; PipActionsBuilder passes its title as both texts.
 */
package com.bratator.react.video;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

public abstract class RemoteActionFactory {

  public static RemoteAction createRemoteAction(Icon icon, CharSequence title, CharSequence contentDescription, PendingIntent intent) {
    return new RemoteAction(icon, title, contentDescription, intent);
  }
}
