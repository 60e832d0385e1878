package common;

import android.database.Cursor;

/**
 * Receives the TV notifications list whenever it changes.
 */
public interface NotificationListener {
  void onNewNotification(Cursor cursor);
}
