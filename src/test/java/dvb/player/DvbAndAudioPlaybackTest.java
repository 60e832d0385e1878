/*
 * Each test registers media for the URL the player will open, triggers playback, and compares the
 * event types JS received. A create listener keeps the shadow of the latest MediaPlayer, so its
 * state and data source can be checked.
 */
package dvb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;

import app.core.PlayerError;
import com.bratator.MainApplication;
import jsside.JsSide;
import stubs.LocalServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** DVB and mp3 streams started by JS through NativePlayerModule.setParameters; the MediaPlayer is Robolectric's. */
@RunWith(RobolectricTestRunner.class)
public class DvbAndAudioPlaybackTest {

    private JsSide js;
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() {
        // Set before the view exists, so the player the view creates is captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.shadow = shadow);
        js = JsSide.start(((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost());
        // View tag 11 with viewId 1; the 1 passed to setParameters in play matches this viewId.
        js.createView("NativePlayerView", 11, JsSide.map("viewId", 1));
    }

    private List<Object> play(String until, Object... params) {
        // Clearing first keeps events from an earlier play out of the returned list.
        js.clear();
        assertTrue(js.call("NativePlayerModule", "setParameters", 1, JsSide.map(params)).await().isResolved());
        JsSide.idleUntil(() -> js.events("playbackEvent").stream().anyMatch(e -> ((Map<?, ?>) e).containsValue(until)));
        // A further idle lets events queued just after the awaited one arrive too.
        js.idle();
        return js.events("playbackEvent").stream().map(e -> ((Map<?, ?>) e).get("type")).collect(Collectors.toList());
    }

    @Test
    public void dvbUrlIsTunedAndStartedOrReportsNoSignal() {
        // The form the player is expected to open, with QAM64 rewritten as 7 and mute_when_open=1
        // appended; media is registered for this form, not for the URL JS passes.
        String tuned = "dvbc://474000?modulation=7&symbolrate=6900000&mute_when_open=1";
        MediaInfo info = new MediaInfo(3_600_000, 100);
        // One hour of media, prepared after 100 ms, with rendering start reported 10 ms in.
        info.scheduleInfoAtOffset(10, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tuned), info);
        assertEquals(List.of("buffering", "buffered", "subtitleTracks", "ready"),
                play("ready", "url", "dvbc://474000?modulation=QAM64&symbolrate=6900000").subList(0, 4));
        assertEquals(DataSource.toDataSource(tuned), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());

        // A negative preparation delay keeps Robolectric's player from ever finishing preparation,
        // so the no-signal error is what ends the wait.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("dvbt://1?modulation=9&symbolrate=6875000&mute_when_open=1"),
                new MediaInfo(0, -1));
        play(PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL.name(), "url", "dvbt://1"); // waits for the error, sent after 10 s
    }

    @Test
    public void mp3UrlAndBase64Mp3PlayToTheEnd() throws Exception {
        List<Object> types = List.of("buffering", "buffered", "ready", "playRate", "endOfStream");
        try (LocalServer server = LocalServer.start()) {
            String url = server.media("audio.mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url)),
                    new MediaInfo(500, 10));
            assertEquals(types, play("endOfStream", "url", url, "playerType", "audio"));
        }
        // The provider answers for any data source, which covers whatever the player opens for the
        // data URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(500, 10));
        // A relative path, so the test expects the module directory as its working directory.
        byte[] mp3 = Files.readAllBytes(Paths.get("src/test/resources/media/audio.mp3"));
        assertEquals(types, play("endOfStream", "url", "data:audio/mpeg;base64," + Base64.encodeToString(mp3, 0)));
    }
}
