/*
 * Gives JavaScript access to device-level services: installed apps, system notifications, process
 * exit history, advertising identifiers, DRM capability, intents that open apps, system settings,
 * the search assistant, and several vendor calls delegated to OemSystemModuleImpl. Most React
 * methods settle their promise on the calling thread, while closeApp moves to the UI queue thread.
 * Native code reaches JS in the other direction through sendEvent, driven by the package receiver
 * and by public hooks such as onLowMemory, onNewNotification and onSearch. Search is a round trip:
 * onSearch stores a callback under a fresh id and emits that id, and sendSearchResult later finds
 * the callback by the same id.
 */
package com.bratator.systemModule;

import core.NativeApplicationManager;
import core.NativeApplicationManagerImpl;

import oem.OemSystemModuleImpl;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import certs.CertException;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JSApplicationIllegalArgumentException;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import player.DrmUtils;

import com.facebook.react.module.annotations.ReactModule;

import ads.AdvertisingIdHelper;

@ReactModule(name = "NativeSystemModule")
public class NativeSystemModule extends ReactContextBaseJavaModule {

    static final private String TAG = NativeSystemModule.class.getSimpleName();

    private final ReactContext mReactContext;
    /**
     * Pending search callbacks, keyed by the id sent with each search event. The synchronized
     * wrapper makes each put and get atomic across threads.
     */
    private final Map<Integer, SearchCallback> handlers;
    /**
     * Holds the last id handed out. Only onSearch changes it, and it pre-increments, so the first
     * request gets id 1.
     */
    private Integer requestIdCounter = 0;
    /**
     * Holds a screen id set by native code until JS reads it once through getStartScreenId. Null
     * means none is pending.
     */
    private Integer startScreenId;
    private final OemSystemModuleImpl oemSystemModule = new OemSystemModuleImpl();
    private final NativeApplicationManager nativeApplicationManager = new NativeApplicationManagerImpl();
    private static final String TALKBACK_SERVICE_NAME =
            "com.google.android.marvin.talkback/.TalkBackService";

    NativeSystemModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mReactContext = getReactApplicationContext();
        this.handlers = Collections.synchronizedMap(new HashMap());
    }

    /**
     * The system's package broadcasts, heard while the module lives: an app added, removed or
     * replaced reaches JS as nativeApplicationsChanged.
     */
    private final BroadcastReceiver packagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPackagesChanged();
        }
    };

    @Override
    public void initialize() {
        super.initialize();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        mReactContext.registerReceiver(packagesReceiver, filter);
    }

    @Override
    public void invalidate() {
        // Removes the receiver registered in initialize. Android throws IllegalArgumentException
        // when unregistering a receiver that was never registered, so this relies on initialize
        // having run first.
        mReactContext.unregisterReceiver(packagesReceiver);
        super.invalidate();
    }

    private void disableAccessibilityServices() {
        Settings.Secure.putString(
                mReactContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                ""
        );
        Settings.Secure.putString(
                mReactContext.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                "0"
        );
    }
    private void enableAccessibilityService(final String packageName) {
        Settings.Secure.putString(
                mReactContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                packageName
        );
        Settings.Secure.putString(
                mReactContext.getContentResolver(),
                Settings.Secure.ACCESSIBILITY_ENABLED,
                "1"
        );
    }

    /**
     * Queries the notifications provider and closes the cursor through try-with-resources once the
     * map is built. A null cursor yields an empty map.
     */
    private ReadableMap getNotificationsFromAndroid() {
        final ContentResolver resolver = mReactContext.getContentResolver();
        try (final Cursor cursor = resolver.query(
                NotificationsContract.CONTENT_URI,
                NotificationsContract.PROJECTION,
                null,
                null,
                null
        )) {
            return getNotificationsFromCursor(cursor);
        }
    }

    /**
     * Builds a map keyed by row position as a string, so rows 0 and 1 become keys "0" and "1". A
     * row whose reads throw, such as one missing a required column, is logged and skipped, which
     * leaves a gap in the keys.
     */
    private WritableMap getNotificationsFromCursor(Cursor cursor) {
        WritableMap notifications = Arguments.createMap();

        if (cursor != null && cursor.moveToFirst()) {
            Log.v(TAG, DatabaseUtils.dumpCursorToString(cursor));

            do {
                try {
                    WritableMap notification = Arguments.createMap();
                    notification.putString("id", cursor.getString(cursor.getColumnIndexOrThrow("sbn_key")));
                    notification.putString("title", cursor.getString(cursor.getColumnIndexOrThrow("title")));
                    notification.putString("text", cursor.getString(cursor.getColumnIndexOrThrow("text")));

                    final byte[] icon = cursor.getBlob(cursor.getColumnIndexOrThrow("small_icon"));
                    notification.putString("icon", Base64.encodeToString(icon, Base64.DEFAULT));

                    // These columns are optional: getColumnIndex returns -1 when a column is
                    // absent, and an absent column reads as false.
                    final int dismissibleIndex = cursor.getColumnIndex("dismissible");
                    boolean dismissible = dismissibleIndex >= 0 && cursor.getInt(dismissibleIndex) == 1;
                    final int ongoingIndex = cursor.getColumnIndex("ongoing");
                    boolean ongoing = ongoingIndex >= 0 && cursor.getInt(ongoingIndex) == 1;

                    // A notification counts as dismissable only when it is marked dismissible and
                    // is not ongoing. For example, dismissible=1 with ongoing=1 gives false.
                    notification.putBoolean("isDismissable", dismissible && !ongoing);

                    final int actionableIndex = cursor.getColumnIndex("has_content_intent");
                    notification.putBoolean("isClickable", actionableIndex >= 0 && cursor.getInt(actionableIndex) == 1);

                    notifications.putMap(Integer.toString(cursor.getPosition()), notification);
                } catch (Exception e) {
                    Log.e(TAG, "getNotificationsFromCursor", e);
                }
            } while (cursor.moveToNext());
        }
        return notifications;
    }

    /**
     * Broadcasts the action to one fixed package, passing the key as the sbn_key extra, which
     * matches the column the id was read from.
     */
    private void sendAction(String key, String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.google.android.tvrecommendations");
        intent.putExtra("sbn_key", key);
        mReactContext.sendBroadcast(intent);
    }

    /**
     * params may be null for events that carry no data, such as lowMemoryStateDetected and
     * nativeApplicationsChanged.
     */
    private void sendEvent(String eventName, ReadableMap params) {
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

    @ReactMethod
    public void checkFirstBoot(final Promise promise) {
        // The promise resolves only when the vendor implementation invokes the callback, and no
        // rejection path is wired here.
        oemSystemModule.checkFirstBoot(mReactContext, promise::resolve);
    }

    @ReactMethod
    public void closeApp(final Promise promise) {
        Log.d(TAG, "closeApp");
        // The current activity is looked up and finished on the UI queue thread. finishAffinity
        // closes this activity and those below it in the current task that share its affinity.
        getReactApplicationContext().runOnUiQueueThread(() -> {
            final Activity activity = mReactContext.getCurrentActivity();

            if (activity == null) {
                promise.reject("", "closeApp: Activity not found");
                return;
            }
            activity.finishAffinity();
            promise.resolve("");
        });
    }

    @ReactMethod
    public void dismissNativeNotification(String id, Promise promise) {
        Log.d(TAG, "dismissNativeNotification for key: " + id);
        sendAction(id, "com.android.tv.action.DISMISS_NOTIFICATION");
        promise.resolve(null);
    }

    @ReactMethod
    public void getEthernetMacAddress(final Promise promise) {
        // Success resolves with whatever the first callback receives. A failure arrives through
        // the second callback and rejects with a wrapped message.
        oemSystemModule.getEthernetMacAddress(
                mReactContext,
                promise::resolve,
                (exception) -> {
                    Log.e(TAG, "getEthernetMacAddress: unable to get ethernet MAC address", exception);
                    promise.reject(new RuntimeException("Unable to get ethernet MAC address: " + exception.getMessage()));
                }
        );
    }

    @ReactMethod
    public void getIFAParameters(final Promise promise) {
        final WritableMap params = Arguments.createMap();
        final String ifa;
        final String ifaType;
        final boolean limitAdTrackingEnabled;

        // Devices from one manufacturer read the identifier and opt-out flag from secure settings
        // and tag them afai. All other devices use AdvertisingIdHelper and tag them aaid. On
        // either path a failed lookup rejects and returns before params is filled.
        if ("amazon".equalsIgnoreCase(Build.MANUFACTURER)) {
            // Amazon devices expose the advertising ID through secure settings

            try {
                final ContentResolver contentResolver = mReactContext.getContentResolver();
                ifa = android.provider.Settings.Secure.getString(contentResolver, "advertising_id");
                ifaType = "afai";
                // getInt throws SettingNotFoundException when the key is absent, and any non-zero
                // value means tracking is limited. getString returns null rather than throwing, so
                // ifa can be null.
                limitAdTrackingEnabled = android.provider.Settings.Secure.getInt(contentResolver, "limit_ad_tracking") != 0;
            } catch (Settings.SettingNotFoundException e) {
                Log.e(TAG, "getIFAParameters Amazon exception: ", e);
                promise.reject("", "getIFAParameters: SettingNotFoundException");
                return;
            }
        } else {
            final AdvertisingIdHelper.Info info;

            try {
                info = AdvertisingIdHelper.getAdvertisingInfo(mReactContext);
            } catch (IOException | CertException e) {
                Log.e(TAG, "getIFAParameters exception:", e);
                promise.reject("", "getIFAParameters: exception");
                return;
            }

            if (info == null) {
                Log.e(TAG, "getIFAParameters info is null");
                promise.reject("", "getIFAParameters: null info");
                return;
            }

            ifa = info.getId();
            ifaType = "aaid";
            limitAdTrackingEnabled = info.isLimitAdTrackingEnabled();
        }

        params.putString("ifa", ifa);
        params.putString("ifaType", ifaType);
        params.putBoolean("limitAdTracking", limitAdTrackingEnabled);

        promise.resolve(params);
    }

    /**
     * Returns null before Android R, when there is no current activity, when no exit record
     * exists, or when ExitInfoMapper.from gives null. A null package, pid 0 and maximum 0 ask for
     * every recorded exit of this app. Entries come newest first, so index 0 is the latest.
     */
    public ReadableMap getMostRecentNativeExitInfo() {
        final Activity currentActivity = getCurrentActivity();
        if (currentActivity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return null;
        }

        final ActivityManager activityManager =
                (ActivityManager)currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ApplicationExitInfo> exitInfoList =
                activityManager.getHistoricalProcessExitReasons(null, 0, 0);
        if (exitInfoList.isEmpty()) {
            return null;
        }

        final ExitInfoMapper exitInfo = ExitInfoMapper.from(exitInfoList.get(0));
        if (exitInfo == null) {
            return null;
        }

        return exitInfo.toReadableMap();
    }

    @Override
    public String getName() {
        return "NativeSystemModule";
    }

    @ReactMethod
    public void getNativeApplications(final Promise promise) {
        try {
            // Any exception from the manager becomes a rejection instead of reaching the bridge.
            promise.resolve(nativeApplicationManager.getApplications());
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getNativeExitInfo(final Promise promise) {
        promise.resolve(getMostRecentNativeExitInfo());
    }

    @ReactMethod
    public void getNativeNotifications(Promise promise) {
        Log.d(TAG, "getNativeNotifications");
        // The permission is checked before the provider is queried, and the call rejects when the
        // permission is not granted.
        if (mReactContext.checkCallingOrSelfPermission("android.permission.ACCESS_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "MainActivityHelper: ACCESS_NOTIFICATIONS permission needed");
            promise.reject("", "ACCESS_NOTIFICATIONS permission needed.");
            return;
        }
        promise.resolve(getNotificationsFromAndroid());
    }

    @ReactMethod
    public void getSerial(final Promise promise) {
        promise.resolve(Build.SERIAL);
    }

    @ReactMethod
    public void getSerialNumber(final Promise promise) {
        oemSystemModule.getSerialNumber(mReactContext, promise::resolve);
    }

    @ReactMethod
    public void getStartScreenId(Promise promise) {
        // The value is read once: the pending id is returned and then cleared, so a second call
        // resolves null until setStartScreenId runs again.
        promise.resolve(startScreenId);
        startScreenId = null;
    }

    @ReactMethod
    public void getSupportedDRMs(final Promise promise) {
        // Resolves an array with one entry holding type, securityLevel and the two HDCP versions.
        // All four values are read from the same MediaDrm, which is released before the promise
        // resolves.
        try {
            final WritableMap drmInfo = new WritableNativeMap();
            final WritableArray drmInfos = Arguments.createArray();
            final MediaDrm mediaDrm = DrmUtils.createMediaDrm();
            drmInfo.putString("type", "widevine");
            drmInfo.putInt("securityLevel", DrmUtils.getSecurityLevel(mediaDrm));
            drmInfo.putString("maxHdcpVersion", DrmUtils.getMaxHdcpVersion(mediaDrm));
            drmInfo.putString("connectedHdcpVersion", DrmUtils.getConnectedHdcpVersion(mediaDrm));
            drmInfos.pushMap(drmInfo);

            Log.d(TAG, "getDRMInfo:" + drmInfos);
            DrmUtils.release(mediaDrm);
            promise.resolve(drmInfos);
        } catch (UnsupportedSchemeException e) {
            // Widevine not supported, return an empty array
            Log.d(TAG, "Device does not support Widevine" + e);
            promise.resolve(Arguments.createArray());
        }
    }


    @ReactMethod
    public void initializeNanoCDN(final String operatorID, final Promise promise) {
        // Resolves with a fixed string as soon as the vendor call returns, and no failure path is
        // wired here.
        oemSystemModule.initializeNanoCDN(mReactContext, operatorID);
        promise.resolve("initializeNanoCDN");
    }

    @ReactMethod
    public void invokeNativeNotificationsAction(final String id, Promise promise) {
        Log.d(TAG, "invokeNativeNotificationsAction for key: " + id);
        sendAction(id, "com.android.tv.action.OPEN_NOTIFICATION");
        promise.resolve(null);
    }

    @ReactMethod
    public void isDVBCapable(final Promise promise) {
        // Always resolves false, and no device check is made.
        promise.resolve(false);
    }

    @ReactMethod
    public void isLauncher(final Promise promise) {
        // Always resolves false, and no device check is made.
        promise.resolve(false);
    }


    /**
     * Event emitters
     */

    public void onLowMemory() {
        sendEvent("lowMemoryStateDetected", null);
    }

    public void onNewNotification(final Cursor cursor) {
        // Converts the given cursor into the same map shape that getNativeNotifications returns.
        // The cursor is not closed here.
        sendEvent("nativeNotificationsListChanged", getNotificationsFromCursor(cursor));
    }

    public void onPackagesChanged() {
        sendEvent("nativeApplicationsChanged", null);
    }

    public void onSearch(String searchTerm, SearchCallback callback) {
        final WritableMap params = Arguments.createMap();
        // Each search gets the next id, and its callback is stored before the event is emitted, so
        // a quick sendSearchResult for that id finds it.
        final int id = ++requestIdCounter;
        params.putString("searchTerm", searchTerm);
        params.putInt("id", id);
        Log.d(TAG, "onSearch: " + searchTerm + " " + params);

        this.handlers.put(id, callback);
        sendEvent("search", params);
    }

    @ReactMethod
    public void openNativeApplication(final String packageName, final Promise promise) {
        try {
            nativeApplicationManager.openApplication(packageName);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void openNativeApplicationLink(final String uri, final Promise promise) {
        // Null or empty input rejects before any parsing.
        if (uri == null || uri.isEmpty()) {
            promise.reject(new JSApplicationIllegalArgumentException("Invalid URL: " + uri));
            return;
        }

        try {
            final Activity currentActivity = getCurrentActivity();
            final String packageName = mReactContext.getPackageName();
            final Intent intent = new Intent();
            String openingPackage;

            final URI urlObject = new URI(uri);
            String host = urlObject.getHost();
            if (host != null && host.startsWith("www.")) {
                host = host.substring(4);
            }
            if ("netflix.com".equals(host)) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
                intent.putExtra("source", "30");
            } else {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(uri));
            }
            // Resolves which activity would handle the intent. When nothing matches,
            // openingPackage is set to an empty string.
            final ComponentName componentName = intent.resolveActivity(getReactApplicationContext().getPackageManager());
            if (componentName != null) {
                openingPackage = componentName.getPackageName();
            } else {
                openingPackage = "";
            }

            // When there is no current activity, or another app handles the link, the target
            // starts in a fresh task. A link this app handles while an activity is present opens
            // in the current task.
            if (currentActivity == null || !packageName.equals(openingPackage)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }

            // A handler whose package name contains "frameworkpackagestubs" counts as unusable and
            // rejects. An empty openingPackage passes this check, and startActivity then throws
            // for the missing handler, which rejects through the catch.
            if (!(openingPackage.toLowerCase().contains("frameworkpackagestubs"))) {
                if (currentActivity != null) {
                    currentActivity.startActivity(intent);
                } else {
                    mReactContext.startActivity(intent);
                }
                promise.resolve(null);
            } else {
                promise.reject(new JSApplicationIllegalArgumentException("Could not open URL '" + uri));
            }
        } catch (Exception e) {
            promise.reject(new JSApplicationIllegalArgumentException("Could not open URL '" + uri + "': " + e.getMessage()));
        }
    }

    @ReactMethod
    public void openSystemSettings(final Promise promise) {
        Log.d(TAG, "openSystemSettings");

        final Intent intent = new Intent(Settings.ACTION_SETTINGS);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mReactContext.startActivity(intent);

        promise.resolve(null);
    }

    @ReactMethod
    public void sendSearchResult(String searchTerm, int id, Promise promise) {
        Log.d(TAG, "sendSearchResult for: " + id);
        // Looks up the callback that onSearch stored for this id, and an unknown id rejects. The
        // entry stays in the map after use, so the same id can be answered again.
        final SearchCallback callback = this.handlers.get(id);
        if (callback != null) {
            callback.onSearchResult(searchTerm);
            promise.resolve(null);
            return;
        }
        Log.e(TAG, "sendSearchResult: no callback for request: " + id);
        promise.reject("", "sendSearchResult: no callback for request: " + id);
    }

    @ReactMethod
    public void setScreenReaderState(boolean enabled, Promise promise) {
        Log.w(TAG, "setScreenReaderState - blocked for non-launcher device");
        // Always rejects, and no setting is changed.
        promise.reject("", "setScreenReaderState - blocked for non-launcher device");
    }

    public void setStartScreenId(Integer screenId) {
        Log.e(TAG, "setStartScreenId: " + screenId);
        // Stores the id for a single later read by getStartScreenId.
        startScreenId = screenId;
    }
    @ReactMethod
    public void startSearchAssistant(final Promise promise) {
        Log.d(TAG, "startSearchAssistant");

        final Intent intent = new Intent(Intent.ACTION_ASSIST);
        // NEW_TASK is needed here for the same reason as in openSystemSettings: the start comes
        // from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mReactContext.startActivity(intent);

        promise.resolve(null);
    }

    /**
     * Implemented by the native caller of onSearch. It receives the string that JS sends back
     * through sendSearchResult for the matching id.
     */
    public interface SearchCallback {
        void onSearchResult(String result);
    }
}
