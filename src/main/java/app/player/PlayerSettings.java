/*
 * load picks the player slot from playerType, using MAIN when it is absent. If the url differs
 * from the slot's current source it starts a new stream; otherwise it adjusts the existing stream.
 * After either branch it applies skip, mute and video visibility, restarts the slot's position
 * notifiers and reports the slot's player id. Each return path reports through the callback once.
 */
package app.player;

import app.core.PlayerError;
import app.core.PlayerResult;
import app.drm.DrmInterceptor;
import app.playback.ContentType;
import app.playback.VideoPlayer;

import android.util.Log;
import android.view.View;

import com.bratator.react.video.NativePlayerView;
import com.bratator.react.video.PlaybackEventFactory;
import com.facebook.react.bridge.UiThreadUtil;

import player.MetadataInfo;
import player.TrickPlayLimits;
import player.YouboraData;

import java.util.Map;

/**
 * Applies the parameters of NativePlayerModule.setParameters: a url starts a new stream in the
 * player type's slot, and rate, position, skip, mute and hideVideo are applied to the stream.
 */
public class PlayerSettings {
    private static final String TAG = "PlayerSettings";

    /**
     * Fields stay null (contentType UNKNOWN) when JS leaves their key out.
     */
    public static class Options {
        public Integer viewId;
        public String url;
        public String playerType;
        public ContentType contentType = ContentType.UNKNOWN;
        public Float playRate;
        public Integer skip;
        public Boolean mute;
        public Boolean dvbMute;
        public Boolean hideVideo;
        public Integer position;
        public Map<String, String> drmProperties;
        public Map<String, String> drmCustomParameters;
        public Map<String, String> drmHeaders;
        public String drmProxyType;
        public Map<String, String> requestHeaders;
        public YouboraData youbora;
        public Boolean enableDebugView;
        public Integer maxVideoHeight;
        public MetadataInfo playingContentMetadata;
        public TrickPlayLimits trickPlayLimitations;
        public PlaybackEventFactory eventHandlerFactory;
    }

    public interface LoadCallback {
        void onResult(PlayerResult result);
    }

    public void load(PlayerManager manager, Options options, LoadCallback callback) {
        PlayerManager.PlayerType type = options.playerType == null
                ? PlayerManager.PlayerType.MAIN : PlayerManager.PlayerType.fromValue(options.playerType);
        // A null from fromValue ends the call with ERR_BAD_PARAM.
        if (type == null) {
            callback.onResult(new PlayerResult(PlayerError.ERR_BAD_PARAM));
            return;
        }

        VideoPlayer player = manager.getCurrentPlayer(type);
        // A url equal to the current source counts as loaded, so sending the same url again does
        // not restart the stream.
        boolean loaded = player != null && options.url != null && options.url.equals(player.getSourceUrl());
        if (options.url != null && !loaded) {
            if (player != null) {
                // The old stream is destroyed before a new player is created in the same slot.
                manager.destroyCurrentStream(type);
            }
            player = manager.createPlayer(type, options);
            if (player == null) {
                callback.onResult(new PlayerResult(PlayerError.ERR_MAPPLAYER_PLAYER_NOT_FOUND));
                return;
            }
            // DRM properties and headers reach the interceptor before start is called; headers are
            // only set when JS gives them.
            DrmInterceptor interceptor = player.getDrmInterceptor();
            if (interceptor != null) {
                interceptor.setProperties(options.drmProperties);
                if (options.drmHeaders != null) {
                    interceptor.setHeaders(options.drmHeaders);
                }
            }
            // Defaults to rate 1 and position 0 when JS leaves them out; the Integer position
            // widens to long.
            player.start(options.playRate != null ? options.playRate : 1f,
                    options.position != null ? options.position : 0L);
        } else if (player == null) {
            Log.e(TAG, "load: no url and no stream of type " + type);
            callback.onResult(new PlayerResult(PlayerError.ERR_BAD_PARAM));
            return;
        } else {
            // UNKNOWN means the key was absent, so the content is only rebuilt when JS sends a
            // type.
            if (options.contentType != ContentType.UNKNOWN) {
                player.setContent(manager.buildContent(options));
            }
            if (options.playRate != null) {
                player.setPlaybackSpeed(options.playRate);
            }
            if (options.position != null) {
                player.setPosition(options.position);
            }
        }

        if (options.skip != null) {
            // Skip is relative to the current position in seconds: at 120 with a skip of -30, the
            // player seeks to 90.
            player.setPosition(player.getPosition() + options.skip);
        }
        if (options.mute != null) {
            player.setAudioMuted(options.mute);
        }
        // This may be null for the given viewId; hideVideo is then ignored.
        NativePlayerView view = manager.getView(options.viewId);
        if (options.hideVideo != null && view != null) {
            // Unboxed here, so the lambda captures a plain boolean.
            boolean hidden = options.hideVideo;
            // Visibility changes run on the UI thread; INVISIBLE keeps the view's layout space,
            // while VISIBLE shows it again.
            UiThreadUtil.runOnUiThread(() -> view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE));
        }
        manager.restartPositionNotifiers(type);
        callback.onResult(new PlayerResult(manager.getPlayerId(type)));
    }
}
