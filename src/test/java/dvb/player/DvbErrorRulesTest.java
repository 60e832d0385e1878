/*
 * Builds a DVB player directly, without the JS side, and feeds MediaPlayer error and info
 * callbacks into it by hand. A listener records "prepared" for each buffered callback and records
 * each PlayerError, so one list holds the whole sequence. Setup starts playback and lets it
 * prepare, so every test begins STARTED with one "prepared" entry. The error codes come from the
 * default OEM error handler, so the tests follow whatever values it defines.
 */
package dvb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowMediaPlayer.State.IDLE;
import static org.robolectric.shadows.ShadowMediaPlayer.State.PREPARING;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STOPPED;

import android.content.Context;
import android.media.MediaPlayer;

import app.core.PlayerError;
import app.playback.ContentType;
import app.playback.PlayerListener;
import app.playback.VideoSource;
import app.player.PlayerSettings;
import com.bratator.modules.oemsysteminterface.api.OEMDrmErrorCode;
import com.bratator.modules.oemsysteminterface.api.OEMPlayerDefaultErrorHandler;
import com.bratator.react.video.NativePlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The DVB player's error and re-tune rules, on a tuned stream that prepares after 100 ms. */
@RunWith(RobolectricTestRunner.class)
public class DvbErrorRulesTest {

    private static final String URL = "dvbc://474000?modulation=QAM64&symbolrate=6900000";
    /**
     * Media is registered under this tuned form only.
     */
    private static final String TUNED = "dvbc://474000?modulation=7&symbolrate=6900000&mute_when_open=1";
    private final OEMPlayerDefaultErrorHandler codes = new OEMPlayerDefaultErrorHandler();
    private final List<Object> events = new ArrayList<>();
    private DvbMediaPlayer player;
    private MediaPlayer mediaPlayer;
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() {
        // One hour of media that prepares 100 ms after preparation starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUNED), new ShadowMediaPlayer.MediaInfo(3_600_000, 100));
        // Keeps the MediaPlayer the DVB player creates, and its shadow, so tests can pass that
        // instance to the callbacks and inspect its state.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            this.mediaPlayer = mediaPlayer;
            this.shadow = shadow;
        });
        Context context = RuntimeEnvironment.getApplication();
        player = new DvbMediaPlayer(context, new VideoSource(URL, ContentType.LIVE),
                new NativePlayerView(context, null), new PlayerSettings.Options());
        player.addListener(new PlayerListener() {
            @Override public void onBuffered() { events.add("prepared"); }
            @Override public void onError(PlayerError error) { events.add(error); }
        });
        player.setSource(URL, ContentType.LIVE);
        player.start(1, 0);
        // 200 ms covers the 100 ms preparation, so playback has started before any test runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void lostSignalReportsNoSignalAndRetunesAfterSevenSeconds() {
        assertEquals(STARTED, shadow.getState());
        // An unknown error with a timed-out extra counts as a lost signal.
        player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        assertEquals(List.of("prepared", PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL), events);
        assertEquals(IDLE, shadow.getState());
        // 7200 ms covers the seven-second retune delay plus the 100 ms preparation that follows
        // it.
        ShadowLooper.idleMainLooper(7200, TimeUnit.MILLISECONDS);
        // The retune reopens the same tuned URL.
        assertEquals(DataSource.toDataSource(TUNED), shadow.getDataSource());
        assertEquals(STARTED, shadow.getState());
    }

    @Test
    public void retuneCodeReloadsAtOnceAndUnknownErrorResets() {
        // onError returns true for the retune code and starts preparing again at once, with no
        // delay.
        assertTrue(player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, codes.getRetuningNeededExtraCode()));
        assertEquals(PREPARING, shadow.getState());
        // This idle lets the reload finish preparing, which gives the second "prepared".
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Any other error reports an unknown error and resets the player.
        player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of("prepared", "prepared", PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR), events);
        assertEquals(IDLE, shadow.getState());
    }

    @Test
    public void keyErrorKeepsPlayingWhileOtherDrmErrorsStop() {
        // A key error leaves playback running but still reports its PlayerError.
        player.onInfo(mediaPlayer, codes.getErrorCode(OEMDrmErrorCode.DRM_KEY_ERROR), 3);
        assertEquals(STARTED, shadow.getState());
        // An unsupported DRM stops the player, unlike the key error.
        player.onInfo(mediaPlayer, codes.getErrorCode(OEMDrmErrorCode.UNSUPPORTED_DRM), 0);
        assertEquals(STOPPED, shadow.getState());
        assertEquals(List.of("prepared", PlayerError.ERR_MAPPLAYER_DRM_DVB_KEY_ERROR,
                PlayerError.ERR_MAPPLAYER_DRM_DVB_UNSUPPORTED), events);
    }
}
