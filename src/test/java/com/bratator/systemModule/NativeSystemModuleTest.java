/*
 * Launches the whole app with its main activity and drives the system module through the JS
 * bridge, checking what each call resolves to, rejects with, or makes Android do. Robolectric
 * shadows supply the notification provider, package manager, activity manager and advertising id,
 * and they record the intents and broadcasts the module sends so the tests can read them back.
 * JUnit builds a new instance for each test, so the fields give each test a freshly launched app.
 */
package com.bratator.systemModule;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.Settings;

import com.bratator.MainActivity;
import com.bratator.MainApplication;
import com.bratator.StartApp;

import common.RemoteControlHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

import stubs.ShadowAdvertisingIdClient;
import stubs.TvNotificationsProvider;

@RunWith(RobolectricTestRunner.class)
public class NativeSystemModuleTest {
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    private final JsSide js = StartApp.launch(controller);
    private final Activity activity = controller.get();

    /** The resolved value, or the rejection's message. */
    private Object call(String method, Object... args) {
        JsSide.Promise promise = js.call("NativeSystemModule", method, args).await();
        // Folding both outcomes into one value lets an assertion compare successes and failures
        // the same way; a resolved null stays null.
        return promise.isResolved() ? promise.value() : promise.message();
    }

    private String nextStarted() {
        // Takes the oldest intent Robolectric recorded as started; call this only after a start is
        // expected, since a null intent fails here.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Intents with a component show its package, and the rest show their data URI, which is
        // null for bare actions such as settings.
        return intent.getAction() + " " + (intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getData());
    }

    /**
     * Inserts one notification row through the content resolver; the test expects ongoing 1 to be
     * listed as not dismissable even though the dismissible column is always 1 here.
     */
    private void notify(String key, int ongoing) {
        ContentValues row = new ContentValues();
        row.put("sbn_key", key);
        row.put("title", "T");
        row.put("text", "x");
        row.put("small_icon", new byte[] {1, 2});
        row.put("dismissible", 1);
        row.put("ongoing", ongoing);
        app.getContentResolver().insert(NotificationsContract.CONTENT_URI, row);
    }

