/*
 * Bridges JS playback calls to a shared PlayerManager. setParameters turns a JS source map into
 * PlayerSettings.Options through getPlaybackParameters and hands it to loadContent. It then
 * settles the promise from the callback with a streamId map. The other methods each call one
 * PlayerManager method directly, some after parsing the player type, and turn the outcome into
 * resolve or reject. Every Options built here carries the one PlaybackEventFactory made in the
 * constructor, so playback events from all loads go out through the same React context.
 */
package com.bratator.react.video;

import app.playback.ContentType;
import app.playback.ThumbnailInfo;

import app.player.PlayerManager;
import app.player.PlayerSettings;
import player.MetadataInfo;
import player.TrickPlayLimits;
import player.YouboraData;

import app.core.PlayerResult;

import utils.ReadableMapUtils;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.util.HashMap;
import java.util.Map;

public class NativePlayerModule extends ReactContextBaseJavaModule {
    private static final String TAG = "NativePlayerModule";
    /**
     * Stream id reported to JS whenever no stream was started, both on bad arguments and on a
     * failed load.
     */
    private static final int INVALID_STREAM_ID = -1;

    private static final String KEY_URL = "url";
    private static final String PLAYER_TYPE = "playerType";
    private static final String CONTENT_TYPE = "contentType";
    private static final String PLAY_RATE = "playRate";
    private static final String SKIP = "skip";
    private static final String MUTE = "mute";
    private static final String DVB_MUTE = "dvbMute";
    private static final String HIDE_VIDEO = "hideVideo";
    private static final String POSITION = "position";
    private static final String ENABLE_DEBUG_VIEW = "enableDebugView";
    private static final String DRM_PROPERTIES = "drmProperties";
    private static final String DRM_CUSTOM_PARAMETERS = "drmCustomParameters";
    private static final String DRM_HEADERS = "drmHeaders";
    private static final String DRM_PROXY_TYPE = "drmProxyType";
    private static final String REQUEST_HEADERS = "requestHeaders";
    private static final String YOUBORA = "youbora";
    private static final String MAX_VIDEO_HEIGHT = "maxVideoHeight";
    private static final String PLAYING_CONTENT_METADATA = "playingContentMetadata";
    private static final String TRICKPLAY_LIMITATIONS = "trickPlayLimitations";


    /**
     * Supplied by the caller and shared; this module never creates or replaces it.
     */
    private final PlayerManager playerController;
    /**
     * Created once per module from the React context and attached to every Options built here.
     */
    private final PlaybackEventFactory eventHandlerFactory;

    /**
     * Wraps a stream id as the JS object {streamId: n}. Error paths add more keys to the returned
     * map before rejecting.
     */
    private class StreamIdResult {
        public int streamId;

        StreamIdResult(int streamId) {
            this.streamId = streamId;
        }

        public WritableMap toWritableMap() {
            WritableMap map = new WritableNativeMap();
            map.putInt("streamId", this.streamId);

            return map;
        }
    }

