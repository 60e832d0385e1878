package startup;

import android.app.Activity;
import android.util.Log;

/**
 * Marks the start of the app's initial load (the JS bundle) in the log, beside the other start
 * markers.
 */
public class InitialLoadHelper {
    public static void initialize(Activity activity) {
        Log.i("NitroxAppStartMarker.native.InitialLoad", activity.getLocalClassName());
    }
}
