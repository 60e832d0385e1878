/*
 * Bridges JavaScript calls to the YouboraManager analytics singleton. Each React method hands its
 * work to the TaskRunner singleton and settles the promise inside that task, so JS sees completion
 * only after the manager call has returned. initialize checks that options are present and turns
 * them into a YouboraOptions. reportEvent first narrows the loosely typed JS maps to string
 * parameters and double values. The module keeps no state of its own between calls.
 */
package com.bratator.react.youbora;

import app.core.TaskRunner;

import analytics.YouboraManager;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class NativeYouboraModule extends ReactContextBaseJavaModule {

    /**
     * Also serves as the module name JS sees, through getName.
     */
    private static final String TAG = NativeYouboraModule.class.getSimpleName();

    public NativeYouboraModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Returns an empty map for a null input. Entries that are not strings, such as numbers,
     * booleans or nested maps, are dropped, so {a: "x", b: 1} yields {a=x}.
     */
    private Map<String, String> mapEventParameters(final ReadableMap parameters) {
        final HashMap<String, String> mapParameters = new HashMap<>();
        if (parameters == null) {
            return mapParameters;
        }

        final Iterator<Entry<String, Object>> entries = parameters.getEntryIterator();
        while (entries.hasNext()) {
            final Entry<String, Object> entry = entries.next();
            final Object value = entry.getValue();

            // Only String parameters are passed on
            if (value instanceof String) {
                mapParameters.put(entry.getKey(), value.toString());
            }
        }
        return mapParameters;
    }

    /**
     * JS numbers arrive as Double, so {n: 3, s: "x"} yields {n=3.0}. Strings and other types are
     * dropped, and a null input gives an empty map.
     */
    private Map<String, Double> mapEventValues(final ReadableMap eventValues) {
        final HashMap<String, Double> mapValues = new HashMap<>();
        if (eventValues == null) {
            return mapValues;
        }

        final Iterator<Entry<String, Object>> entries = eventValues.getEntryIterator();
        while (entries.hasNext()) {
            final Entry<String, Object> entry = entries.next();
            final Object value = entry.getValue();

            // Only Double values are passed on
            if (value instanceof Double) {
                mapValues.put(entry.getKey(), (Double) value);
            }
        }
        return mapValues;
    }

    @Override
    public String getName() {
        return TAG;
    }

    @ReactMethod
    void initialize(final String accountCode, final ReadableMap options, final Promise promise) {
        // A missing options map rejects at once with an empty code, before any task is queued.
        if (options == null) {
            Log.e(TAG, "initialize: Error invalid parameters");
            promise.reject("", "invalid parameters");
            return;
        }

        TaskRunner.getInstance().execute(() -> {
            Log.d(TAG, "initialize");
            try {
                // fromReadableMap returns null when appName, appVersion or enabled is absent, and
                // that null is passed on to the manager as it is.
                final YouboraOptions youboraOptions = YouboraOptions.fromReadableMap(options);
                YouboraManager.getInstance().initialize(getReactApplicationContext(), accountCode, youboraOptions);
                promise.resolve(null);
            } catch (Exception e) {
                Log.e(TAG, "youbora initialization failed: ", e);
                // Any exception from parsing or from the manager becomes a rejection that carries
                // the exception's message.
                promise.reject("", "youbora initialization failed: " + e.getMessage());
            }
        });
    }

    @ReactMethod
    void reportEvent(
            final String eventName,
            final ReadableMap eventParameters,
            final ReadableMap eventValues,
            final Promise promise
    ) {
        // Filtering also runs on the task thread, so the bridge maps are read after this method
        // has returned.
        TaskRunner.getInstance().execute(() -> {
            final Map<String, String> mapEventParameters = mapEventParameters(eventParameters);
            final Map<String, Double> mapEventValues = mapEventValues(eventValues);
            YouboraManager.getInstance().reportEvent(eventName, mapEventParameters, mapEventValues);
            promise.resolve(null);
        });
    }

    /**
     * Set the current navigational context of the app.
     * @param context navigational context
     */
    @ReactMethod
    void reportNavEvent(final String context, final Promise promise) {
        TaskRunner.getInstance().execute(() -> {
            YouboraManager.getInstance().reportNavEvent(context);
            promise.resolve(null);
        });
    }

    @ReactMethod
    void startAnalytics(final Promise promise) {
        TaskRunner.getInstance().execute(() -> {
            YouboraManager.getInstance().startAnalytics();
            promise.resolve(null);
        });
    }

    @ReactMethod
    void stopAnalytics(final Promise promise) {
        TaskRunner.getInstance().execute(() -> {
            YouboraManager.getInstance().stopAnalytics();
            promise.resolve(null);
        });
    }

    @ReactMethod
    void uninitialize(final Promise promise) {
        TaskRunner.getInstance().execute(() -> {
            Log.d(TAG, "uninitialize");
            YouboraManager.getInstance().uninitialize();
            promise.resolve(null);
        });
    }

}
