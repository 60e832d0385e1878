/*
 * start() registers a content observer on the notifications URI and sends the current list
 * straight away on the calling thread. Each change the observer sees is posted to the activity's
 * UI thread, where notifyListener() queries the provider again and passes the new cursor on.
 * stop() unregisters the observer.
 */
package common;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.bratator.systemModule.NotificationsContract;

/**
 * Watches the TV notifications provider and hands each new list to the listener on the UI thread.
 */
public class RemoteControlHelper {
  private final Context context;
  private final Activity activity;
  private final NotificationListener listener;
  /**
   * Built with a null Handler, so onChange runs on the thread that delivers the change rather than
   * the UI thread; hence the runOnUiThread hop.
   */
  private final ContentObserver observer = new ContentObserver(null) {
    @Override
    public void onChange(boolean selfChange) {
      activity.runOnUiThread(RemoteControlHelper.this::notifyListener);
    }
  };

  public RemoteControlHelper(Context context, Activity activity, NotificationListener listener) {
    this.context = context;
    this.activity = activity;
    this.listener = listener;
  }

  public void start() {
    context.getContentResolver()
        .registerContentObserver(NotificationsContract.CONTENT_URI, true, observer);
    notifyListener();
  }

  public void stop() {
    context.getContentResolver().unregisterContentObserver(observer);
  }

  /**
   * The cursor is closed as soon as the listener returns, so the listener must read it inside
   * onNewNotification and must not keep it.
   */
  private void notifyListener() {
    try (Cursor cursor = context.getContentResolver().query(
        NotificationsContract.CONTENT_URI, NotificationsContract.PROJECTION, null, null, null)) {
      listener.onNewNotification(cursor);
    }
  }
}
