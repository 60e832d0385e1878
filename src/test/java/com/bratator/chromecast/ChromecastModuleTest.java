package com.bratator.chromecast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.mediarouter.media.MediaRouter;

import castdevice.CastDeviceStandIn;

import com.bratator.MainActivity;
import com.bratator.StartApp;
import com.google.android.gms.cast.MediaTrack;

import jsside.JsSide;

import mediakeys.ContentKeys;
import mediakeys.MetadataKeys;
import mediakeys.PlaybackKeys;
import mediakeys.TitleKeys;
import mediakeys.TrackKeys;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;

/** Cast through the JS stand-in and MainActivity, with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CastDeviceStandIn.PlayServices.class, CastDeviceStandIn.Context_.class,
    CastDeviceStandIn.Manager.class, CastDeviceStandIn.Session_.class,
    CastDeviceStandIn.CastSession_.class, CastDeviceStandIn.Client.class})
public class ChromecastModuleTest {
  // The custom channel namespace that CastDeviceStandIn.deliver uses to push receiver messages
  // into the module; both tests deliver on it.
  private static final String NAMESPACE = "urn:x-cast:com.google.cast.bratator";
  private JsSide js;

  @Before
  public void startApp() {
    // Each test gets a fresh activity and React context, so the events recorded by one test never
    // show up in another.
    js = StartApp.launch(Robolectric.buildActivity(MainActivity.class));
  }

  @After
  public void forgetDevices() {
    // MediaRouter and CastDiscovery live as long as the process; each test starts the app anew.
    MediaRouter.resetGlobalRouter();
    // If this list were not cleared, getDevices in the next test could return a device from the
    // previous one.
    CastDiscovery.INSTANCE.getDevices().clear();
    CastDeviceStandIn.Context_.reset();
  }

  // Builds the castMedia argument with every section and field it requires. Each call builds a new
  // map, so a test can remove entries from one copy without changing another.
  private static Map<String, Object> payload() {
    return JsSide.map(
        MetadataKeys.SECTION, JsSide.map(MetadataKeys.FIELD_ONE, "m1", MetadataKeys.FIELD_TWO, "m2"),
        TitleKeys.SECTION, JsSide.map(TitleKeys.FIELD, "t"),
        TrackKeys.SECTION, JsSide.map(TrackKeys.FIELD_ONE, "k1", TrackKeys.FIELD_TWO, "k2"),
        ContentKeys.SECTION, JsSide.map(ContentKeys.FIELD_ONE, "c1", ContentKeys.FIELD_TWO, "c2",
            ContentKeys.FIELD_THREE, "c3", ContentKeys.FIELD_FOUR, "c4", ContentKeys.FIELD_FIVE, "c5"),
        PlaybackKeys.SECTION, JsSide.map(PlaybackKeys.FIELD_ONE, "p1", PlaybackKeys.FIELD_TWO, "p2",
            PlaybackKeys.NUMBER_ONE, 5));
  }

  @Test
  public void castsToTheDevice() {
    // Adding the route provider is what makes discovery find the device; before this, getDevices
    // has nothing to return.
    MediaRouter.getInstance(RuntimeEnvironment.getApplication())
        .addProvider(new CastDeviceStandIn.RouteProvider(RuntimeEnvironment.getApplication()));
    js.idle();
    // Exactly one DevicesChanged event is expected for the single route the provider adds.
    assertEquals(1, js.events("DevicesChanged").size());
    List<?> devices = (List<?>) js.call("ChromecastModule", "getDevices").await().value();
    Map<?, ?> device = (Map<?, ?>) devices.get(0);
    assertEquals(CastDeviceStandIn.NAME, device.get("name"));

    assertTrue(js.call("ChromecastModule", "connectDevice", device.get("id")).await().isResolved());
    // The sum counts SessionStarting and SessionStarted together, so the check passes with any
    // split between the two that adds up to two.
    assertEquals(2, js.events("SessionStarting").size() + js.events("SessionStarted").size());

    // The tracks and active ids are set before castMedia, so the later track queries read this
    // media status: audio track 1, and caption track 2 marked active.
    CastDeviceStandIn.TRACKS.add(new MediaTrack.Builder(1, MediaTrack.TYPE_AUDIO).setName("en").build());
    CastDeviceStandIn.TRACKS.add(new MediaTrack.Builder(2, MediaTrack.TYPE_TEXT).setName("de")
        .setSubtype(MediaTrack.SUBTYPE_CAPTIONS).build());
    CastDeviceStandIn.activeTrackIds = new long[] {2};
    assertTrue(js.call("ChromecastModule", "castMedia", payload()).await().isResolved());
    for (String method : new String[] {"play", "pause", "stop"}) {
      js.call("ChromecastModule", method).await();
    }
    js.call("ChromecastModule", "seek", 10).await();
    js.call("ChromecastModule", "setVolume", 0.5).await();
    assertEquals(0.5, js.call("ChromecastModule", "getVolume").await().value());
    List<String> calls = CastDeviceStandIn.CALLS;
    // The first recorded command must be the load, and its JSON must carry the title section with
    // the value given in payload().
    assertTrue(calls.get(0), calls.get(0).startsWith("load ") && calls.get(0).contains("{\"FIELD\":\"t\"}"));
    // seek 10 from JS reaches the device as 10000, a factor of 1000, while the volume 0.5 passes
    // through unchanged.
    assertEquals(List.of("play", "pause", "stop", "seek 10000", "volume 0.5"), calls.subList(1, 6));

    Map<?, ?> text = (Map<?, ?>) js.call("ChromecastModule", "getSubtitleTracks").await().value();
    // The subtitle list starts with an "off" entry with id -1, followed by track 2 with the type
    // "cc" because of its captions subtype. Ids come back as doubles because they cross the bridge
    // as JS numbers.
    assertEquals(List.of(Map.of("id", -1.0, "language", "off", "type", "regular"),
        Map.of("id", 2.0, "language", "de", "type", "cc")), text.get("tracks"));
    // currentTrack follows activeTrackIds = {2}; the audio track 1 is not active, so it is not
    // reported here.
    assertEquals(2.0, text.get("currentTrack"));
    Map<?, ?> audio = (Map<?, ?>) js.call("ChromecastModule", "getAudioTracks").await().value();
    assertEquals(List.of(Map.of("id", 1.0, "language", "en", "type", "regular")), audio.get("tracks"));

    // A PlayerLoadComplete message on the namespace is turned into a MediaPlaybackStarted event
    // that carries the message's data object.
    CastDeviceStandIn.deliver(NAMESPACE, "{\"type\":\"PlayerLoadComplete\",\"data\":{\"id\":\"7\"}}");
    assertEquals(List.of(Map.of("id", "7")), js.events("MediaPlaybackStarted"));

    js.call("ChromecastModule", "disconnectAllDevices").await();
    // Disconnecting ends the session with the argument true, and that is the last command the
    // device sees.
    assertEquals("end true", calls.get(calls.size() - 1));
    assertEquals(1, js.events("SessionEnded").size());
  }

  @Test
  public void rejectsWhatTheDeviceCannotTake() {
    // No provider has been added yet, so an unknown id must reject instead of resolving.
    assertFalse(js.call("ChromecastModule", "connectDevice", "unknown").await().isResolved());
    MediaRouter.getInstance(RuntimeEnvironment.getApplication())
        .addProvider(new CastDeviceStandIn.RouteProvider(RuntimeEnvironment.getApplication()));
    js.idle();
    // The same discovery steps as in castsToTheDevice, repeated so that the payload checks below
    // run against a connected session.
    Map<?, ?> device = (Map<?, ?>) ((List<?>) js.call("ChromecastModule", "getDevices").await().value()).get(0);
    js.call("ChromecastModule", "connectDevice", device.get("id")).await();

    // A section or a field left out: nothing reaches the device.
    Map<String, Object> noSection = payload();
    noSection.remove(TitleKeys.SECTION);
    Map<String, Object> noField = payload();
    ((Map<?, ?>) noField.get(ContentKeys.SECTION)).remove(ContentKeys.FIELD_THREE);
    // Two cases produce the same rejection message: a whole section missing, and a single field
    // missing inside a section.
    for (Map<String, Object> payload : List.of(noSection, noField)) {
      assertEquals("castMedia: missing required data fields",
          js.call("ChromecastModule", "castMedia", payload).await().message());
    }
    // A rejected castMedia must not send a load or any other command.
    assertTrue(CastDeviceStandIn.CALLS.isEmpty());

    // Channel messages of unknown type or broken JSON are dropped.
    js.clear();
    CastDeviceStandIn.deliver(NAMESPACE, "{\"type\":\"Bogus\"}");
    CastDeviceStandIn.deliver(NAMESPACE, "{not json");
    assertTrue(js.calls().isEmpty());

    // Invalidated (a bridge reload), the module stops listening to device discovery.
    List<?> listeners = ReflectionHelpers.getStaticField(CastDiscovery.class, "listeners");
    int before = listeners.size();
    js.context().getNativeModule("ChromecastModule").invalidate();
    assertEquals(before - 1, listeners.size());
  }
}
