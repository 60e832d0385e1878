// Stand-in for the NPAW analytics library: an app analytics session. It expires after
// EXPIRY_MS without activity.
package com.npaw.analytics.session;

import com.npaw.core.CoreAnalytics;
import com.npaw.shared.core.params.Param;

import java.util.Collections;
import java.util.UUID;

public class Session {
    public static final long EXPIRY_MS = 30 * 60 * 1000L;

    private final CoreAnalytics core;
    private String sessionId;
    private boolean started;
    private long lastActivityMs;

    public Session(CoreAnalytics core) {
        this.core = core;
    }

    /** Starts a new session, with the session params, unless one is running. */
    public synchronized void start() {
        if (started && !isExpired()) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        started = true;
        registerActivity();
        core.send("/session/start", new SessionParamsProvider(core.getOptions(), core, this).getParams());
    }

    public synchronized void stop() {
        if (!started) {
            return;
        }
        started = false;
        core.send("/session/stop", Collections.singletonMap("sessionId", sessionId));
    }

    public synchronized void registerActivity() {
        lastActivityMs = System.currentTimeMillis();
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized boolean isExpired() {
        return started && System.currentTimeMillis() - lastActivityMs > EXPIRY_MS;
    }

    @Param(priority = 10, key = "sessionId")
    public synchronized String getSessionId() {
        return sessionId;
    }

    public SessionParams getSessionParams() {
        return new SessionParams(core.getOptions(), core.getContext());
    }
}