    @Test
    public void notificationsListedWatchedDismissedAndInvoked() {
        // The provider and the permission must be in place before the first listing, which reads
        // the inserted row.
        TvNotificationsProvider.install();
        shadowOf(app).grantPermissions("android.permission.ACCESS_NOTIFICATIONS");
        notify("k1", 0);
        Map<String, Object> k1 = map("id", "k1", "title", "T", "text", "x", "icon", "AQI=\n", "isDismissable", true,
                "isClickable", false);
        // The listing is a map keyed by position as a string, with "0" for the first notification.
        assertEquals(map("0", k1), call("getNativeNotifications"));

        NativeSystemModule module = js.context().getNativeModule(NativeSystemModule.class);
        // Starting the helper with the module's callback makes later inserts reach JS as change
        // events.
        new RemoteControlHelper(app, activity, module::onNewNotification).start();
        notify("k2", 1);
        js.idle();
        // Two events are expected: the list with k1 alone, then the list with k1 and k2 after the
        // second insert.
        assertEquals(List.of(map("0", k1), map("0", k1, "1", map("id", "k2", "title", "T", "text", "x", "icon", "AQI=\n",
                "isDismissable", false, "isClickable", false))), js.events("nativeNotificationsListChanged"));

        assertNull(call("dismissNativeNotification", "k1"));
        assertNull(call("invokeNativeNotificationsAction", "k2"));
        // Only broadcasts to the recommendations package are kept; each carries the key in its
        // sbn_key extra, so dismiss and invoke show up as the two actions in call order.
        assertEquals(List.of("com.android.tv.action.DISMISS_NOTIFICATION k1", "com.android.tv.action.OPEN_NOTIFICATION k2"),
                shadowOf(app).getBroadcastIntents().stream()
                        .filter(i -> "com.google.android.tvrecommendations".equals(i.getPackage()))
                        .map(i -> i.getAction() + " " + i.getStringExtra("sbn_key")).collect(Collectors.toList()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void applicationsLinksAndSystemScreensOpen() {
        ComponentName tvApp = new ComponentName("com.example.tv", "com.example.tv.Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        // Registering a leanback launcher filter makes the test app listable next to the app
        // itself.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tvApp);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tvApp, launcher);

        // Names are sorted so the check doesn't depend on listing order.
        assertEquals(List.of("com.bratator", "com.example.tv"), ((List<Map<String, Object>>) call("getNativeApplications"))
                .stream().map(a -> a.get("packageName")).sorted().collect(Collectors.toList()));
        // An app installed, then removed, while the app runs: the system's broadcasts reach JS.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.news";
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.news")));
        shadowOf(app.getPackageManager()).deletePackage("com.example.news");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.news")));
        js.idle();
        // One change event for each broadcast: the install and the removal.
        assertEquals(2, js.events("nativeApplicationsChanged").size());

        assertNull(call("openNativeApplication", "com.example.tv"));
        assertEquals("android.intent.action.MAIN com.example.tv", nextStarted());
        // A package with no launch intent rejects with its name in the message.
        assertEquals("No launchable application: com.example.none", call("openNativeApplication", "com.example.none"));
        assertNull(call("openNativeApplicationLink", "https://www.example.com/a"));
        assertEquals("android.intent.action.VIEW https://www.example.com/a", nextStarted());
        // An empty link rejects, with the empty string after the prefix.
        assertEquals("Invalid URL: ", call("openNativeApplicationLink", ""));
        call("openSystemSettings");
        assertEquals(Settings.ACTION_SETTINGS + " null", nextStarted());
        call("startSearchAssistant");
        assertEquals(Intent.ACTION_ASSIST + " null", nextStarted());
    }

    @Test
    @Config(shadows = ShadowAdvertisingIdClient.class)
    @SuppressWarnings("unchecked")
    public void systemCallsResolveOrRejectAsWritten() {
        js.resume(activity);
        shadowOf(activity.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder
                .newBuilder().setReason(ApplicationExitInfo.REASON_CRASH).setPid(42).setTimestamp(1000).build());
        Map<String, Object> ifa = (Map<String, Object>) call("getIFAParameters");
        // Parsing the id with UUID and printing it again requires a UUID in canonical form.
        assertEquals(map("ifa", UUID.fromString((String) ifa.get("ifa")).toString(), "ifaType", "aaid",
                "limitAdTracking", false), ifa);
        // A second call must return the same identifier and flags.
        assertEquals(ifa, call("getIFAParameters"));
        assertEquals(List.of(), call("getSupportedDRMs"));
        Map<String, Object> exit = (Map<String, Object>) call("getNativeExitInfo");
        // JS numbers arrive as doubles; REASON_CRASH is 4.
        assertEquals(List.of(4.0, 42.0, 1000.0), List.of(exit.get("reason"), exit.get("pid"), exit.get("timestamp")));

        NativeSystemModule module = js.context().getNativeModule(NativeSystemModule.class);
        module.setStartScreenId(7);
        assertEquals(7.0, call("getStartScreenId"));
        // The start screen id is handed out once, and the second read finds it cleared.
        assertNull(call("getStartScreenId"));
        List<String> results = new ArrayList<>();
        module.onSearch("news", results::add);
        // onSearch emits a search event whose id links the JS reply to this search's callback.
        Map<String, Object> search = (Map<String, Object>) js.events("search").get(0);
        assertEquals("news", search.get("searchTerm"));
        assertNull(call("sendSearchResult", "news result", search.get("id")));
        assertEquals(List.of("news result"), results);

        assertEquals(List.of(false, false, "setScreenReaderState - blocked for non-launcher device"),
                List.of(call("isDVBCapable"), call("isLauncher"), call("setScreenReaderState", true)));
        call("closeApp");
        assertTrue(activity.isFinishing());
    }
}
