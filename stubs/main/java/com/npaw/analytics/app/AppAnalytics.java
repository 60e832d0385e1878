// Stand-in for the NPAW analytics library: app events and navigation, sent only while the
// session is started.
package com.npaw.analytics.app;

import android.util.Log;

import com.npaw.analytics.session.Session;
import com.npaw.core.CoreAnalytics;

import java.util.HashMap;
import java.util.Map;

public class AppAnalytics {
    private static final String TAG = "AppAnalytics";

    private final CoreAnalytics core;
    private final Session session;
    private final AppAnalyticsFlags flags;

    public AppAnalytics(CoreAnalytics core, Session session) {
        this.core = core;
        this.session = session;
        this.flags = new AppAnalyticsFlags(session);
    }

    public void fireEvent(String name, Map<String, String> dimensions, Map<String, Double> values) {
        Map<String, String> params = AppUtils.populateMetricsParams(values, new HashMap<>());
        AppUtils.populateDimensionsParams(dimensions, params);
        send("/session/event", AppUtils.populateEventNameParams(name, params));
    }

    public void fireNavigation(String screenName) {
        send("/session/nav", AppUtils.populateScreenNameParams(screenName, new HashMap<>()));
    }

    private void send(String service, Map<String, String> params) {
        if (!flags.isStarted()) {
            Log.w(TAG, service + " not sent: no started session");
            return;
        }
        session.registerActivity();
        params.put("sessionId", session.getSessionId());
        core.send(service, params);
    }
}