    public NativePlayerModule(ReactApplicationContext reactContext, PlayerManager playerController) {
        super(reactContext);
        this.playerController = playerController;
        this.eventHandlerFactory = new PlaybackEventFactory(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }


    /**
     * Copies only the keys present in sourceMap onto a fresh Options and leaves every other field
     * as Options constructs it. viewId is always set, so an empty map yields Options with just
     * viewId and the event factory.
     */
    private PlayerSettings.Options getPlaybackParameters(Integer viewId, ReadableMap sourceMap) {
        PlayerSettings.Options options = new PlayerSettings.Options();
        options.viewId = viewId;

        if (sourceMap.hasKey(KEY_URL)) {
            options.url = sourceMap.getString(KEY_URL);
        }
        if (sourceMap.hasKey(PLAYER_TYPE)) {
            options.playerType = sourceMap.getString(PLAYER_TYPE);
        }
        if (ReadableMapUtils.hasValue(sourceMap, CONTENT_TYPE)) {
            String contentType = sourceMap.getString(CONTENT_TYPE);
            // valueOf matches enum constant names exactly, so an unknown name or different letter
            // case is logged and leaves contentType unset without stopping the load.
            try {
                options.contentType = ContentType.valueOf(contentType);
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "getPlaybackParameters: invalid contentType: " + contentType);
            }
        }
        if (ReadableMapUtils.hasValue(sourceMap, PLAY_RATE)) {
            // The JS number arrives as a double and is narrowed to float here.
            options.playRate = (float) sourceMap.getDouble(PLAY_RATE);
        }
        if (ReadableMapUtils.hasValue(sourceMap, SKIP)) {
            // Bridge numbers are read as int here, so a fractional skip loses its fraction.
            options.skip = sourceMap.getInt(SKIP);
        }
        if (ReadableMapUtils.hasValue(sourceMap, MUTE)) {
            options.mute = sourceMap.getBoolean(MUTE);
        }
        if (ReadableMapUtils.hasValue(sourceMap, DVB_MUTE)) {
            options.dvbMute = sourceMap.getBoolean(DVB_MUTE);
        }
        if (ReadableMapUtils.hasValue(sourceMap, HIDE_VIDEO)) {
            options.hideVideo = sourceMap.getBoolean(HIDE_VIDEO);
        }
        if (ReadableMapUtils.hasValue(sourceMap, POSITION)) {
            // Read as int like skip, so a position of 12.9 arrives as 12.
            options.position = sourceMap.getInt(POSITION);
        }
        // A key that is present but null skips the block, so drmProperties stays unset rather than
        // becoming an empty map.
        if (sourceMap.hasKey(DRM_PROPERTIES)) {
            ReadableMap drmMap = sourceMap.getMap(DRM_PROPERTIES);
            if (drmMap != null) {
                options.drmProperties = new HashMap<>();
                for(Map.Entry<String, Object> entry:drmMap.toHashMap().entrySet()) {
                    // Every non-null value is stored as its toString; a null value is left out.
                    // Bridge numbers arrive as Double, so a JS value of 30 becomes "30.0".
                    if(entry.getValue() != null) {
                        options.drmProperties.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }
        // Custom parameters, DRM headers and request headers below are copied the same way as
        // drmProperties, each into its own new HashMap of string values.
        if (sourceMap.hasKey(DRM_CUSTOM_PARAMETERS)) {
            ReadableMap drmMap = sourceMap.getMap(DRM_CUSTOM_PARAMETERS);
            if (drmMap != null) {
                options.drmCustomParameters = new HashMap<>();
                for(Map.Entry<String, Object> entry:drmMap.toHashMap().entrySet()) {
                    if(entry.getValue() != null) {
                        options.drmCustomParameters.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

        if(sourceMap.hasKey(DRM_HEADERS)) {
            ReadableMap drmMap = sourceMap.getMap(DRM_HEADERS);
            if (drmMap != null) {
                options.drmHeaders = new HashMap<>();
                for(Map.Entry<String, Object> entry:drmMap.toHashMap().entrySet()) {
                    if(entry.getValue() != null) {
                        options.drmHeaders.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

        if(sourceMap.hasKey(DRM_PROXY_TYPE)) {
            // drmProxyType is passed on as given, with no check against any known set.
            options.drmProxyType = sourceMap.getString(DRM_PROXY_TYPE);
        }

        if(sourceMap.hasKey(REQUEST_HEADERS)) {
            ReadableMap headersMap = sourceMap.getMap(REQUEST_HEADERS);
            if(headersMap != null) {
                options.requestHeaders = new HashMap<>();
                for(Map.Entry<String, Object> entry:headersMap.toHashMap().entrySet()) {
                    if(entry.getValue() != null) {
                        options.requestHeaders.put(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        }

        // The youbora, playingContentMetadata and trickPlayLimitations maps are parsed by their
        // own fromMap methods. A null map leaves the field unset.
        if(sourceMap.hasKey(YOUBORA)) {
            ReadableMap youboraMap = sourceMap.getMap(YOUBORA);
            if (youboraMap != null) {
                options.youbora = YouboraData.fromMap(youboraMap);
            }
        }

        if(sourceMap.hasKey(ENABLE_DEBUG_VIEW)) {
            options.enableDebugView = sourceMap.getBoolean(ENABLE_DEBUG_VIEW);
        }

        if(sourceMap.hasKey(MAX_VIDEO_HEIGHT)) {
            options.maxVideoHeight = sourceMap.getInt(MAX_VIDEO_HEIGHT);
        }

        if(sourceMap.hasKey(PLAYING_CONTENT_METADATA)) {
            ReadableMap metadataMap = sourceMap.getMap(PLAYING_CONTENT_METADATA);
            if(metadataMap != null) {
                options.playingContentMetadata = MetadataInfo.fromMap(metadataMap);
            }
        }

        if(sourceMap.hasKey(TRICKPLAY_LIMITATIONS)) {
            ReadableMap trickMap = sourceMap.getMap(TRICKPLAY_LIMITATIONS);
            if(trickMap != null) {
                options.trickPlayLimitations = TrickPlayLimits.fromMap(trickMap);
            }
        }

        // Set last and unconditionally, so even a minimal source map gets the shared event
        // factory.
        options.eventHandlerFactory = this.eventHandlerFactory;
        return options;
    }

    @ReactMethod
    void setParameters(Integer viewId, ReadableMap paramsMap, Promise promise) {
        // Rejects before touching the player when either argument is missing. It uses the same
        // {streamId: -1} shape as load errors, so JS handles both alike.
        if(viewId == null || paramsMap == null) {
            Log.e(TAG, "Error invalid parameters");
            promise.reject("", new StreamIdResult(INVALID_STREAM_ID).toWritableMap());
            return;
        }
        // Only the parameter names are logged, values may carry DRM or request credentials
        Log.d(TAG, "start: viewId: " + viewId + " parameters: " + paramsMap.toHashMap().keySet());
        PlayerSettings.Options options = this.getPlaybackParameters(viewId, paramsMap);
        // The promise is settled only inside this callback, so it stays pending until
        // PlayerManager reports back.
        this.playerController.loadContent(options, (PlayerResult result) -> {
            if(result.hasError()) {
                Log.e(TAG, "Error setting parameters: " + result.error.getMessage());
                // Example rejection map: {streamId: -1, errorCode: code}, plus extra only when the
                // error supplies one.
                WritableMap wmap = new StreamIdResult(INVALID_STREAM_ID).toWritableMap();
                wmap.putInt("errorCode", result.error.getCode());
                if(result.error.getExtra() != null) {
                    wmap.putString("extra", result.error.getExtra());
                }
                promise.reject("", wmap);
                return;
            }
            // On success the resolved map carries the stream id that PlayerManager assigned, for
            // example {streamId: 3}.
            promise.resolve(new StreamIdResult(result.streamId).toWritableMap());
        });
    }

    @ReactMethod
    public void updateThumbnail(String playerType, Double position, Promise promise) {
        Log.d(TAG, "updateThumbnail: " + playerType + "|" + position);
        // The fractional part is dropped, so 180.7 requests position 180.
        ThumbnailInfo info = this.playerController.getThumbnail(playerType, position.longValue());
        // A null thumbnail is the only failure signal here. On success the resolved value is
        // whatever map ThumbnailInfo.getMap builds.
        if(info == null) {
            promise.reject("", "failed to get thumbnail");
            return;
        }

        promise.resolve(info.getMap());
    }

    @ReactMethod
    public void setPlaybackBoundaries(String playerType, Double uncroppedFrom,
                           Double uncroppedTo, Promise promise) {
        Log.d(TAG, "setPlaybackBoundaries: " + uncroppedFrom + "|" + uncroppedTo + "|" + playerType);
        // Both bounds are cut to whole numbers. playerType goes to PlayerManager as the raw
        // string, with no parsing here.
        PlayerResult result = playerController.setPlaybackBoundaries(playerType, uncroppedFrom.longValue(), uncroppedTo.longValue());
        if(result.hasError()) {
            Log.e(TAG, "Error setPlaybackBoundaries: " + result.error.getMessage());
            // Failures reject with an empty code and message, so JS learns only that the call
            // failed; the details are in the log.
            promise.reject("", "");
            return;
        }
        promise.resolve(new StreamIdResult(result.streamId).toWritableMap());
    }

    @ReactMethod
    void switchPlayerView(Integer toViewId, Integer fromViewId, String playerType, Promise promise) {
        // fromValue returns null for unknown names, and the call is rejected before any view is
        // touched.
        PlayerManager.PlayerType type = PlayerManager.PlayerType.fromValue(playerType);
        if(type == null) {
            promise.reject("", "Invalid playerType!");
            return;
        }

        // JS passes the target view first, but swapPlayerViews takes the source view first.
        playerController.swapPlayerViews(fromViewId, toViewId, type);
        // Resolves with no value because swapPlayerViews returns nothing to report.
        promise.resolve(null);
    }

    @ReactMethod
    public void setCurrentAudioTrack(String playerType, String id, String type, String language, Promise p) {
        Log.i(TAG, "setCurrentAudioTrack: (" + playerType + "," + id + "," + type + "," + language + ")");
        // There are three failure outcomes. An unknown playerType and a false result each reject
        // with their own message. A missing player surfaces as PlayerNotFoundException and is
        // rejected as "No stream".
        PlayerManager.PlayerType pType = PlayerManager.PlayerType.fromValue(playerType);
        if(pType == null) {
            p.reject("", "Invalid playerType: " + playerType);
            return;
        }
        try {
            boolean result = playerController.setCurrentAudioTrack(pType, id, type, language);
            // Logged only when the call returned, whichever way.
            Log.i(TAG, "setCurrentAudioTrack: ended");
            if (result) {
                p.resolve(null);
            } else {
                p.reject("", "Unable to change audio track");
            }
        } catch (PlayerManager.PlayerNotFoundException e) {
            p.reject("", "No stream");
        }
    }

    @ReactMethod
    public void setCurrentSubtitleTrack(String playerType, String id, String language, Promise p) {
        Log.i(TAG, "setCurrentSubtitleTrack: (" + playerType + "," + id + "," + language + ")");
        // Follows setCurrentAudioTrack without a track type: the same player type check and the
        // same false and not-found rejections.
        PlayerManager.PlayerType pType = PlayerManager.PlayerType.fromValue(playerType);
        if(pType == null) {
            p.reject("", "Invalid playerType: " + playerType);
            return;
        }
        try {
            boolean result = playerController.setCurrentSubtitleTrack(pType, id, language);
            Log.i(TAG, "setCurrentSubtitleTrack: ended");
            if (result) {
                p.resolve(null);
            } else {
                p.reject("", "Unable to change subtitle track");
            }
        } catch (PlayerManager.PlayerNotFoundException e) {
            p.reject("", "No stream");
        }
    }
}
