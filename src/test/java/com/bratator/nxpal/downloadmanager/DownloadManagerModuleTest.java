/*
 * Checks DownloadManagerModule on the full app host: describing a DASH manifest, downloading it,
 * approving it, playing it offline through NativePlayerModule, and removing it. The test then
 * repeats the download and offline playback for content protected with Widevine. The module asks
 * Android to start NitroxDownloadService, but Robolectric only records such requests, so
 * runService must be called after startDownload and removeDownloads to let the service act on
 * them. Media and licences come from LocalServer instances; each one is closed before playback to
 * show that playback needs neither.
 */
package com.bratator.nxpal.downloadmanager;

import static jsside.JsSide.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.bratator.MainApplication;

import java.util.List;
import java.util.Map;

import jsside.JsSide;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.LocalServer;
import stubs.PassThroughCodecs;
import stubs.ShadowMediaDrm;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerModuleTest {
    private static final String MODULE = "DownloadManagerModule";
    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Created on the first recorded intent and reused for later ones, as Android keeps one
     * instance of a running service.
     */
    private ServiceController<NitroxDownloadService> service;

    /** Starts the download service with each intent the app sent, as Android does. */
    private void runService() {
        // Drains every pending start request in order; when none are left, getNextStartedService
        // returns null and the loop stops.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(NitroxDownloadService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> downloads(JsSide js) {
        return (List<Map<String, Object>>) js.call(MODULE, "getDownloads").await().value();
    }

    /** Plays a download through the player, as JS does, to its end. */
    private static void playOffline(JsSide js, String id) {
        // Clearing first keeps an endOfStream event from an earlier playback from ending the wait
        // below too early.
        js.clear();
        assertTrue(js.call("NativePlayerModule", "setParameters", 1, map("url", "download://" + id, "playerType", "main"))
                .await().isResolved());
        JsSide.idleUntil(() -> js.events("playbackEvent").stream().anyMatch(e -> "endOfStream".equals(((Map<?, ?>) e).get("type"))));
    }

    @Test
    @Config(shadows = ShadowMediaDrm.class)
    @SuppressWarnings("unchecked")
    public void downloadsListsPlaysOfflineAndRemoves() throws Exception {
        // Registers the codecs that let ExoPlayer decode under Robolectric; playOffline depends on
        // this.
        PassThroughCodecs.register();
        // Downloads wait for a validated network: the host's network is one.
        ConnectivityManager network = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Without VALIDATED on the active network, the queued download would wait and the
        // idleUntil below would never return.
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        LocalServer server = LocalServer.start();
        String url = server.media("manifest.mpd");
        JsSide js = JsSide.start(app.getReactNativeHost());
        assertTrue(js.call(MODULE, "initialize", "test").await().isResolved());

        JSONObject description = new JSONObject((String) js.call(MODULE, "getMediaDescription", url).await().value());
        assertEquals("[\"64x36\"]", description.getJSONArray("videoTracks").toString());
        assertEquals("fr", description.getJSONArray("audioTracks").getJSONObject(1).getString("language"));
        assertEquals("text/vtt", description.getJSONArray("textTracks").getJSONObject(0).getString("type"));

        assertEquals("d1", js.call(MODULE, "startDownload", map("id", "d1", "url", url, "data", map("title", "T")), null)
                .await().value());
        runService();
        // Waits for the exact event map, so progress must reach 100.0 and the status must be
        // "Downloaded".
        JsSide.idleUntil(() -> js.events("downloadChanged").contains(map("progress", 100.0, "status", "Downloaded", "id", "d1")));
        assertTrue(js.call(MODULE, "setDownloadProperties", "d1", map("approved", true)).await().isResolved());
        Map<String, Object> download = downloads(js).get(0);
        // Approving adds approved to the data map next to the title from startDownload and
        // errorCode 0.
        assertEquals(List.of(map("title", "T", "approved", true, "errorCode", 0.0), 100.0, "Downloaded"),
                List.of(download.get("data"), download.get("progress"), download.get("status")));
        // d2 does not exist yet, so restartDownload must reject.
        assertFalse(js.call(MODULE, "restartDownload", "d2").await().isResolved());

        server.close();
        js.createView("NativePlayerView", 11, map("viewId", 1));
        playOffline(js, "d1");

        // Removal only takes effect once the service handles the intent, which is why runService
        // runs before waiting for the empty list.
        assertTrue(js.call(MODULE, "removeDownloads", List.of("d1")).await().isResolved());
        runService();
        JsSide.idleUntil(() -> downloads(js).isEmpty());

        // Protected: the offline licence comes from the licence server before the download is queued; the
        // download then plays offline with it.
        LocalServer licences = LocalServer.start();
        licences.answer(200, "3600");
        // Taken before the licence request, so that it bounds the expiry from below.
        long before = System.currentTimeMillis();
        Map<String, Object> drmParameters = map("drmProperties", map("widevineLicenseUrl", licences.url("/licence")),
                "drmHeaders", map("X-Token", "t"));
        assertEquals("d2", js.call(MODULE, "startDownload", map("id", "d2", "url", licences.media("protected.mpd"),
                "data", map(), "drmParameters", drmParameters), null).await().value());
        // The drmHeaders entry must reach the licence request unchanged.
        assertEquals("t", licences.requests("/licence").get(0).headers.get("X-Token"));
        runService();
        js.call(MODULE, "setDownloadProperties", "d2", map()).await();
        JsSide.idleUntil(() -> js.events("downloadChanged").contains(map("progress", 100.0, "status", "Downloaded", "id", "d2")));
        Map<String, Object> data = (Map<String, Object>) downloads(js).get(0).get("data");
        // The protected download records widevine as its DRM type and, with the 3600 answer, a
        // licence that is time-limited rather than unlimited.
        assertEquals(List.of("widevine", false), List.of(data.get("drmType"), data.get("licenseUnlimited")));
        double expiry = (Double) data.get("licenseExpiryTimestamp");
        // The expiry must be 3,600,000 ms after some moment between before and now, with one
        // second of slack at the low end. For example, with before at 1,000,000 it must be at
        // least 4,599,000.
        assertTrue(expiry >= before + 3_599_000 && expiry <= System.currentTimeMillis() + 3_600_000);
        licences.close();
        playOffline(js, "d2");
    }
}
