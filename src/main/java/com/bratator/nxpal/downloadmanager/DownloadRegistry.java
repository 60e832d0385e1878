package com.bratator.nxpal.downloadmanager;

import B0.n_2;
import B0.q_2;
import B0.t_2;

import h0.r_2;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class DownloadRegistry {

    private static final String LOG_TAG = "d";

    private final q_2 downloadManager;

    private final n_2 database;

  public DownloadRegistry(q_2 downloadManager) {

        this.database = downloadManager.f();

        this.downloadManager = downloadManager;
  }


    protected List<B0.c_2> getDownloadList() {
        return downloadManager.e();
  }

  /**
   * Returns null both for unknown ids and for downloads in state 4, so callers can't tell the two
   * cases apart.
   */
  public t_2 getRequestById(String id) {
    B0.c_2 download = queryDownloads().get(id);
    // state 4: removing
    return download == null || download.b == 4 ? null : download.a;
  }

  protected HashMap<String, B0.c_2> queryDownloads() {
    HashMap<String, B0.c_2> downloads = new HashMap<>();
    // try-with-resources closes the cursor both on normal exit and when IOException is thrown.
    try (B0.d_2 cursor = database.a()) {
      while (cursor.moveToNext()) {
        B0.c_2 download = cursor.K0();
        // Keyed by download.a.a, so a repeated key keeps the last row read.
        downloads.put(download.a.a, download);

          r_2.b(LOG_TAG, "getDownloads: " +  download.a.a  + " : " + download.b());
      }
    } catch (IOException e) {
        // On failure, the rows read so far are returned, not an empty map.
        r_2.e(LOG_TAG, "getDownloads: exception", e);
    }
    return downloads;
  }
}
