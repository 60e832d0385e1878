/*
 * Bridges media3 offline downloads to JavaScript: its methods probe a stream's tracks, queue
 * downloads with NitroxDownloadService, remove or re-add them, and list them merged with
 * per-download properties kept in SharedPreferences. Starting a download prepares a DownloadHelper
 * to read stream keys. When a DRM format is found, it first fetches an offline license on a
 * background task, whose result becomes the request's key set id and data. initialize attaches the
 * listener that emits downloadChanged events, and a main-thread handler keeps polling progress
 * while downloads run.
 */
package com.bratator.nxpal.downloadmanager;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.OfflineLicenseHelper;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Requirements;

import player.DrmUtils;

import app.drm.DrmInterceptor;
import app.drm.HttpStatusDrmInterceptor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.module.annotations.ReactModule;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import json.JsonConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ReactModule(name = "DownloadManagerModule")
public class DownloadManagerModule extends ReactContextBaseJavaModule {
  private static final String TAG = DownloadManagerModule.class.getSimpleName();

  /**
   * Name of the SharedPreferences file holding one JSON string per download id with approved and
   * errorCode, written by setDownloadProperties and read by getDownloads.
   */
  private static final String DownloadManagerStore = "DownloadManager";

  /**
   * A single listener instance, attached to the download manager in initialize.
   */
  private final DownloadListener listener = new DownloadListener();

  private final ReactContext reactContext;

  /**
   * Bound to the main looper; it carries the progress polls, and invalidate drops any pending one
   * so polling ends with the module.
   */
  private final Handler handler;

  DownloadManagerModule(ReactApplicationContext reactApplicationContext) {
    super(reactApplicationContext);
    reactContext = getReactApplicationContext();
    handler = new Handler(Looper.getMainLooper());
  }

  @Override
  public String getName() {
    return TAG;
  }

  @Override
  public void invalidate() {
    handler.removeCallbacksAndMessages(null);
  }

