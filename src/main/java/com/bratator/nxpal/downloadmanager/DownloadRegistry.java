/*
 * Gives two views of the downloads of one media3 DownloadManager: the manager's in-memory current
 * list, and a map read from its persisted download index keyed by request id.
 */
package com.bratator.nxpal.downloadmanager;

import androidx.media3.common.util.Log;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class DownloadRegistry {

    private static final String LOG_TAG = "d";

    private final DownloadManager downloadManager;

    /**
     * The persisted index behind the manager, read directly by queryDownloads.
     */
    private final DownloadIndex database;

  public DownloadRegistry(DownloadManager downloadManager) {

        this.database = downloadManager.getDownloadIndex();

        this.downloadManager = downloadManager;
  }


    protected List<Download> getDownloadList() {
        return downloadManager.getCurrentDownloads();
  }

  /**
   * Returns null both for unknown ids and for failed downloads, so callers can't tell the two
   * cases apart.
   */
  public DownloadRequest getRequestById(String id) {
    Download download = queryDownloads().get(id);
    return download == null || download.state == Download.STATE_FAILED ? null : download.request;
  }

  /**
   * Builds a fresh map on every call. The cursor is closed by try-with-resources, and on an
   * IOException the rows read so far, possibly none, are returned with only a log entry.
   */
  protected HashMap<String, Download> queryDownloads() {
    HashMap<String, Download> downloads = new HashMap<>();
    try (DownloadCursor cursor = database.getDownloads()) {
      while (cursor.moveToNext()) {
        Download download = cursor.getDownload();
        // Keyed by download.request.id, so a repeated key keeps the last row read.
        downloads.put(download.request.id, download);

          Log.d(LOG_TAG, "getDownloads: " +  download.request.id  + " : " + download.getPercentDownloaded());
      }
    } catch (IOException e) {
        Log.e(LOG_TAG, "getDownloads: exception", e);
    }
    return downloads;
  }
}
