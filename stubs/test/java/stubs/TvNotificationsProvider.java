// Stand-in for the Android TV notifications provider (a system app on TVs): the notifications table of
// content://com.android.tv.notifications.NotificationContentProvider/notifications, kept in memory.
// insert() adds a row and tells the URI's observers; query() returns the columns asked for.
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public final class TvNotificationsProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<>();

    /** Installs the provider under its authority, as the system app is on a TV. */
    public static void install() {
        Robolectric.setupContentProvider(TvNotificationsProvider.class,
                "com.android.tv.notifications.NotificationContentProvider");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            MatrixCursor.RowBuilder builder = cursor.newRow();
            for (String column : projection) {
                builder.add(row.get(column));
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        synchronized (this) {
            rows.add(new ContentValues(values));
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri, values.getAsString("sbn_key"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
