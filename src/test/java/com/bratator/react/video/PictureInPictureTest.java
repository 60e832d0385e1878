/*
 * Checks picture in picture as MainActivity and PictureInPictureModule drive it, over a playing
 * stream. ShadowPipWindow records the params the activity last passed in. setUp starts the JS side
 * on the app's React host and builds the activity. trickPlay tells the module which controls and
 * whether picture in picture are allowed. The test leaves the activity with picture in picture off
 * and then on, presses a button and changes the allowed controls, then closes picture in picture.
 * It checks the params, the button titles and the NativeActionEvent, pipModeTransitionStarted and
 * pipModeChanged events JS receives.
 */
package com.bratator.react.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.util.Rational;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bratator.MainActivity;
import com.bratator.MainApplication;
import com.bratator.R;
import jsside.JsSide;
import stubs.LocalServer;
import stubs.PassThroughCodecs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/** Picture in picture as MainActivity and JS drive it, over a loaded stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PictureInPictureTest.ShadowPipWindow.class)
public class PictureInPictureTest {

    /** The system's picture-in-picture window: keeps the params the activity last gave it. */
    @Implements(Activity.class)
    public static class ShadowPipWindow extends ShadowActivity {
        /**
         * Stays null until the activity enters picture in picture or updates its params, so null
         * means it never entered.
         */
        PictureInPictureParams params;

        @Implementation
        protected boolean enterPictureInPictureMode(PictureInPictureParams params) {
            this.params = params;
            // Also runs the ShadowActivity behaviour, so Robolectric records the mode as entered.
            return super.enterPictureInPictureMode(params);
        }

        @Implementation
        protected void setPictureInPictureParams(PictureInPictureParams params) {
            this.params = params;
        }
    }

    private JsSide js;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        js = JsSide.start(((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Idling lets the startup work finish before a test begins.
        js.idle();
    }

    private void trickPlay(boolean pip, boolean skips) {
        // The first map sets the allowed trick-play controls; the second sets whether picture in
        // picture is allowed and the play rate.
        js.call("PictureInPictureModule", "setTrickPlay", JsSide.map("allowPause", true, "allowSkipBackward", skips,
                "allowSkipForward", skips), JsSide.map("allowPictureInPicture", pip, "playRate", 1)).await();
    }

    private List<Object> actions() {
        // Keeps only the action value of each NativeActionEvent, in the order sent.
        return js.events("NativeActionEvent").stream().map(e -> ((Map<?, ?>) e).get("action")).collect(Collectors.toList());
    }

    private void assertButtons(PictureInPictureParams params, int... titles) {
        // Expected titles are resolved from string ids and compared in order with the titles of
        // the params' actions.
        assertEquals(Arrays.stream(titles).mapToObj(activity::getString).collect(Collectors.toList()),
                params.getActions().stream().map(a -> a.getTitle().toString()).collect(Collectors.toList()));
    }

    @Test
    public void leavingEntersPipWithTheVideosRatioAndButtonsOrStopsPlayback() throws Exception {
        PassThroughCodecs.register();
        try (LocalServer server = LocalServer.start()) {
            View view = js.createView("NativePlayerView", 11, JsSide.map("viewId", 1));
            // 320x180 is 16:9, which later becomes the picture-in-picture ratio.
            activity.addContentView(view, new ViewGroup.LayoutParams(320, 180));
            js.call("NativePlayerModule", "setParameters", 1, JsSide.map("url", server.media("video.mp4"), "playRate", 0));
            // Leaving before the stream is ready would test no video, so the test waits for the
            // ready event.
            JsSide.idleUntil(() -> js.events("playbackEvent").stream().anyMatch(e -> "ready".equals(((Map<?, ?>) e).get("type"))));
            js.idle();
            ShadowPipWindow window = Shadow.extract(activity);

            trickPlay(false, true);
            // With picture in picture disallowed, leaving enters no window and sends action 14 to
            // JS.
            controller.userLeaving();
            assertNull(window.params);
            assertEquals(List.of(14.0), actions());

            trickPlay(true, true);
            controller.userLeaving();
            // The ratio comes from the 320x180 player view.
            assertEquals(new Rational(16, 9), window.params.getAspectRatio());
            // With skips allowed there are three buttons: back, pause and forward.
            assertButtons(window.params, R.string.pip_skip_backward, R.string.pip_pause, R.string.pip_skip_forward);

            activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
            view.setLayoutParams(new FrameLayout.LayoutParams(320, 100)); // 3.2: out of range, the last ratio stays
            js.idle();
            // Pressing the middle button sends action 11 to JS and turns it into a play button.
            window.params.getActions().get(1).getActionIntent().send();
            js.idle();
            assertEquals(List.of(14.0, 11.0), actions());
            assertEquals(new Rational(16, 9), window.params.getAspectRatio());
            assertButtons(window.params, R.string.pip_skip_backward, R.string.pip_play, R.string.pip_skip_forward);
            // trickPlay sends playRate 1 again, so the middle button shows pause again and, with
            // skips off, is the only one left.
            trickPlay(true, false);
            assertButtons(window.params, R.string.pip_pause);

            View decor = activity.getWindow().getDecorView();
            int width = decor.getWidth();
            int height = decor.getHeight();
            // The decor is shrunk to a quarter while the activity stops and leaves picture in
            // picture, then given back its full size.
            decor.layout(0, 0, width / 4, height / 4);
            controller.pause().stop();
            activity.onPictureInPictureModeChanged(false, activity.getResources().getConfiguration());
            decor.layout(0, 0, width, height);
            js.idle();
            // Closing picture in picture while stopped sends action 14 again.
            assertEquals(List.of(14.0, 11.0, 14.0), actions());
            // One transition started with 1 on entering and 0 on leaving, matching pipModeChanged
            // true then false.
            assertEquals(List.of(1.0, 0.0), js.events("pipModeTransitionStarted"));
            assertEquals(List.of(true, false), js.events("pipModeChanged"));
        }
    }
}
