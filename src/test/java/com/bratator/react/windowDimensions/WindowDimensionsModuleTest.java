/*
 * Checks that the window dimensions module reports the window size in dp, both as its constants
 * and as a change event when the decor view is laid out again. The qualifiers fix a 960x540 dp
 * screen at xhdpi, so each pixel size is twice the dp value.
 */
package com.bratator.react.windowDimensions;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import jsside.JsSide;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import screen.ActivityLifecycleTracker;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-xhdpi")
public class WindowDimensionsModuleTest {

    @Test
    public void constantsInDpAndChangeEvent() {
        JsSide js = JsSide.start(new WindowDimensionsPackage());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityLifecycleTracker.getInstance().register(activity);
        js.idle();
        View window = activity.getWindow().getDecorView();

        // 1920x1080 px at density 2
        assertEquals(Map.of("width", 960.0, "height", 540.0), js.constants("WindowDimensions"));

        // The window shrinks to a quarter (as when entering picture-in-picture).
        window.layout(0, 0, 960, 540);

        // The 960x540 px layout divided by density 2 gives the 480x270 dp in the single expected
        // event.
        assertEquals(List.of(Map.of("width", 480.0, "height", 270.0)), js.events("windowDimensionsChange"));
    }
}
