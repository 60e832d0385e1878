/*
 * Exposes two React Native methods: one dumps the device log buffer into a timestamped file in the
 * app's internal files directory, and one deletes such files. Saving first clears earlier dumps
 * with the shared prefix, so old dumps do not pile up while deletion succeeds. Both report through
 * the promise, resolving with the new file's absolute path or with null after deletion.
 */
package com.bratator.nativeLogs;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.util.Calendar;

public class NativeLogsModule extends ReactContextBaseJavaModule {

    private static final String TAG = "NativeLogsModule";
    private static final String PREFIX = "bratator_logcat_";
    /**
     * Field initializers run after the superclass constructor has stored the context, so
     * getReactApplicationContext is usable here.
     */
    private final File logsDir = getReactApplicationContext().getFilesDir();

    public NativeLogsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return TAG;
    }

    private String createLogFilename() {
        String filename = PREFIX + getDateTimeAppendix() + ".log";
        File file = new File(logsDir, filename);
        return file.getAbsolutePath();
    }

    private void deleteLogFiles() {
        File[] files = logsDir.listFiles();
        if (files == null) {
            throw new RuntimeException("File list is null");
        }

        // Keeps only the first failure, so every matching file is still tried before the error is
        // rethrown after the loop.
        RuntimeException saved = null;
        for (File file : files) {
            if (!file.getName().startsWith(PREFIX))
                continue;
            try {
                if (file.delete())
                    Log.d(TAG, "deleteLogFiles: native logs file removed: " + file.getName());
                else
                    Log.w(TAG, "deleteLogFiles: native logs file not removed: " + file.getName());
            } catch (RuntimeException e) {
                Log.e(TAG, "deleteLogFiles: error removing native logs file:", e);
                if (saved == null)
                    saved = e;
            }
        }
        if (saved != null)
            throw saved;
    }

    private String getDateTimeAppendix() {
        Calendar calendar = Calendar.getInstance();
        // Fields are not zero-padded, and Calendar months start at 0, hence the +1; month index 2
        // and minute 7 appear as 3 and 7.
        return calendar.get(Calendar.YEAR) + "-" +
                (calendar.get(Calendar.MONTH) + 1) + "-" +
                calendar.get(Calendar.DAY_OF_MONTH) + "_" +
                calendar.get(Calendar.HOUR_OF_DAY) + "-" +
                calendar.get(Calendar.MINUTE) + "-" +
                calendar.get(Calendar.SECOND);
    }

    @ReactMethod
    public void saveLogsToFile(Promise promise) {
        try {
            // A failed cleanup is only logged; the new dump is still written.
            deleteLogFiles();
        } catch (Exception e) {
            Log.w(TAG, "saveLogsToFile: error deleting logs: ", e);
            //not critical error, try to continue
        }
        try {
            String absolutePath = createLogFilename();
            // logcat -d dumps the current buffer and exits; waitFor blocks this call until the
            // file is complete, so the path resolved below points to finished output.
            Runtime.getRuntime().exec("logcat -d -f " + absolutePath).waitFor();
            Log.d(TAG, "saveLogsToFile: created file with logs: " + absolutePath);
            promise.resolve(absolutePath);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void deleteLogFiles(Promise promise) {
        try {
            deleteLogFiles();
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }
}
