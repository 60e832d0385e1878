/*
 * Drives NativePlayerModule and NativePlayerView through JsSide. Streams come from a LocalServer
 * that serves test media, with the app launched by StartApp and pass-through codecs registered.
 * Each test creates a player view, calls setParameters or another module method, and checks
 * promise results and the playbackEvent stream JS receives. events filters that stream by type.
 * await idles until an event of a type is present and returns the latest, so tests call js.clear()
 * between loads to keep earlier events out. The tests cover DASH, HLS and progressive playback,
 * tracks, thumbnails, view switching, rejected input, the player factory off the main thread,
 * broken sources and licence handling for protected streams.
 */
package com.bratator.react.video;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import app.playback.ContentType;
import app.playback.PlayerFactory;
import app.playback.VideoPlayer;
import app.playback.VideoSource;
import app.player.PlayerManager;
import app.player.PlayerSettings;

import com.bratator.MainActivity;
import com.bratator.StartApp;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import jsside.JsSide;

import media.dash.NitroxExoPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import stubs.LocalServer;
import stubs.PassThroughCodecs;
import stubs.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerModuleTest {
    private static final String MODULE = "NativePlayerModule";
    /** The PSSH box of media/protected.mpd, which the CDM sends as its key request. */
    private static final String PSSH = "AAAAIHBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAAAA=";
    /**
     * JUnit builds a new instance for each test, so every test gets its own server, which tearDown
     * closes.
     */
    private final LocalServer server = LocalServer.start();
    private JsSide js;

    @Before
    public void setUp() {
        // Codecs are registered before the app is launched, so they are in place before any player
        // exists.
        PassThroughCodecs.register();
        js = StartApp.launch(Robolectric.buildActivity(MainActivity.class));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private NativePlayerView view(int tag, int viewId) {
        NativePlayerView view = js.createView("NativePlayerView", tag, map("viewId", viewId));
        // A view is usable only after exactly one onReady with ready true for its tag, which this
        // asserts.
        assertEquals(List.of(map("ready", true)), js.viewEvents(tag, "onReady"));
        return view;
    }

    private JsSide.Promise load(int viewId, Object... params) {
        // params are alternating keys and values, turned into the map that setParameters receives
        // for viewId.
        return js.call(MODULE, "setParameters", viewId, map(params)).await();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events(String type) {
        // Keeps the playbackEvent payloads whose type matches, in the order JS received them.
        return js.events("playbackEvent").stream().map(e -> (Map<String, Object>) e)
                .filter(e -> type.equals(e.get("type"))).collect(Collectors.toList());
    }

    private Map<String, Object> await(String type) {
        try {
            // idleUntil throws AssertionError when the condition never holds; the rethrow adds the
            // events that did arrive.
            JsSide.idleUntil(() -> !events(type).isEmpty());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type + " in " + js.events("playbackEvent"), e);
        }
        List<Map<String, Object>> found = events(type);
        // The latest match is returned, since a type can be sent more than once per stream.
        return found.get(found.size() - 1);
    }

    private static Player player(NativePlayerView view) {
        // The media3 PlayerView is child 0 of NativePlayerView, and its player is read from there.
        return ((PlayerView) view.getChildAt(0)).getPlayer();
    }

    @Test
    public void playsDashHlsAndProgressiveWithRateAndPosition() {
        NativePlayerView view = view(11, 1);
        // streamId is a double to match JS numbers, and counts 1, 2, 3, one per loaded media.
        double streamId = 0;
        for (String media : new String[] {"manifest.mpd", "master.m3u8", "video.mp4"}) {
            // Clearing first means each await below sees only this stream's events.
            js.clear();
            // X-Unset maps to null; the check below expects X-Client on every request the server
            // saw.
            JsSide.Promise loaded = load(1, "url", server.media(media), "playerType", "main", "contentType", "VOD",
                    "requestHeaders", map("X-Client", "tv", "X-Unset", null));
            assertEquals(map("streamId", ++streamId), loaded.value());
            for (String type : new String[] {"buffering", "ready", "buffered", "audioTracks", "videoTracks"}) {
                // Each of these events carries playerId equal to the stream id this load resolved
                // with.
                assertEquals(media + " " + type, streamId, await(type).get("playerId"));
            }
            // Rate and position checks run once, on the first stream, the DASH manifest.
            if (streamId == 1) {
                // playRate 0 is passed as a parameter alone, and the player then no longer plays
                // when ready.
                assertTrue(load(1, "playRate", 0).isResolved());
                assertEquals(0.0, await("playRate").get("playRate"));
                assertFalse(player(view).getPlayWhenReady());
                assertTrue(load(1, "position", 1).isResolved());
                // position 1 is sent in seconds and the player reports 1000 ms.
                assertEquals(1000, player(view).getCurrentPosition());
                // The rate returns to 1 so this stream can reach endOfStream.
                load(1, "playRate", 1);
            }
            await("endOfStream");
        }
        // Proves that DASH segments were fetched and not only the manifest.
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("/media/seg-0-2.m4s")));
        assertTrue(server.requests().stream().allMatch(r -> "tv".equals(r.headers.get("X-Client"))));
        // Each replaced stream's player has given up its bind to the player service.
        assertEquals(1, Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .filter(c -> c.getClass().getEnclosingClass() == NitroxExoPlayer.class).count());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void controlsThumbnailTracksBoundariesAndViews() {
        NativePlayerView first = view(11, 1);
        NativePlayerView second = view(12, 2);
        // playRate 0 is sent in the same call as the url.
        load(1, "url", server.media("manifest.mpd"), "playerType", "main", "playRate", 0);
        List<Map<String, Object>> audio = (List<Map<String, Object>>) await("audioTracks").get("tracks");
        List<Map<String, Object>> subtitles = (List<Map<String, Object>>) await("subtitleTracks").get("tracks");
        // The manifest's audio tracks are en then fr, so index 1 below is French.
        assertEquals(List.of("en", "fr"), audio.stream().map(t -> t.get("language")).collect(Collectors.toList()));

        // At 1.5 the module answers with a 32x18 tile at x 32, y 0 of the sprite image, so the
        // second tile of the first row.
        assertEquals(map("url", server.media("thumbs-1.jpg"), "width", 32.0, "height", 18.0, "x", 32.0, "y", 0.0),
                js.call(MODULE, "updateThumbnail", "main", 1.5).await().value());

        js.clear();
        Map<String, Object> fr = audio.get(1);
        // The track is chosen by its id, type and language, and the next audioTracks event reports
        // currentTrack 1, the index of fr.
        assertTrue(js.call(MODULE, "setCurrentAudioTrack", "main", fr.get("id"), fr.get("type"), "fr").await().isResolved());
        assertEquals(1.0, await("audioTracks").get("currentTrack"));
        js.clear();
        assertTrue(js.call(MODULE, "setCurrentSubtitleTrack", "main", subtitles.get(0).get("id"), "en").await().isResolved());
        assertEquals(0.0, await("subtitleTracks").get("currentTrack"));

        // With a stream loaded, boundaries 0 to 2 resolve with the current stream id, 1.
        assertEquals(map("streamId", 1.0), js.call(MODULE, "setPlaybackBoundaries", "main", 0, 2).await().value());

        PlayerView video = (PlayerView) first.getChildAt(0);
        // Moves the PlayerView from the view with id 1 into the view with id 2, leaving view 1
        // with no children.
        assertTrue(js.call(MODULE, "switchPlayerView", 2, 1, "main").await().isResolved());
        assertSame(second, video.getParent());
        assertEquals(0, first.getChildCount());
    }

    @Test
    public void rejectsBadInputWithItsCode() {
        NativePlayerView view = view(11, 1);
        // A load with no url is rejected with errorCode 1 and streamId -1.
        assertEquals(map("streamId", -1.0, "errorCode", 1.0), load(1, "playerType", "main").error().get("userInfo"));
        assertEquals(map("streamId", -1.0, "errorCode", 100.0),
                load(9, "url", server.media("manifest.mpd")).error().get("userInfo"));
        assertEquals(map("streamId", -1.0),
                js.call(MODULE, "setParameters", 1, null).await().error().get("userInfo"));
        // Before any stream is loaded, thumbnail, boundary and track calls are all rejected.
        assertEquals("failed to get thumbnail", js.call(MODULE, "updateThumbnail", "main", 1).await().message());
        assertFalse(js.call(MODULE, "setPlaybackBoundaries", "main", 0, 2).await().isResolved());
        // "tv" is not a player type, so the view switch is refused by message.
        assertEquals("Invalid playerType!", js.call(MODULE, "switchPlayerView", 2, 1, "tv").await().message());
        assertEquals("No stream", js.call(MODULE, "setCurrentAudioTrack", "main", "a", "b", "c").await().message());
        assertEquals("No stream", js.call(MODULE, "setCurrentSubtitleTrack", "main", "a", "b").await().message());
        // JS unmounts the view: its id is unknown from then on.
        js.dropView(view);
        // After the drop, viewId 1 fails with the same code 100 as the unknown id 9.
        assertEquals(map("streamId", -1.0, "errorCode", 100.0),
                load(1, "url", server.media("manifest.mpd")).error().get("userInfo"));
    }

    /** Off the main thread the factory hands each caller its own answer: none without a URL, its player when interrupted. */
    @Test
    public void playerFactoryAnswersEveryWaitingCaller() throws Exception {
        PlayerSettings.Options options = new PlayerSettings.Options();
        // A source with a null url is requested from a worker thread, not the test thread.
        FutureTask<VideoPlayer> noUrl = new FutureTask<>(() ->
                PlayerFactory.getInstance().getPlayer(new VideoSource(null, ContentType.VOD), null, options));
        new Thread(noUrl).start();
        // idleUntil keeps idling the test's thread until the worker's task is done.
        JsSide.idleUntil(noUrl::isDone);
        assertNull(noUrl.get());

        FutureTask<Boolean> interrupted = new FutureTask<>(() -> {
            VideoPlayer player = PlayerFactory.getInstance().getPlayer(
                    new VideoSource(server.media("audio.mp3"), ContentType.VOD), null, options);
            // The player is released so it is not left held once the task ends.
            PlayerFactory.getInstance().releasePlayer(player);
            // Thread.interrupted returns and clears the flag; true means the interrupt was still
            // set after getPlayer returned.
            return Thread.interrupted();
        });
        Thread caller = new Thread(interrupted);
        caller.start();
        // The interrupt is sent right after start, while the worker may already be inside
        // getPlayer.
        caller.interrupt();
        JsSide.idleUntil(interrupted::isDone);
        assertTrue(interrupted.get());
    }

    @Test
    public void brokenSourcesReachJsWithTheirCodes() {
        NativePlayerView view = view(11, 1);
        // A 200 answer whose body is not a manifest is reported to JS as code 112.
        server.answer(200, "not a manifest");
        load(1, "url", server.url("/live.mpd"), "playerType", "main");
        assertEquals(112.0, await("error").get("code"));

        // A DASH 404 is retried until it has lasted over 45 s (moved on here in the player's own timer), then
        // the stream stops with not-found.
        js.clear();
        // gone.mpd is the DASH source the comment above says keeps answering 404.
        load(1, "url", server.media("gone.mpd"), "playerType", "main");
        // The delegate of the MAIN player holds firstNotFoundTime, read and written by reflection.
        Object player = ReflectionHelpers.getField(view.playerController.getCurrentPlayer(PlayerManager.PlayerType.MAIN), "delegate");
        // The field stays 0 until the first not-found has been recorded.
        JsSide.idleUntil(() -> (long) ReflectionHelpers.getField(player, "firstNotFoundTime") != 0);
        // While retries continue, no error has reached JS.
        assertTrue(events("error").isEmpty());
        // Moving the first 404 back 46,000 ms puts it past the 45 s limit, so the next retry ends
        // with code 111.
        ReflectionHelpers.setField(player, "firstNotFoundTime", System.currentTimeMillis() - 46_000);
        assertEquals(111.0, await("error").get("code"));
    }

    /**
     * A DASH stream with a Widevine PSSH: each interceptor the code knows sends the licence request with its
     * headers and the CDM's request body, then plays; licence errors, a refused and a silent server reach JS
     * as the codes the interceptor maps.
     */
    @Test
    @Config(shadows = ShadowMediaDrm.class)
    public void protectedStreamsPlayOrReportLicenceErrors() throws Exception {
        view(11, 1);
        // The Espial case answers with JSON holding the licence in Base64; the other success cases
        // answer with the raw body.
        String json = "{\"license\":\"" + Base64.getEncoder().encodeToString("3600".getBytes()) + "\"}";
        // Each row holds the DRM key and value, the licence server's status and body, and the
        // expected error code, or null when the stream should play to its end.
        Object[][] cases = {
            {"drmProxyType", "Espial", 200, json, null}, {"drmProxyType", "SeaChange", 200, "3600", null},
            {"drmProxyType", "Mega", 200, "3600", null}, {"drmCustomParameters", map("managedBy", "toolbox"), 200, "3600", null},
            {"drmCustomParameters", map("managedBy", "hbo"), 200, "3600", null},
            {"drmProxyType", "SeaChange", 401, "", 204.0}, {"drmProxyType", "SeaChange", 403, "", 205.0},
            {"drmProxyType", "Mega", 404, "", 206.0}, {"drmProxyType", "SeaChange", 412, "", 207.0},
            {"drmProxyType", "Espial", 401, "", 203.0}, {"drmProxyType", "Espial", 404, "", 200.0},
            {"drmCustomParameters", map("managedBy", "toolbox"), 404, "", 205.0},
            {"drmCustomParameters", map("managedBy", "hbo"), 401, "", 203.0},
        };
        for (int i = 0; i < cases.length; i++) {
            js.clear();
            // The server answers the next request with this row's status and body.
            server.answer((int) cases[i][2], (String) cases[i][3]);
            // The query suffix i gives each case its own manifest URL.
            play(i, server.url("/licence"), cases[i][0], cases[i][1]);
            String name = cases[i][1] + " " + cases[i][2];
            if (cases[i][4] == null) {
                await("endOfStream");
            } else {
                assertEquals(name, cases[i][4], await("error").get("code"));
            }
            List<LocalServer.Request> licence = server.requests("/licence");
            // Each case adds exactly one licence request, so after case i there are i + 1.
            assertEquals(name, i + 1, licence.size());
            // play sends X-Token "t" + i in drmHeaders, and it must reach the licence server.
            assertEquals("t" + i, licence.get(i).headers.get("X-Token"));
            // The request body must be the CDM's key request, the PSSH constant.
            assertEquals(PSSH, Base64.getEncoder().encodeToString(licence.get(i).body));
        }
        // Row 4 is the hbo case, whose request carries the dt-custom-data header.
        assertTrue(server.requests("/licence").get(4).headers.containsKey("dt-custom-data"));

        // The silent socket stays bound but never accepts or answers, and the SeaChange
        // interceptor reports that as 201.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Closing right after binding frees the port, so connecting to it is refused and
            // reported as 202.
            ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            closed.close();
            js.clear();
            play(20, "http://127.0.0.1:" + closed.getLocalPort() + "/licence", "drmProxyType", "SeaChange");
            assertEquals(202.0, await("error").get("code"));
            js.clear();
            play(21, "http://127.0.0.1:" + silent.getLocalPort() + "/licence", "drmProxyType", "SeaChange");
            assertEquals(201.0, await("error").get("code"));
        }
    }

    private void play(int i, String licenceUrl, Object drmKey, Object drmValue) {
        // Loads the protected manifest with the given DRM key and value, the licence URL and a
        // per-case X-Token header.
        load(1, "url", server.media("protected.mpd?" + i), "playerType", "main", drmKey, drmValue,
                "drmProperties", map("widevineLicenseUrl", licenceUrl), "drmHeaders", map("X-Token", "t" + i));
    }
}
