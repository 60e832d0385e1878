/*
 * Creates, once per process, a shared media3 DownloadManager with its cache, database provider and
 * HTTP data source factory, and converts between download requests from the React Native bridge
 * and JSON reports. getDownloadManager or getDownloadManagerHelper calls initDownloadManager,
 * which pulls in the database provider, the cache under the download directory and the HTTP
 * factory, each built at most once under the class lock. setDownloadNamespace has to run before
 * the cache is first built, because the namespace becomes part of the cache folder path and an
 * existing cache is never rebuilt. The remaining methods hold no state: they pick DASH stream
 * keys, describe tracks as JSON and turn a Download into a status report.
 */
package com.bratator.nxpal.downloadmanager;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.StreamKey;
import androidx.media3.common.TrackGroup;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import androidx.media3.exoplayer.dash.manifest.AdaptationSet;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.manifest.Period;
import androidx.media3.exoplayer.dash.manifest.Representation;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadHelper;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.scheduler.Requirements;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.MappingTrackSelector.MappedTrackInfo;

import media.TrackFormatUtils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import androidx.media3.datasource.HttpDataSource;

import json.JsonConverter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DownloadManagerUtils {

    private static final String LOG_TAG = "e";

    /**
     * Each static field below starts null and is set once, by its synchronized getter or by
     * initDownloadManager, and nothing here sets it again afterwards.
     */
    private static File downloadDirectory;
    private static Cache downloadCache;
    private static DatabaseProvider databaseProvider;
    private static DownloadManager downloadManager;
    private static DownloadRegistry downloadManagerHelper;
    private static HttpDataSource.Factory httpDataSourceFactory;
    /**
     * Read only when the cache is first built; if it is never set, string concatenation makes the
     * folder name the text null.
     */
    private static String downloadNamespace;

    /**
     * The null check runs under the class lock, so only the first caller builds the manager and
     * registry and every later caller returns at once.
     */
    private static synchronized void initDownloadManager(Context context) {
        if (downloadManager != null) {
            return;
        }
        Log.d(LOG_TAG, "initializing DownloadManager");
        // Downloads run on a fixed pool of six threads. The manager gets the same database
        // provider and cache instances that getDownloadCache hands out, so every user of that
        // cache sees the content the manager stores.
        downloadManager = new DownloadManager(context, getDatabaseProvider(context),
                getDownloadCache(context), getHttpDataSourceFactory(),
                Executors.newFixedThreadPool(6));

        // media3 lets downloads proceed only while a network is available and device storage is
        // not low, and holds them otherwise.
        Requirements requirements = new Requirements(Requirements.NETWORK | Requirements.DEVICE_STORAGE_NOT_LOW);

        downloadManager.setRequirements(requirements);

        // The registry wraps the manager and is built right after it, so both public getters
        // return objects created together.
        downloadManagerHelper = new DownloadRegistry(downloadManager);
    }

    private static synchronized DatabaseProvider getDatabaseProvider(Context context) {
        if (databaseProvider == null) {
            databaseProvider = new StandaloneDatabaseProvider(context);
        }
        return databaseProvider;
    }

    /**
     * Content goes to downloads/<namespace> under the download directory. NoOpCacheEvictor never
     * evicts, so files stay until they are removed. media3 permits only one SimpleCache per
     * folder, which is why the single static instance is reused.
     */
    public static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File downloadContentDirectory = new File(
                    getDownloadDirectory(context), "downloads/" + downloadNamespace);
            downloadCache = new SimpleCache(
                    downloadContentDirectory,
                    new NoOpCacheEvictor(),
                    getDatabaseProvider(context)
            );
        }
        return downloadCache;
    }

    /**
     * Prefers app-specific external storage and falls back to internal files when
     * getExternalFilesDir returns null. The choice is kept for the process.
     */
    private static synchronized File getDownloadDirectory(Context context) {
        if (downloadDirectory == null) {
            downloadDirectory = context.getExternalFilesDir(null);
            if (downloadDirectory == null) {
                downloadDirectory = context.getFilesDir();
            }
        }
        return downloadDirectory;
    }

    /**
     * Only the Context given on the first call is used to build the shared objects; later contexts
     * only pass through.
     */
    public static synchronized DownloadRegistry getDownloadManagerHelper(Context context) {
        initDownloadManager(context);
        return downloadManagerHelper;
    }

    public static synchronized DownloadManager getDownloadManager(Context context) {
        initDownloadManager(context);
        return downloadManager;
    }

    /**
     * Merges two JSON sources. The request's stored data bytes are parsed as an object, and
     * approved and errorCode are copied into it from data, defaulting to false and 0 when absent.
     * Example: data {"approved":true} yields approved true, errorCode 0. Logs and returns null if
     * either string is not valid JSON.
     */
    static JSONObject buildDownloadJson(Download download, String data) {
        try {
            JSONObject dataJson = new JSONObject(data);

            JSONObject downloadJson = new JSONObject();
            String status = getStatusName(download.state);
            // Decoded with the platform default charset; the bytes must hold a JSON object or the
            // whole report is null.
            JSONObject downloadDataJson = new JSONObject(new String(download.request.data));

            downloadDataJson.put("approved", dataJson.optBoolean("approved"));
            downloadDataJson.put("errorCode", dataJson.optInt("errorCode"));

            downloadJson.put("id", download.request.id);
            downloadJson.put("data", downloadDataJson);
            downloadJson.put("url", download.request.uri);
            downloadJson.put("mediaSize", download.getBytesDownloaded());
            downloadJson.put("status", status);
            downloadJson.put("progress", download.getPercentDownloaded());
            return downloadJson;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getDownloads exception:", e);
            return null;
        }
    }

    /**
     * STATE_QUEUED and any unlisted value fall through to Registered. A stopped download is
     * reported as InProgress, the same as downloading or restarting.
     */
    static String getStatusName(int state) {
        String status = "Registered";
        switch (state) {
            case Download.STATE_COMPLETED:
                status = "Downloaded";
                break;
            case Download.STATE_STOPPED:
            case Download.STATE_DOWNLOADING:
            case Download.STATE_RESTARTING:
                status = "InProgress";
                break;
            case Download.STATE_FAILED:
                status = "Failed";
                break;
            case Download.STATE_REMOVING:
                status = "Removing";
                break;
        }
        return status;
    }

    /**
     * id and uri stay null when their keys are absent. DRM properties and headers are read from
     * the drmParameters entry inside downloadMap.
     */
    static DownloadRequest buildDownloadRequest(ReadableMap downloadMap, ReadableMap drmParameters) {
        DownloadRequest downloadRequest = new DownloadRequest();
        downloadRequest.id = downloadMap.hasKey("id") ? downloadMap.getString("id") : null;
        downloadRequest.uri = downloadMap.hasKey("url")
                ? Uri.parse(downloadMap.getString("url")) : null;

        ReadableMap dataMap = downloadMap.getMap("data");
        ReadableMap drmParametersMap = downloadMap.getMap("drmParameters");

        if (drmParametersMap != null) {
            if (drmParametersMap.hasKey("drmProperties")) {
                ReadableMap drmProperties = drmParametersMap.getMap("drmProperties");
                if (drmProperties != null) {
                    downloadRequest.drmProperties = new HashMap<>();
                    // Every value is converted with toString, so maps receive plain strings
                    // whatever type the bridge delivered.
                    for (Map.Entry<String, Object> entry : drmProperties.toHashMap().entrySet()) {
                        downloadRequest.drmProperties.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
            if (drmParametersMap.hasKey("drmHeaders")) {
                ReadableMap drmHeaders = drmParametersMap.getMap("drmHeaders");
                if (drmHeaders != null) {
                    downloadRequest.drmHeaders = new HashMap<>();
                    for (Map.Entry<String, Object> entry : drmHeaders.toHashMap().entrySet()) {
                        downloadRequest.drmHeaders.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }
        // If data fails JSON conversion, the error is logged, data stays null and the request is
        // still returned.
        if (dataMap != null) {
            try {
                downloadRequest.data = JsonConverter.toJson(dataMap);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "getDownloadPamaters: data exception", e);
            }
        }
        return downloadRequest;
    }

    /**
     * Walks periods, renderers, track groups and tracks in that order and returns the first format
     * that carries DRM init data, or null if none does. The helper must have finished preparing
     * before mapped track info can be read.
     */
    public static Format findDrmFormat(DownloadHelper downloadHelper) {
        MappedTrackInfo rendererInfo;
        TrackGroupArray trackGroupArray;
        TrackGroup trackGroup;
        Format format;

        for (int i = 0; i < downloadHelper.getPeriodCount(); i++) {
            rendererInfo = downloadHelper.getMappedTrackInfo(i);

            for (int j = 0; j < rendererInfo.getRendererCount(); j++) {
                trackGroupArray = rendererInfo.getTrackGroups(j);

                for (int k = 0; k < trackGroupArray.length; k++) {
                    trackGroup = trackGroupArray.get(k);

                    for (int l = 0; l < trackGroup.length; l++) {
                        format = trackGroup.getFormat(l);
                        if (null != format.drmInitData) {
                            return format;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The same instance is returned on every call, so settings applied to it affect every download
     * it serves.
     */
    public static synchronized HttpDataSource.Factory getHttpDataSourceFactory() {
        if (httpDataSourceFactory == null) {
            httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent("NitroxDownloadService");
        }
        return httpDataSourceFactory;
    }

    /**
     * For a DASH manifest, returns a key for every non-video representation plus one key for the
     * single widest video representation across all periods. Other manifest types log and return
     * null. getTrackInfo runs first, which logs every track.
     */
    public static List getStreamKeys(DownloadHelper downloadHelper) {
        getTrackInfo(downloadHelper);

        Object manifest = downloadHelper.getManifest();
        if (manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifest;

            List streamKeys = new ArrayList();
            Period period;
            List<AdaptationSet> adaptationSets;
            AdaptationSet adaptationSet;
            List<Representation> representations;

            Format videoFormat = null;

            // Period, adaptation set and representation index of the widest video seen so far.
            int vi = 0, vj = 0, vk = 0;

            for (int i = 0; i < dashManifest.getPeriodCount(); i++) {
                period = dashManifest.getPeriod(i);

                adaptationSets = period.adaptationSets;
                for (int j = 0; j < adaptationSets.size(); j++) {
                    adaptationSet = adaptationSets.get(j);
                    int type = adaptationSet.type;

                    representations = adaptationSet.representations;

                    // only the widest video representation is kept, every other stream is added
                    for (int k = 0; k < representations.size(); k++) {
                        if (type == C.TRACK_TYPE_VIDEO) {
                            // The strict comparison keeps the first of equal widths. Example:
                            // video widths 640, 1280 and 1280 in that order keep the key of the
                            // first 1280 representation.
                            if (videoFormat == null || videoFormat.width < representations.get(k).format.width) {
                                videoFormat = representations.get(k).format;
                                vi = i;
                                vj = j;
                                vk = k;
                            }
                        } else {
                            streamKeys.add(new StreamKey(i, j, k));
                        }
                    }
                }
            }

            if (videoFormat != null) {
                // The video key is appended after all audio and text keys; a manifest without
                // video adds none.
                streamKeys.add(new StreamKey(vi, vj, vk));
            }

            return streamKeys;
        }
        Log.i(LOG_TAG, "getStreamKeys not DASH manifest");
        return null;
    }

    /**
     * Returns null only when a JSON put fails, and getTrackInfo then leaves that track out.
     */
    private static JSONObject formatAudioTrack(Format format) {
        try {
            JSONObject audioJson = new JSONObject();

            audioJson.put("language", TrackFormatUtils.getLanguage(format));
            audioJson.put("type", TrackFormatUtils.getType(format));
            audioJson.put("codec", TrackFormatUtils.getCodec(format));
            return audioJson;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "formatAudio: exception", e);
        }
        return null;
    }

    private static JSONObject formatTextTrack(Format format) {
        try {
            JSONObject textJson = new JSONObject();

            textJson.put("language", TrackFormatUtils.getLanguage(format));
            textJson.put("type", TrackFormatUtils.getType(format));
            return textJson;
        } catch (JSONException e) {
            Log.e(LOG_TAG, "formatText: exception", e);
        }
        return null;
    }

    /**
     * A 1920 by 1080 format gives "1920x1080".
     */
    private static String formatVideoResolution(Format format) {
        return format.width + "x" + format.height;
    }

    /**
     * Builds an object with audioTracks, videoTracks and textTracks by sorting each track
     * according to its renderer's type; renderers of any other type add nothing. Audio and text
     * entries are objects, while video entries are plain width x height strings. The three arrays
     * are always present unless the final puts fail.
     */
    public static JSONObject getTrackInfo(DownloadHelper downloadHelper) {
        JSONObject res = new JSONObject();

        JSONArray audioTracks = new JSONArray();
        JSONArray videoTracks = new JSONArray();
        JSONArray textTracks = new JSONArray();

        MappedTrackInfo rendererInfo;
        TrackGroupArray trackGroupArray;
        TrackGroup trackGroup;
        Format format;

        int trackType;

        for (int i = 0; i < downloadHelper.getPeriodCount(); i++) {
            rendererInfo = downloadHelper.getMappedTrackInfo(i);

            for (int j = 0; j < rendererInfo.getRendererCount(); j++) {
                trackGroupArray = rendererInfo.getTrackGroups(j);
                trackType = rendererInfo.getRendererType(j);

                for (int k = 0; k < trackGroupArray.length; k++) {
                    trackGroup = trackGroupArray.get(k);

                    for (int l = 0; l < trackGroup.length; l++) {
                        format = trackGroup.getFormat(l);
                        switch (trackType) {
                            case C.TRACK_TYPE_AUDIO:
                                JSONObject audioJson = formatAudioTrack(format);
                                Log.d(LOG_TAG, "audio: trackIndex" + l + " groupIndex " + k + " rendererIndex" + i + " " + audioJson);
                                if (audioJson != null) {
                                    audioTracks.put(audioJson);
                                }
                            break;
                            case C.TRACK_TYPE_VIDEO:
                                Log.d(LOG_TAG, "video: trackIndex" + l + " groupIndex " + k + " rendererIndex" + i + " " + formatVideoResolution(format));
                                videoTracks.put(formatVideoResolution(format));
                            break;
                            case C.TRACK_TYPE_TEXT:
                                JSONObject textJson = formatTextTrack(format);
                                Log.d(LOG_TAG, "text: trackIndex" + l + " groupIndex " + k + " rendererIndex" + j + " " + textJson);
                                if (textJson != null) {
                                    textTracks.put(textJson);
                                }
                            break;
                        }
                    }
                }
            }
        }

        try {
            res.put("audioTracks", audioTracks);
            res.put("videoTracks", videoTracks);
            res.put("textTracks", textTracks);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "getTrackInfo: exception", e);
        }
        return res;
    }

    protected static void setDownloadNamespace(String namespace) {
        DownloadManagerUtils.downloadNamespace = namespace;
    }

    /**
     * Plain holder filled by buildDownloadRequest. Any field can be null when its key is missing,
     * and the two maps hold String values.
     */
    static class DownloadRequest {
        public String id;
        public Uri uri;
        public Map drmProperties;
        public JSONObject data;
        public Map drmHeaders;
    }
}
