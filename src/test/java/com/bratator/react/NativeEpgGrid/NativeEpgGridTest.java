/*
 * Renders the NativeEpgGrid view from NativeEpgGridPackage through JsSide in a plain Activity,
 * sends key presses through the activity, and reads what the grid reports back as view events for
 * tag 11. What each view draws is captured by drawing it onto a bitmap canvas and reading the text
 * and rectangles that ShadowLegacyCanvas records. The first test follows the flow JS drives:
 * render, load events, add tags and icons, navigate, press, clear, unmount. The second checks the
 * key rules: time limits, row wrap, and repeat throttling.
 */
package com.bratator.react.NativeEpgGrid;

import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import jsside.JsSide;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NativeEpgGridTest {
    private static final long MINUTE = 60_000;
    /**
     * The React tag under which the view is created; viewEvents filters on it.
     */
    private static final int TAG = 11;
    /**
     * The ARGB form of channelTileFocusedColor and eventTileFocusedColor "#ffcc00" passed in
     * render.
     */
    private static final int FOCUSED = 0xFFFFCC00;
    /**
     * The ARGB form of timebarNowLineColor "#e50914".
     */
    private static final int NOW_LINE = 0xFFE50914;

    /** The grid's origin: the current half hour. epgLimits (in minutes) let focus go from 1 h before it to 2 h after. */
    private final long origin = System.currentTimeMillis() / (30 * MINUTE) * 30 * MINUTE;
    private JsSide js;
    private Activity activity;

    /** JS renders the grid (focus 10 min past origin, on channel 0) and gives it the TV focus. */
    private EpgGridView render() {
        js = JsSide.start(new NativeEpgGridPackage());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        js.resume(activity);
        String logo = getClass().getResource("/media/thumbs-1.jpg").toString();
        // gridContentWidth 1890 is the three hours of epgLimits at 630 px an hour (halfHourWidth
        // 315 times 2). gridContentHeight 390 is the three channel rows of 130 px.
        EpgGridView view = js.createView("NativeEpgGrid", TAG, map(
                "originDate", (double) origin, "initialFocusedDate", origin + 10.0 * MINUTE,
                "initialFocusedChannelIndex", 0, "active", true, "epgLimits", map("intoPast", 60, "intoFuture", 120),
                "timelineConfig", map("originDatePositionLeft", 630, "halfHourWidth", 315),
                "colors", map("channelTileUnfocusedColor", "#222", "channelTileFocusedColor", "#ffcc00",
                        "channelTileTextColor", "white", "eventTileUnfocusedColor", "rgba(40, 40, 40, 0.8)",
                        "eventTileFocusedColor", "#ffcc00", "eventTileUnfocusedTextColor", "#ffffff",
                        "eventTileFocusedTextColor", "#000000", "eventTileDisabledTextColor", "#808080",
                        "timebarFutureBackgroundColor", "#101010", "timebarPastBackgroundColor", "#303030",
                        "timebarBorderColor", "#404040", "timebarTextColor", "#ffffffcc", "timebarNowLineColor", "#e50914"),
                "gridContentWidth", 1890, "gridContentHeight", 390,
                "channels", List.of(channel(0, 101, "c0", false, logo), channel(1, 102, "c1", false, logo),
                        channel(2, 103, "v2", true, null)),
                "tagsConfig", map("live", map("text", "LIVE", "textColor", "#ffffff", "backgroundColor", "#e50914")),
                "iconsConfig", map("rec", map("glyph", 0xE000, "color", "#00ff00"))));
        // React Native's root view holds it at its layout size.
        activity.addContentView(view, new ViewGroup.LayoutParams(1920, 1080));
        // Layout and the first frames run before the command, which is sent to the grid once it is
        // attached.
        js.idle();
        js.command(view, "420");
        return view;
    }

    private static Map<String, Object> channel(int index, int lcn, String id, boolean virtual, String logo) {
        // Rows are stacked 130 px apart, so channel 2 sits at top 260. The virtual channel is
        // passed without a logo.
        return map("index", index, "lcn", lcn, "name", "Channel " + lcn, "id", id, "top", index * 130, "height", 130,
                "virtual", virtual, "pictureUrl", logo, "virtualChannelPictureUrl", null);
    }

    /** An event from startMinute to endMinute after origin; 630 px an hour, the grid starting 1 h before origin. */
    private Map<String, Object> event(String id, String name, int channel, int startMinute, int endMinute) {
        // 21 / 2 is 10.5 px a minute in integer arithmetic. An event at minutes 30 to 90 gets left
        // 630 + 315 = 945 and width 630. Odd minutes would lose the half pixel.
        return map("id", id, "name", name, "channelIndex", channel, "startTime", origin + startMinute * (double) MINUTE,
                "endTime", origin + endMinute * (double) MINUTE, "left", 630 + startMinute * 21 / 2,
                "width", (endMinute - startMinute) * 21 / 2, "top", channel * 130, "height", 130, "unavailable", false);
    }

    private boolean key(int keyCode, int repeat) {
        // The repeat count is the key's repeat field, used by the throttling test. The return
        // value is whether some view handled the key.
        return activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, repeat));
    }

    private List<Object> events(String name) {
        return js.viewEvents(TAG, name);
    }

    private Map<?, ?> lastMove() {
        List<Object> moves = events("onGridMove");
        return (Map<?, ?>) moves.get(moves.size() - 1);
    }

    private static ShadowLegacyCanvas draw(View view) {
        // The bitmap is sized to the view, so the view must already be laid out with a nonzero
        // size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private static List<String> texts(View view) {
        ShadowLegacyCanvas canvas = draw(view);
        // Texts come back in the order they were drawn.
        return IntStream.range(0, canvas.getTextHistoryCount())
                .mapToObj(i -> canvas.getDrawnTextEvent(i).text).collect(Collectors.toList());
    }

    private static List<Float> rectsLeftOf(View view, int color) {
        ShadowLegacyCanvas canvas = draw(view);
        // Keeps only the rectangles painted in the given colour and returns their left edges.
        return IntStream.range(0, canvas.getRectPaintHistoryCount()).mapToObj(canvas::getDrawnRect)
                .filter(r -> r.paint.getColor() == color).map(r -> r.left).collect(Collectors.toList());
    }

    @Test
    public void rendersAndNavigatesAsJsDrivesIt() {
        EpgGridView view = render();
        js.command(view, "423", map("events", List.of(
                event("e1", "News", 0, 0, 30), event("e2", "Film", 0, 30, 90), event("e3", "Sport", 1, 0, 60))));
        js.command(view, "425", map("e1", List.of("live")));
        js.command(view, "426", map("e1", List.of("rec")));

        assertEquals(map("width", 1640.0, "height", 1015.0), events("onGridLayout").get(0));
        assertEquals(List.of(map("focusedEventId", "e1")), events("onEventFocus"));
        // x -630 is minus the left of e1, which starts at origin; that also puts e1 at 0 in the
        // check of focused rectangles below.
        assertEquals(map("channelIndex", 0.0, "startTime", origin + 10.0 * MINUTE, "x", -630.0, "y", 0.0), lastMove());
        // Events of the visible channels, the focused one in the focus colour at the left edge.
        assertEquals(List.of("News", "Film", "Sport"), texts(view.getGrid()));
        assertEquals(List.of(0f), rectsLeftOf(view.getGrid(), FOCUSED));
        assertEquals(List.of("LIVE", new String(Character.toChars(0xE000))), texts(view.getGridIcons()));
        assertEquals(List.of("101", "102", "103"), texts(view.getChannelList()));
        // The logos load asynchronously, so the list is drawn again until a bitmap appears in the
        // canvas record.
        JsSide.idleUntil(() -> draw(view.getChannelList()).getDescription().contains("Bitmap"));
        // The timeline starts at origin, and the now-line (now is in the half hour after origin) is drawn near its start.
        String originLabel = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(origin + 30_000));
        // The first timeline label is the origin time formatted as HH:mm.
        assertEquals(originLabel, texts(view.getTimeline()).get(0));
        float nowLine = rectsLeftOf(view.getTimeline(), NOW_LINE).get(0);
        assertTrue(nowLine >= -1 && nowLine < 630);

        // RIGHT goes to the next event, DOWN to the event below, OK presses it.
        assertTrue(key(KEYCODE_DPAD_RIGHT, 0));
        // -945 is minus (630 + 315), the left of the half hour at which e2 starts.
        assertEquals(map("channelIndex", 0.0, "startTime", origin + 30.0 * MINUTE, "x", -945.0, "y", 0.0), lastMove());
        assertTrue(key(KEYCODE_DPAD_DOWN, 0));
        // Only the row is checked here; the focus then lands on e3 on channel 1.
        assertEquals(1.0, lastMove().get("channelIndex"));
        assertTrue(key(KEYCODE_DPAD_CENTER, 0));
        assertEquals(List.of(map("focusedEventId", "e1"), map("focusedEventId", "e2"), map("focusedEventId", "e3")),
                events("onEventFocus"));
        assertEquals(List.of(map("focusedEventId", "e3")), events("onGridPress"));
        // A virtual channel row has no events: OK presses the channel.
        key(KEYCODE_DPAD_DOWN, 0);
        key(KEYCODE_DPAD_CENTER, 0);
        assertEquals(List.of(map("focusedVirtualChannelId", "v2")), events("onVirtualChannelFocus"));
        // The second press is the virtual channel, after the e3 press checked above.
        assertEquals(map("focusedVirtualChannelId", "v2"), events("onGridPress").get(1));

        // JS moves the focus, then clears chunks, tags and icons.
        js.command(view, "422", 1);
        js.command(view, "421", origin + 45.0 * MINUTE);
        // Focus time 45 minutes with x -945, the same x as for the 30-minute start.
        assertEquals(map("channelIndex", 1.0, "startTime", origin + 45.0 * MINUTE, "x", -945.0, "y", 0.0), lastMove());
        js.command(view, "424");
        js.command(view, "427");
        js.command(view, "428");
        // After the clear commands, the grid draws no event text.
        assertEquals(List.of(), texts(view.getGrid()));
        js.command(view, "421", origin + 10.0 * MINUTE);
        js.command(view, "423", map("events", List.of(event("e1", "News", 0, 0, 30))));
        assertEquals(List.of("News"), texts(view.getGrid()));
        // The reloaded News event is drawn again, but the cleared icons and tags do not come back
        // with it.
        assertEquals(List.of(), texts(view.getGridIcons()));

        // JS unmounts the grid: its clock timer stops.
        js.dropView(view);
        // Unmounting must null the state's timer field, read by reflection.
        assertNull(ReflectionHelpers.getField(view.getState(), "timer"));
    }

    @Test
    public void keysClampTimeToEpgLimitsWrapRowsAndThrottleRepeats() {
        render();
        // RIGHT steps half an hour at a time, up to 2 h after origin; LEFT down to 1 h before it.
        for (int i = 0; i < 6; i++) {
            key(KEYCODE_DPAD_RIGHT, 0);
        }
        assertEquals(origin + 120.0 * MINUTE, lastMove().get("startTime"));
        // Eight half-hour steps from 120 would reach -120, so the intoPast limit of 60 stops them
        // at -60.
        for (int i = 0; i < 8; i++) {
            key(KEYCODE_DPAD_LEFT, 0);
        }
        assertEquals(origin - 60.0 * MINUTE, lastMove().get("startTime"));

        // DOWN from the last row wraps to the first; UP on the first row is left to the system.
        key(KEYCODE_DPAD_DOWN, 0);
        key(KEYCODE_DPAD_DOWN, 0);
        key(KEYCODE_DPAD_DOWN, 0);
        // Rows go 0 to 1 to 2, and the third DOWN wraps back to 0.
        assertEquals(0.0, lastMove().get("channelIndex"));
        int moves = events("onGridMove").size();
        assertFalse(key(KEYCODE_DPAD_UP, 0));
        // The unhandled UP must not report a move either.
        assertEquals(moves, events("onGridMove").size());

        // A held key moves once per 100 ms: repeats in between are swallowed.
        assertTrue(key(KEYCODE_DPAD_RIGHT, 1));
        assertTrue(key(KEYCODE_DPAD_RIGHT, 2));
        // Repeat 1 moves from -60 to -30; repeat 2 arrives within 100 ms and is still reported as
        // handled, but does not move.
        assertEquals(origin - 30.0 * MINUTE, lastMove().get("startTime"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(key(KEYCODE_DPAD_RIGHT, 3));
        // After 100 ms of looper time, repeat 3 moves again, from -30 to origin.
        assertEquals(origin + 0.0, lastMove().get("startTime"));
    }
}
