/*
 * Drives the analytics module through the JS bridge and checks which requests the analytics
 * library records as sent. Each test initializes, notes how many requests were already recorded,
 * and inspects only the ones after that mark, so requests made before its own calls don't count.
 * The checks cover how parameters are mapped, the session gating of events, and the rejection of
 * bad options.
 */
package com.bratator.react.youbora;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.npaw.core.CoreAnalytics;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeYouboraModuleTest {
    private static final String MODULE = "NativeYouboraModule";

    /**
     * Returns the recorded requests from index from to the end; the offset skips whatever the list
     * held before the test's calls.
     */
    private static List<CoreAnalytics.Request> sentSince(int from) {
        List<CoreAnalytics.Request> sent = CoreAnalytics.getSentRequests();
        return sent.subList(from, sent.size());
    }

    /**
     * Passes all four options, including enabled, which initializeRejectsMissingOptions shows the
     * options need in order to parse.
     */
    private static JsSide initialized() {
        JsSide js = JsSide.start(new YouboraPackage());
        Map<String, Object> options = map("appName", "Bratator", "appVersion", "1.2", "enabled", true, "username", "anna");
        assertTrue(js.call(MODULE, "initialize", "account1", options).await().isResolved());
        return js;
    }

    @Test
    public void callsReachTheAnalyticsLibraryWithTheirParams() {
        JsSide js = initialized();
        int from = CoreAnalytics.getSentRequests().size();

        js.call(MODULE, "startAnalytics").await();
        js.call(MODULE, "reportEvent", "play", map("genre", "news"), map("duration", 12.5)).await();
        js.call(MODULE, "reportNavEvent", "home").await();
        js.call(MODULE, "stopAnalytics").await();
        assertTrue(js.call(MODULE, "uninitialize").await().isResolved());

        List<CoreAnalytics.Request> sent = sentSince(from);
        // The four calls map one to one onto session paths in call order, and uninitialize adds no
        // request after the stop.
        assertEquals(List.of("/session/start", "/session/event", "/session/nav", "/session/stop"),
                sent.stream().map(r -> r.service).collect(Collectors.toList()));
        Map<String, String> start = sent.get(0).params;
        assertEquals("account1", start.get("accountCode"));
        assertEquals("Bratator", start.get("appName"));
        assertEquals("1.2", start.get("appReleaseVersion"));
        assertEquals("anna", start.get("username"));
        Map<String, String> event = sent.get(1).params;
        assertEquals("play", event.get("name"));
        // The dimension and value maps arrive as JSON strings, with 12.5 kept as a decimal.
        assertEquals("{\"genre\":\"news\"}", event.get("dimensions"));
        assertEquals("{\"duration\":12.5}", event.get("values"));
        assertEquals("home", sent.get(2).params.get("page"));
        assertEquals("home", sent.get(2).params.get("route"));
        // Start and event carry the same session id, so both belong to one session.
        assertEquals(start.get("sessionId"), event.get("sessionId"));
    }

    @Test
    public void eventsAreSentOnlyWhileTheSessionIsStarted() {
        JsSide js = initialized();
        int from = CoreAnalytics.getSentRequests().size();

        // This event comes before startAnalytics, and the nav event below comes after
        // stopAnalytics; the assertion expects both to be dropped.
        js.call(MODULE, "reportEvent", "early", null, null).await();
        js.call(MODULE, "startAnalytics").await();
        js.call(MODULE, "stopAnalytics").await();
        js.call(MODULE, "reportNavEvent", "late").await();

        assertEquals(List.of("/session/start", "/session/stop"),
                sentSince(from).stream().map(r -> r.service).collect(Collectors.toList()));
    }

    @Test
    public void initializeRejectsMissingOptions() {
        JsSide js = JsSide.start(new YouboraPackage());

        // A null options map rejects with a fixed message, unlike the parse failure below, whose
        // message only has a known prefix.
        assertEquals("invalid parameters", js.call(MODULE, "initialize", "account1", null).await().message());
        // Without "enabled" the options don't parse.
        JsSide.Promise partial = js.call(MODULE, "initialize", "account1", map("appName", "a", "appVersion", "1")).await();
        assertTrue(partial.message().startsWith("youbora initialization failed"));
    }
}