  private void sendEvent(String eventName, ReadableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * Static so the static LicenseFetchTask can finish a download through it too. The JSON data is
   * stored as the request's opaque bytes in the platform default charset. The promise resolves
   * with the request id as soon as the add command is sent, not when the download starts.
   */
  private static void onDownloadPrepared(Context context, Promise promise, DownloadRequest.Builder downloadBuilder, JSONObject data) {
    if (context == null) {
      Log.e(TAG, "onDownloadPrepared: context is null");
      promise.reject("", "context is null");
      return;
    }
    if (data != null) {
      downloadBuilder.setData(data.toString().getBytes());
    }
    DownloadRequest download = downloadBuilder.build();
    DownloadService.sendAddDownload(context, NitroxDownloadService.class, download, false);
    promise.resolve(download.id);
  }

  @ReactMethod
  public void getDownloads(Promise promise) {
    Log.d(TAG, "getDownloads");
    // Reads the persisted download index, so downloads in any stored state are listed, not only
    // active ones.
    Map<String, Download> downloads = DownloadManagerUtils.getDownloadManagerHelper(reactContext).queryDownloads();

    JSONArray res = new JSONArray();
    SharedPreferences downloadManagerPreferences = reactContext.getApplicationContext().getSharedPreferences(DownloadManagerStore, Context.MODE_PRIVATE);
    for (Map.Entry<String, Download> entry : downloads.entrySet()) {
      Download download = entry.getValue();
      // A download with no stored properties passes an empty string to buildDownloadJson; a null
      // result drops that download from the list.
      String storedProperties = downloadManagerPreferences.getString(download.request.id, "");
      JSONObject downloadJson = DownloadManagerUtils.buildDownloadJson(download, storedProperties);
      if (downloadJson != null) {
        res.put(downloadJson);
      }
    }
    try {
      promise.resolve(JsonConverter.toArray(res));
    } catch (JSONException e) {
      Log.e(TAG, "getDownloads exception:", e);
      promise.reject("", "getDownloads exception");
    }
  }

  @ReactMethod
  public void getMediaDescription(String url, Promise promise) {
    Log.d(TAG, "getMediaDescription for: " + url);
    if (url == null) {
      Log.d(TAG, "getMediaDescription: got null data");
      promise.reject("", "got null data");
      return;
    }
    DownloadHelper downloadHelper = DownloadHelper.forMediaItem(
      reactContext.getApplicationContext(), MediaItem.fromUri(url), new DefaultRenderersFactory(reactContext), new DefaultDataSourceFactory(reactContext));
    // The helper is released in both callbacks; on success the promise resolves with the track
    // info serialized as a JSON string, not as a map.
    downloadHelper.prepare(new DownloadHelper.Callback() {

        @Override
        public void onPrepared(DownloadHelper m, boolean tracksInfoAvailable) {
          Log.d(TAG, "onPrepared");
          JSONObject trackInfo = DownloadManagerUtils.getTrackInfo(m);
          m.release();
          promise.resolve(trackInfo.toString());
        }

        @Override
        public void onPrepareError(DownloadHelper m, IOException e) {
          Log.e(TAG, "onPrepareError", e);
          m.release();
          promise.reject("", "onPrepareError");
        }
    });
  }

  @ReactMethod
  public void setDownloadProperties(String id, ReadableMap properties, Promise promise) {
    Log.d(TAG, "setDownloadProperties: " + id + " params: " + properties);
    if (id == null || properties == null) {
      Log.e(TAG, "setDownloadProperties: invalid data passed");
      promise.reject("", "setDownloadProperties: invalid data passed");
      return;
    }
    // Missing keys fall back to false and 0. The entry is rewritten whole, so a call with only
    // errorCode also resets approved to false.
    boolean approved = properties.hasKey("approved") && properties.getBoolean("approved");
    int errorCode = properties.hasKey("errorCode") ? properties.getInt("errorCode") : 0;
    SharedPreferences downloadManagerPreferences = reactContext.getApplicationContext().getSharedPreferences(DownloadManagerStore, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = downloadManagerPreferences.edit();
    JSONObject downloadJson = new JSONObject();
    try {
      downloadJson.put("approved", approved);
      downloadJson.put("errorCode", errorCode);
    } catch (JSONException e) {
      // A JSON failure is only logged; whatever was put is still saved, and the promise still
      // resolves.
      Log.e(TAG, "setDownloadProperties: failed to put properties in json object", e);
    }
    editor.putString(id, downloadJson.toString());
    // apply writes to disk asynchronously, but the in-memory preferences are updated at once, so a
    // following getDownloads already sees the new value.
    editor.apply();
    promise.resolve("");
  }

  @ReactMethod
  public void initialize(String namespace, Promise promise) {
    Log.d(TAG, "initialize: " + namespace);
    // The namespace is set before the manager is fetched, and the listener attached below is what
    // makes downloadChanged events reach JavaScript.
    DownloadManagerUtils.setDownloadNamespace(namespace);
    DownloadManager downloadManager = DownloadManagerUtils.getDownloadManager(reactContext);
    downloadManager.addListener(listener);
    DownloadService.sendResumeDownloads(reactContext, NitroxDownloadService.class, false);
    promise.resolve("");
  }

  @ReactMethod
  public void startDownload(ReadableMap downloadMap, ReadableMap params, Promise promise) {
    Log.d(TAG, "startDownload for: " + downloadMap);
    if (downloadMap == null) {
      Log.d(TAG, "startDownload: got null data");
      promise.reject("", "got null data");
      return;
    }
    final DownloadManagerUtils.DownloadRequest request = DownloadManagerUtils.buildDownloadRequest(downloadMap, params);
      final String idStr = request.id;
      final Uri uri = request.uri;
    // Both the id and the uri from buildDownloadRequest are required; if either is missing, the
    // promise is rejected before any network work.
    if (idStr == null || uri == null) {
      Log.e(TAG, "startDownload: invalid data passed");
      promise.reject("", "startDownload: invalid data passed");
      return;
    }

    DownloadHelper downloadHelper = DownloadHelper.forMediaItem(
      reactContext.getApplicationContext(), MediaItem.fromUri(uri), new DefaultRenderersFactory(reactContext), new DefaultDataSourceFactory(reactContext));
    downloadHelper.prepare(new DownloadHelper.Callback() {

        @Override
        public void onPrepared(DownloadHelper m, boolean tracksInfoAvailable) {
          Log.d(TAG, "onPrepared");
          // The request keeps the caller's id, which is later the key for removal, restart and
          // stored properties.
          final DownloadRequest.Builder downloadBuilder = new DownloadRequest.Builder(idStr, uri);
          JSONObject data = request.data;
          Format widevineConfig = DownloadManagerUtils.findDrmFormat(m);
          // Stream keys are read from the helper before it is released below.
          List streamKeys = DownloadManagerUtils.getStreamKeys(m);
          downloadBuilder.setStreamKeys(streamKeys);
          // Without a DRM format the download is queued at once; otherwise the background task
          // fetches the license first and queues the download from onPostExecute.
          if (widevineConfig == null) {
            onDownloadPrepared(reactContext, promise, downloadBuilder, data);
          } else {
            new LicenseFetchTask(reactContext, widevineConfig, request.drmHeaders, request.drmProperties, data, promise, downloadBuilder).execute();
          }
          // The task only receives the Format read above, not the helper, so the helper is
          // released in both branches.
          m.release();
        }

        @Override
        public void onPrepareError(DownloadHelper m, IOException e) {
          Log.e(TAG, "onPrepareError", e);
          m.release();
          promise.reject("", "onPrepareError");
        }
    });

  }

  @ReactMethod
  public void removeDownloads(ReadableArray idArray, Promise promise) {
    Log.d(TAG, "removeDownloads for: " + idArray);
    if (idArray == null) {
      Log.d(TAG, "removeDownloads: got null id");
      promise.reject("", "got null id");
      return;
    }
    for (int i = 0; i < idArray.size(); i++) {
      // Each id becomes a separate remove command; the promise resolves once the commands are
      // sent, not when the files are gone.
      DownloadService.sendRemoveDownload(reactContext, NitroxDownloadService.class, idArray.getString(i),false);
    }
    promise.resolve("");
  }

  @ReactMethod
  public void restartDownload(String id, Promise promise) {
    Log.d(TAG, "restartDownload for: " + id);
    DownloadRegistry downloadManagerHelper = DownloadManagerUtils.getDownloadManagerHelper(reactContext);
    Map<String, Download> downloads = downloadManagerHelper.queryDownloads();
    // Looked up in the persisted index, so a finished or failed download is re-added with its
    // original request, including its key set id and data.
    Download download = downloads.get(id);

    if (download == null) {
      Log.e(TAG, "restartDownload: no download with id: " + id);
      promise.reject("", "got no download for id " + id);
      return;
    }
    DownloadRequest downloadRequest = download.request;
    DownloadService.sendAddDownload(reactContext, NitroxDownloadService.class, downloadRequest,false);
    promise.resolve("");
  }

  /**
   * Called both by the listener and by polling. Every STATE_DOWNLOADING report re-arms the poll.
   */
  public void onDownloadChange(String id, int state, int percent) {
    // Progress is the percent truncated to an int; status is the name returned by getStatusName
    // for the state.
    WritableMap event = Arguments.createMap();
    String stateName = DownloadManagerUtils.getStatusName(state);
    event.putInt("progress", percent);
    event.putString("status", stateName);
    event.putString("id", id);
    Log.d(TAG, "onDownloadChange: " + percent);
    sendEvent("downloadChanged", event);
    if (state == Download.STATE_DOWNLOADING) {
      scheduleProgressUpdate();
    }
  }

  private void scheduleProgressUpdate() {
    // Removing every pending callback first leaves at most one poll queued, even when several
    // downloads report within the same interval.
    handler.removeCallbacksAndMessages(null);
    // While any download stays in STATE_DOWNLOADING, a progress event fires about every 2000 ms.
    handler.postDelayed(this::updateProgress, 2000);
  }

  private void updateProgress() {
    DownloadRegistry downloadManagerHelper =
      DownloadManagerUtils.getDownloadManagerHelper(reactContext);
    boolean hasDownloading = false;
    // Uses the manager's in-memory current downloads, not the stored index.
    for (Download download : downloadManagerHelper.getDownloadList()) {
      if (download.state == Download.STATE_DOWNLOADING) {
        // Each call re-arms the poll through onDownloadChange; the cancel in
        // scheduleProgressUpdate collapses these calls into one pending poll.
        onDownloadChange(download.request.id, download.state, (int) download.getPercentDownloaded());
        hasDownloading = true;
      }
    }
    // Polling stops by itself once no download is in STATE_DOWNLOADING.
    if (hasDownloading) {
      scheduleProgressUpdate();
    }
  }

  private class DownloadListener implements DownloadManager.Listener {
    @Override
    public void onDownloadChanged(DownloadManager downloadManager, Download download, Exception finalException) {
      Log.d(TAG, "onDownloadChanged" + download.request.id + ": " + download.getPercentDownloaded());
      onDownloadChange(download.request.id, download.state, (int) download.getPercentDownloaded());
    }

    @Override
    public void onRequirementsStateChanged(DownloadManager downloadManager, Requirements requirements, int notMetRequirements) {
      // This is an exact comparison against the bitmask, so the event, with null params, is sent
      // only when low storage is the sole unmet requirement.
      if (notMetRequirements == Requirements.DEVICE_STORAGE_NOT_LOW) {
        sendEvent("deviceStorageLow", null);
      }
    }
  }

  /**
   * Fetches an offline license off the main thread. Then, in onPostExecute on the main thread, it
   * either rejects the promise or sets the key set id and queues the download.
   */
  private static final class LicenseFetchTask extends AsyncTask<Void, Void, Void> {

    private final Format drmInfo;
    private final Map requestParams;
    private final Map requestHeaders;
    private final Promise promise;
    private final DownloadRequest.Builder downloadBuilder;
    /**
     * Weak so the pending task does not keep the context alive; if the context is cleared,
     * onDownloadPrepared rejects with context is null.
     */
    private final WeakReference<Context> contextRef;
    /**
     * This is the request's own data object when one was given, so the license keys added below
     * end up in the stored download data.
     */
    private final JSONObject licenseInfo;

    /**
     * keySetId and error are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs on the main thread after the work finishes; error stays null on success.
     */
    private byte[] keySetId;
    private Exception error;

    public LicenseFetchTask(Context context, Format drmInfo, Map requestHeaders, Map requestParams, JSONObject downloadData, Promise promise, DownloadRequest.Builder downloadBuilder) {
      this.drmInfo = drmInfo;
      this.requestParams = requestParams;
      this.requestHeaders = requestHeaders;
      this.promise = promise;
      this.downloadBuilder = downloadBuilder;
      contextRef = new WeakReference<>(context);
      licenseInfo = downloadData == null ? new JSONObject() : downloadData;
    }

    final int timeoutMillis = 1000;

    @Override
    protected Void doInBackground(Void... voids) {
      DrmInterceptor drmInterceptor = new HttpStatusDrmInterceptor();
      // The request maps are cast to string maps without a check; a null map just skips that
      // setter.
      if (requestHeaders != null) {
        drmInterceptor.setHeaders((Map<String, String>) requestHeaders);
      }
      if (requestParams != null) {
        drmInterceptor.setProperties((Map<String, String>) requestParams);
      }
      try {
        // The license URL and DRM type are read after the headers and properties are set, and they
        // are saved before the license request, so they are present even if the fetch fails later.
        licenseInfo.put("licenseUrl", drmInterceptor.getLicenseUrl());
        licenseInfo.put("drmType", DrmUtils.getDrmTypeName(drmInterceptor.getScheme()));
      } catch (JSONException e) {
        Log.e(TAG, "WidevineOfflineLicenseFetchTask, failed to put params", e );
        error = e;
        return null;
      }

      DefaultDrmSessionManager dataSourceFactory = DrmUtils.createDrmSessionManager(drmInterceptor);
      OfflineLicenseHelper manager = new OfflineLicenseHelper(dataSourceFactory, new DrmSessionEventListener.EventDispatcher());

      try {
        // Blocks this worker thread until the license request completes or throws.
        keySetId = manager.downloadLicense(drmInfo);
        Pair<Long, Long> licenseDurationRemainingSec = manager.getLicenseDurationRemainingSec(keySetId);
        // Both remaining durations at Long.MAX_VALUE mean an unlimited license, stored as
        // Long.MAX_VALUE. Otherwise the first value, in seconds remaining, becomes an absolute
        // epoch time in ms: 3600 s remaining gives now + 3,600,000.
        long licenseExpiryTimeMillis =
          licenseDurationRemainingSec.first == Long.MAX_VALUE && licenseDurationRemainingSec.second == Long.MAX_VALUE
            ? licenseDurationRemainingSec.first
            : System.currentTimeMillis() + manager.getLicenseDurationRemainingSec(keySetId).first * 1000;
        boolean licenseUnlimited = licenseDurationRemainingSec.first == Long.MAX_VALUE && licenseDurationRemainingSec.second == Long.MAX_VALUE;
        licenseInfo.put("licenseExpiryTimestamp", licenseExpiryTimeMillis);
        licenseInfo.put("licenseUnlimited", licenseUnlimited);
      } catch (DrmSession.DrmSessionException | JSONException e) {
        // A failed fetch or JSON write is kept in error, so onPostExecute rejects instead of
        // queuing.
        error = e;
      }
      finally {
        // Releases the helper's DRM resources on both the success and the exception path.
        manager.release();
      }
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      // Any error rejects with a generic message; the cause goes only to the log.
      if (error != null) {
        Log.e(TAG, "onPostExecute error ", error);
        promise.reject("","error on drm");
      }
      else {
        downloadBuilder.setKeySetId(keySetId);
        onDownloadPrepared(contextRef.get(), promise, downloadBuilder, licenseInfo);
      }
    }
  }
}
