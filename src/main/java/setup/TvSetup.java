package setup;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Sets up a device that is not a TV to show the TV interface: the screen stays in landscape.
 */
public class TvSetup {
    public static void attach(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }
}
