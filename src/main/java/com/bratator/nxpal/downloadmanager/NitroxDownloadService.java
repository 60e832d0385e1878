/*
 * Runs media3 downloads as a service with no foreground notification and no scheduler, using the
 * download manager from DownloadManagerUtils. The constructor passes
 * FOREGROUND_NOTIFICATION_ID_NONE, which is why getForegroundNotification can return null.
 */
package com.bratator.nxpal.downloadmanager;

import androidx.media3.exoplayer.R;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.PlatformScheduler;
import androidx.media3.exoplayer.scheduler.Scheduler;

import android.app.Notification;
import android.util.Log;

import java.util.List;

public class NitroxDownloadService extends DownloadService {
  private static final String LOG_TAG = NitroxDownloadService.class.getSimpleName();

  public NitroxDownloadService() {
    super(
      FOREGROUND_NOTIFICATION_ID_NONE,
      DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
      "download_channel",
      R.string.exo_download_notification_channel_name,
      0);

    Log.i(LOG_TAG, "NitroxDownloadService");
  }

  @Override
  protected DownloadManager getDownloadManager() {
    Log.d(LOG_TAG, "getDownloadManager");
    // Obtained through the same DownloadManagerUtils call the bridge module uses.
    return DownloadManagerUtils.getDownloadManager(this);
  }

  /**
   * Not an override. It is only called from getScheduler, and both return null.
   */
  protected PlatformScheduler createScheduler() {
    Log.d(LOG_TAG, "getScheduler");
    return null;
  }

  @Override
  protected Notification getForegroundNotification(List downloads, int notMetRequirements) {
    Log.d(LOG_TAG, "getForegroundNotification");
    return null;
  }

  @Override
  protected Scheduler getScheduler() {
    // With a null Scheduler, the platform is not asked to restart the service when download
    // requirements become met; it only resumes if the process is still alive.
    createScheduler();
    return null;
  }
}
