package com.bratator.nxpal.downloadmanager;

import B0.q_2;
import B0.u_2;

import C0.a_2;
import C0.f_2;

import android.app.Notification;
import android.util.Log;

import java.util.List;

import o0.T_2;

public class NitroxDownloadService extends u_2 {
  private static final String LOG_TAG = NitroxDownloadService.class.getSimpleName();

  public NitroxDownloadService() {
    super(
      0,
      /* foregroundNotificationUpdateInterval= */ 1000,
      "download_channel",
      T_2.a,
      0);

    Log.i(LOG_TAG, "NitroxDownloadService");
  }

  @Override
  protected q_2 m() {
    Log.d(LOG_TAG, "getDownloadManager");
    return DownloadManagerUtils.getDownloadManager(this);
  }

  /**
   * Not an override. It is only called from q, and both return null.
   */
  protected a_2 createScheduler() {
    Log.d(LOG_TAG, "getScheduler");
    return null;
  }

  @Override
  protected Notification n(List downloads, int notMetRequirements) {
    Log.d(LOG_TAG, "getForegroundNotification");
    return null;
  }

  @Override
  protected f_2 q() {
    createScheduler();
    return null;
  }
}
