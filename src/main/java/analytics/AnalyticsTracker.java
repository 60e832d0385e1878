/*
 * Ties one ExoPlayer to the analytics core that YouboraManager owns. attachPlayer tears down any
 * earlier adapter, then builds a VideoAdapter from the core and the content options and hooks a
 * Media3 player adapter to it. updateOptions pushes new options into that adapter, and
 * detachPlayer destroys it. All three are synchronized on the singleton, so the adapter and the
 * source it reads change together.
 */
package analytics;

import android.util.Log;

import androidx.media3.exoplayer.ExoPlayer;

import app.playback.ContentType;
import app.playback.VideoSource;

import com.facebook.react.bridge.ReactApplicationContext;
import com.npaw.analytics.video.VideoAdapter;
import com.npaw.balancer.Balancer;
import com.npaw.core.CoreAnalytics;
import com.npaw.media3.exoplayer.Media3ExoPlayerAdapter;

import player.YouboraData;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the player's views through the analytics session that YouboraManager holds. One
 * player at a time is tracked; nothing is tracked before YouboraManager.initialize.
 */
public class AnalyticsTracker {

    private static final String TAG = AnalyticsTracker.class.getSimpleName();
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    /**
     * Created once with the tracker and never replaced, so every caller of getBalancer gets the
     * same instance.
     */
    private final Balancer balancer = new Balancer();
    private VideoAdapter videoAdapter;
    private VideoSource source;

    private AnalyticsTracker() {}

    public static AnalyticsTracker getInstance() {
        return INSTANCE;
    }

    public Balancer getBalancer() {
        return balancer;
    }

    public synchronized void attachPlayer(ReactApplicationContext context, ExoPlayer player, YouboraData data, VideoSource source) {
        // Detaching first means that an attach which fails for lack of a core leaves no adapter
        // bound to the previous player.
        detachPlayer();
        CoreAnalytics core = YouboraManager.getInstance().getCore();
        if (core == null) {
            Log.w(TAG, "attachPlayer: analytics not initialized");
            return;
        }
        // Set before contentOptions runs, since contentOptions reads the URL and the content type
        // from this field.
        this.source = source;
        videoAdapter = new VideoAdapter(core, contentOptions(data));
        videoAdapter.setPlayerAdapter(new Media3ExoPlayerAdapter(player));
    }

    public synchronized void updateOptions(YouboraData data) {
        if (videoAdapter != null) {
            videoAdapter.setOptions(contentOptions(data));
        }
    }

    public synchronized void detachPlayer() {
        if (videoAdapter != null) {
            videoAdapter.destroy();
            videoAdapter = null;
        }
    }

    private Map<String, String> contentOptions(YouboraData data) {
        // Copies the JS options so the added keys don't change data.options; a LIVE source adds
        // live=true, any other type adds live=false.
        Map<String, String> options = new HashMap<>(data.options);
        options.put("mediaResource", source.url);
        options.put("live", String.valueOf(source.contentType == ContentType.LIVE));
        return options;
    }
}
