package logging;

import android.util.Log;

/**
 * Logs a caught exception with its stack trace.
 */
public final class ErrorLogger {
    private ErrorLogger() {}

    public static void log(String tag, Throwable error) {
        Log.e(tag, String.valueOf(error.getMessage()), error);
    }
}
