// Stand-in for the NPAW analytics library: one player's views (start, join, pauses, buffering,
// errors, stop), each sent with the content options.
package com.npaw.analytics.video;

import com.npaw.analytics.video.player.PlayerAdapter;
import com.npaw.core.CoreAnalytics;

import java.util.HashMap;
import java.util.Map;

public class VideoAdapter {
    private static final ViewIdProvider VIEW_IDS = new ViewIdProvider();

    private final CoreAnalytics core;
    private Map<String, String> options;
    private PlayerAdapter<?> playerAdapter;
    private String viewCode;
    private long startMs;
    private long bufferStartMs;
    private boolean joined;
    private boolean paused;
    private boolean buffering;

    public VideoAdapter(CoreAnalytics core, Map<String, String> options) {
        this.core = core;
        this.options = new HashMap<>(options);
    }

    public void setOptions(Map<String, String> options) {
        this.options = new HashMap<>(options);
    }

    public void setPlayerAdapter(PlayerAdapter<?> adapter) {
        if (playerAdapter != null) {
            playerAdapter.unregisterListeners();
        }
        playerAdapter = adapter;
        if (adapter != null) {
            adapter.setVideoAdapter(this);
            adapter.registerListeners();
        }
    }

    public void fireStart() {
        if (viewCode != null) {
            return;
        }
        viewCode = String.valueOf(VIEW_IDS.nextViewId());
        startMs = System.currentTimeMillis();
        send("/start", null);
    }

    public void fireJoin() {
        if (viewCode == null || joined) {
            return;
        }
        joined = true;
        send("/joinTime", String.valueOf(System.currentTimeMillis() - startMs));
    }

    public void firePause() {
        if (joined && !paused) {
            paused = true;
            send("/pause", null);
        }
    }

    public void fireResume() {
        if (joined && paused) {
            paused = false;
            send("/resume", null);
        }
    }

    public void fireBufferBegin() {
        if (joined && !buffering) {
            buffering = true;
            bufferStartMs = System.currentTimeMillis();
        }
    }

    public void fireBufferEnd() {
        if (buffering) {
            buffering = false;
            send("/bufferUnderrun", String.valueOf(System.currentTimeMillis() - bufferStartMs));
        }
    }

    public void fireError(String code, String message) {
        fireStart();
        Map<String, String> params = params(null);
        params.put("errorCode", code);
        params.put("msg", message);
        core.send("/error", params);
    }

    public void fireStop() {
        if (viewCode == null) {
            return;
        }
        send("/stop", null);
        viewCode = null;
        joined = paused = buffering = false;
    }

    /** Stops the view and lets the player go. */
    public void destroy() {
        fireStop();
        setPlayerAdapter(null);
    }

    private void send(String service, String duration) {
        core.send(service, params(duration));
    }

    private Map<String, String> params(String duration) {
        Map<String, String> params = new HashMap<>(options);
        params.put("code", viewCode);
        if (duration != null) {
            params.put("duration", duration);
        }
        if (playerAdapter != null) {
            params.put("playhead", String.valueOf(playerAdapter.getPlayhead()));
            params.put("mediaDuration", String.valueOf(playerAdapter.getDuration()));
        }
        return params;
    }
}
