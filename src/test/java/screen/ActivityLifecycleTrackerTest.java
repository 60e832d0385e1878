/*
 * Checks that the lifecycle tracker keeps the full screen size while the activity is in
 * picture-in-picture, and tracks the shrunken window separately. With the 960x540 dp xhdpi
 * qualifiers, the full screen is 1920x1080 px.
 */
package screen;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class ActivityLifecycleTrackerTest {

    @Test
    public void inPipScreenDimensionsKeepTheFullScreenSize() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The tracker is a shared singleton, so the test removes its listener and unregisters at
        // the end.
        ActivityLifecycleTracker tracker = ActivityLifecycleTracker.getInstance();
        tracker.register(activity);
        List<String> heard = new ArrayList<>();
        ActivityLifecycleTracker.ScreenDimensionsListener listener = d -> heard.add(d.width + "x" + d.height);
        tracker.addScreenDimensionsListener(listener);
        View window = activity.getWindow().getDecorView();

        activity.enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
        window.layout(0, 0, 480, 270);
        // The same size laid out twice reaches the listener only once, as the single entry in
        // heard shows.
        window.layout(0, 0, 480, 270);

        // These values are pixels, unlike the dp values the window dimensions module reports.
        assertEquals("1920x1080", tracker.getScreenDimensions().width + "x" + tracker.getScreenDimensions().height);
        assertEquals(480, tracker.getCurrentDimensions().width);
        assertEquals(List.of("480x270"), heard);
        tracker.removeScreenDimensionsListener(listener);
        tracker.unregister();
    }
}
