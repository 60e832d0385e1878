package com.bratator.react.video;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.drm.ExoMediaDrm;
import androidx.media3.exoplayer.drm.MediaDrmCallback;
import androidx.media3.exoplayer.drm.MediaDrmCallbackException;
import androidx.media3.ui.PlayerView;

import app.player.PlayerManager;

import com.bratator.MainApplication;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jsside.JsSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.LocalServer;
import stubs.PassThroughCodecs;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerModuleTest {
    private static final String MODULE = "NativePlayerModule";
    private final LocalServer server = LocalServer.start();
    private JsSide js;

    @Before
    public void setUp() {
        PassThroughCodecs.register();
        js = JsSide.start(((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private NativePlayerView view(int tag, int viewId) {
        NativePlayerView view = js.createView("NativePlayerView", tag, map("viewId", viewId));
        assertEquals(List.of(map("ready", true)), js.viewEvents(tag, "onReady"));
        return view;
    }

    private JsSide.Promise load(int viewId, Object... params) {
        return js.call(MODULE, "setParameters", viewId, map(params)).await();
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> events(String type) {
        return js.events("playbackEvent").stream().map(e -> (Map<String, Object>) e)
                .filter(e -> type.equals(e.get("type"))).collect(Collectors.toList());
    }

    private Map<String, Object> await(String type) {
        try {
            JsSide.idleUntil(() -> !events(type).isEmpty());
        } catch (AssertionError e) {
            throw new AssertionError("no " + type + " in " + js.events("playbackEvent"), e);
        }
        List<Map<String, Object>> found = events(type);
        return found.get(found.size() - 1);
    }

    private static Player player(NativePlayerView view) {
        return ((PlayerView) view.getChildAt(0)).getPlayer();
    }

    @Test
    public void playsDashHlsAndProgressiveWithRateAndPosition() {
        NativePlayerView view = view(11, 1);
        double streamId = 0;
        for (String media : new String[] {"manifest.mpd", "master.m3u8", "video.mp4"}) {
            js.clear();
            JsSide.Promise loaded = load(1, "url", server.media(media), "playerType", "main", "contentType", "VOD");
            assertEquals(map("streamId", ++streamId), loaded.value());
            for (String type : new String[] {"buffering", "ready", "buffered", "audioTracks", "videoTracks"}) {
                assertEquals(media + " " + type, streamId, await(type).get("playerId"));
            }
            if (streamId == 1) {
                assertTrue(load(1, "playRate", 0).isResolved());
                assertEquals(0.0, await("playRate").get("playRate"));
                assertFalse(player(view).getPlayWhenReady());
                assertTrue(load(1, "position", 1).isResolved());
                assertEquals(1000, player(view).getCurrentPosition());
                load(1, "playRate", 1);
            }
            await("endOfStream");
        }
        assertTrue(server.requests().stream().anyMatch(r -> r.path.endsWith("/media/seg-0-2.m4s")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void controlsThumbnailTracksBoundariesAndViews() {
        NativePlayerView first = view(11, 1);
        NativePlayerView second = view(12, 2);
        load(1, "url", server.media("manifest.mpd"), "playerType", "main", "playRate", 0);
        List<Map<String, Object>> audio = (List<Map<String, Object>>) await("audioTracks").get("tracks");
        List<Map<String, Object>> subtitles = (List<Map<String, Object>>) await("subtitleTracks").get("tracks");
        assertEquals(List.of("en", "fr"), audio.stream().map(t -> t.get("language")).collect(Collectors.toList()));

        assertEquals(map("url", server.media("thumbs-1.jpg"), "width", 32.0, "height", 18.0, "x", 32.0, "y", 0.0),
                js.call(MODULE, "updateThumbnail", "main", 1.5).await().value());

        js.clear();
        Map<String, Object> fr = audio.get(1);
        assertTrue(js.call(MODULE, "setCurrentAudioTrack", "main", fr.get("id"), fr.get("type"), "fr").await().isResolved());
        assertEquals(1.0, await("audioTracks").get("currentTrack"));
        js.clear();
        assertTrue(js.call(MODULE, "setCurrentSubtitleTrack", "main", subtitles.get(0).get("id"), "en").await().isResolved());
        assertEquals(0.0, await("subtitleTracks").get("currentTrack"));

        assertEquals(map("streamId", 1.0), js.call(MODULE, "setPlaybackBoundaries", "main", 0, 2).await().value());

        PlayerView video = (PlayerView) first.getChildAt(0);
        assertTrue(js.call(MODULE, "switchPlayerView", 2, 1, "main").await().isResolved());
        assertSame(second, video.getParent());
        assertEquals(0, first.getChildCount());
    }

    @Test
    public void rejectsBadInputWithItsCode() {
        view(11, 1);
        assertEquals(map("streamId", -1.0, "errorCode", 1.0), load(1, "playerType", "main").error().get("userInfo"));
        assertEquals(map("streamId", -1.0, "errorCode", 100.0),
                load(9, "url", server.media("manifest.mpd")).error().get("userInfo"));
        assertEquals(map("streamId", -1.0),
                js.call(MODULE, "setParameters", 1, null).await().error().get("userInfo"));
        assertEquals("failed to get thumbnail", js.call(MODULE, "updateThumbnail", "main", 1).await().message());
        assertFalse(js.call(MODULE, "setPlaybackBoundaries", "main", 0, 2).await().isResolved());
        assertEquals("Invalid playerType!", js.call(MODULE, "switchPlayerView", 2, 1, "tv").await().message());
        assertEquals("No stream", js.call(MODULE, "setCurrentAudioTrack", "main", "a", "b", "c").await().message());
        assertEquals("No stream", js.call(MODULE, "setCurrentSubtitleTrack", "main", "a", "b").await().message());
    }

    @Test
    public void corruptSourceReachesJsWithItsCode() {
        view(11, 1);
        server.answer(200, "not a manifest");
        load(1, "url", server.url("/live.mpd"), "playerType", "main");
        assertEquals(112.0, await("error").get("code"));
    }

    /** Licence answers reach the interceptor the player built, through its DRM session manager's callback. */
    @Test
    public void licenceErrorsMapToPlayerErrors() throws Exception {
        NativePlayerView view = view(11, 1);
        Object[][] cases = {
            {"drmProxyType", "SeaChange", 401, 204.0}, {"drmProxyType", "SeaChange", 403, 205.0},
            {"drmProxyType", "Mega", 404, 206.0}, {"drmProxyType", "SeaChange", 412, 207.0},
            {"drmProxyType", "Espial", 401, 203.0}, {"drmProxyType", "Espial", 404, 200.0},
            {"drmCustomParameters", map("managedBy", "toolbox"), 404, 205.0},
            {"drmCustomParameters", map("managedBy", "hbo"), 401, 203.0},
        };
        for (int i = 0; i < cases.length; i++) {
            js.clear();
            load(1, "url", server.media("manifest.mpd?" + i), "playerType", "main", "playRate", 0, cases[i][0], cases[i][1],
                    "drmProperties", map("widevineLicenseUrl", server.url("/licence")), "drmHeaders", map("X-Token", "t" + i));
            Object player = field(view.playerController.getCurrentPlayer(PlayerManager.PlayerType.MAIN), "delegate");
            Object sessionManager = field(field(player, "mediaSource"), "drmSessionManager");
            MediaDrmCallback callback = (MediaDrmCallback) field(sessionManager, "callback");
            server.answer((int) cases[i][2], "denied");
            assertThrows(MediaDrmCallbackException.class,
                    () -> callback.executeKeyRequest(C.WIDEVINE_UUID, new ExoMediaDrm.KeyRequest(new byte[] {1}, "")));
            assertEquals(cases[i][1] + " " + cases[i][2], cases[i][3], await("error").get("code"));
            List<LocalServer.Request> licence = server.requests("/licence");
            assertEquals("t" + i, licence.get(licence.size() - 1).headers.get("X-Token"));
        }
    }

    private static Object field(Object target, String name) throws ReflectiveOperationException {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
