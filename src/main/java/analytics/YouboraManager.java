/*
 * Owns the single analytics core, its session and the app-event API built on them. initialize
 * builds all three in that order from the options, after uninitialize has stopped and dropped any
 * earlier set. The reporting and session methods check the core first and only log when it is
 * missing. Every public method is synchronized on the singleton, so a report never runs while
 * initialize or uninitialize is swapping the fields.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import com.bratator.react.youbora.YouboraOptions;
import com.npaw.analytics.app.AppAnalytics;
import com.npaw.analytics.session.Session;
import com.npaw.core.CoreAnalytics;
import com.npaw.core.options.AnalyticsOptions;

import java.util.Map;

/**
 * The app's analytics session. Calls made before initialize, or after uninitialize, are logged
 * and dropped.
 */
public class YouboraManager {

    private static final String TAG = YouboraManager.class.getSimpleName();
    private static final YouboraManager INSTANCE = new YouboraManager();

    private CoreAnalytics core;
    private Session session;
    private AppAnalytics appAnalytics;

    private YouboraManager() {}

    public static YouboraManager getInstance() {
        return INSTANCE;
    }

    /**
     * Replaces any earlier analytics session with one for this account and these options.
     */
    public synchronized void initialize(Context context, String accountCode, YouboraOptions options) throws Exception {
        // A null options object is rejected before uninitialize runs, so an earlier session keeps
        // running when this call fails.
        if (options == null) {
            throw new IllegalArgumentException("appName, appVersion and enabled are required");
        }
        uninitialize();
        AnalyticsOptions analyticsOptions = new AnalyticsOptions();
        analyticsOptions.setAppName(options.appName);
        analyticsOptions.setAppReleaseVersion(options.appVersion);
        analyticsOptions.setEnabled(options.enabled);
        analyticsOptions.setUsername(options.username);
        // The core is given the application context, which outlives any Activity passed in as
        // context.
        core = new CoreAnalytics(context.getApplicationContext(), accountCode, analyticsOptions);
        // The session takes the core, and the app analytics take both, so they must be built in
        // this order.
        session = new Session(core);
        appAnalytics = new AppAnalytics(core, session);
    }

    public synchronized void reportEvent(String name, Map<String, String> dimensions, Map<String, Double> values) {
        if (isInitialized("reportEvent")) {
            appAnalytics.fireEvent(name, dimensions, values);
        }
    }

    public synchronized void reportNavEvent(String screenName) {
        if (isInitialized("reportNavEvent")) {
            appAnalytics.fireNavigation(screenName);
        }
    }

    public synchronized void startAnalytics() {
        if (isInitialized("startAnalytics")) {
            session.start();
        }
    }

    public synchronized void stopAnalytics() {
        if (isInitialized("stopAnalytics")) {
            session.stop();
        }
    }

    /**
     * The session is stopped before it is dropped, so a later initialize never leaves the old
     * session running. With nothing set, the call only sets null fields to null.
     */
    public synchronized void uninitialize() {
        if (session != null) {
            session.stop();
        }
        core = null;
        session = null;
        appAnalytics = null;
    }

    /**
     * The library core the player's tracker reports through; null before initialize.
     */
    synchronized CoreAnalytics getCore() {
        return core;
    }

    /**
     * Only core is checked: initialize sets it first and then session and appAnalytics, and
     * uninitialize clears all three.
     */
    private boolean isInitialized(String call) {
        if (core == null) {
            Log.w(TAG, call + ": not initialized");
        }
        return core != null;
    }
}
