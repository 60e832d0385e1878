/*
 * Lists and launches apps through the PackageManager of the process's Application, which is found
 * by reflection on ActivityThread, so the class needs no constructor argument. getApplications()
 * merges leanback-launcher and launcher activities into one entry per package and turns them into
 * a JS array of maps. openApplication() takes the leanback launch intent if there is one, else the
 * normal one, and starts it in a new task.
 */
package core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.LinkedHashMap;
import java.util.Map;

public class NativeApplicationManagerImpl implements NativeApplicationManager {

    /**
     * Resolved once, when the instance is constructed; if the reflective lookup fails,
     * construction throws IllegalStateException.
     */
    private final Context context = currentApplication();

    /**
     * The application of this process, as android.app.ActivityThread holds it.
     */
    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application context", e);
        }
    }

    @Override
    public WritableArray getApplications() {
        final PackageManager packageManager = context.getPackageManager();
        // Launcher and leanback launcher activities, one entry per package.
        final Map<String, String> applications = new LinkedHashMap<>();
        // Leanback is queried first, so a package that has both kinds of activity keeps its
        // leanback label. The LinkedHashMap keeps that query order, so leanback apps come first in
        // the result.
        for (String category : new String[] {Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER}) {
            final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            for (ResolveInfo info : packageManager.queryIntentActivities(intent, 0)) {
                final String packageName = info.activityInfo.packageName;
                if (!applications.containsKey(packageName)) {
                    applications.put(packageName, info.loadLabel(packageManager).toString());
                }
            }
        }
        final WritableArray result = Arguments.createArray();
        for (Map.Entry<String, String> entry : applications.entrySet()) {
            final WritableMap application = Arguments.createMap();
            application.putString("packageName", entry.getKey());
            application.putString("name", entry.getValue());
            result.pushMap(application);
        }
        return result;
    }

    @Override
    public void openApplication(String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLeanbackLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = packageManager.getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launchable application: " + packageName);
        }
        // The context is an Application, not an Activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
