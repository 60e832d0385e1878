package dvb.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.util.ReflectionHelpers;

/** The DVB player's error and re-tune rules, on a tuned stream that prepares after 100 ms. */
@RunWith(RobolectricTestRunner.class)
public class DvbErrorRulesTest {

    private static final String URL = "dvbc://474000?modulation=QAM64&symbolrate=6900000";
    private static final String TUNED = "dvbc://474000?modulation=7&symbolrate=6900000&mute_when_open=1";

    private final List<Object> events = new ArrayList<>();
    private DvbMediaPlayer player;
    private MediaPlayer mediaPlayer;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TUNED), new ShadowMediaPlayer.MediaInfo(0, 100));
        Context context = RuntimeEnvironment.getApplication();
        player = new DvbMediaPlayer(context, new VideoSource(URL, ContentType.LIVE),
                new NativePlayerView(context, null), new PlayerSettings.Options());
        player.addListener(new PlayerListener() {
            @Override public void onBuffered() { events.add("prepared"); }
            @Override public void onError(PlayerError error) { events.add(error); }
        });
        mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        player.setSource(URL, ContentType.LIVE);
        player.start(1, 0);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    private ShadowMediaPlayer.State state() {
        return shadowOf(mediaPlayer).getState();
    }

    @Test
    public void lostSignalReportsNoSignalAndRetunesAfterSevenSeconds() {
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
        player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_TIMED_OUT);
        assertEquals(List.of("prepared", PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL), events);
        assertEquals(ShadowMediaPlayer.State.IDLE, state());

        ShadowLooper.idleMainLooper(7200, TimeUnit.MILLISECONDS);
        assertEquals(DataSource.toDataSource(TUNED), shadowOf(mediaPlayer).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, state());
    }

    @Test
    public void retuneCodeReloadsAtOnceAndUnknownErrorResets() {
        int retune = new OEMPlayerDefaultErrorHandler().getRetuningNeededExtraCode();
        assertTrue(player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, retune));
        assertEquals(ShadowMediaPlayer.State.PREPARING, state());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        player.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(List.of("prepared", "prepared", PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR), events);
        assertEquals(ShadowMediaPlayer.State.IDLE, state());
    }

    @Test
    public void keyErrorKeepsPlayingWhileOtherDrmErrorsStop() {
        OEMPlayerDefaultErrorHandler codes = new OEMPlayerDefaultErrorHandler();
        player.onInfo(mediaPlayer, codes.getErrorCode(OEMDrmErrorCode.DRM_KEY_ERROR), 3);
        assertEquals(ShadowMediaPlayer.State.STARTED, state());

        player.onInfo(mediaPlayer, codes.getErrorCode(OEMDrmErrorCode.UNSUPPORTED_DRM), 0);
        assertEquals(ShadowMediaPlayer.State.STOPPED, state());
        assertEquals(List.of("prepared", PlayerError.ERR_MAPPLAYER_DRM_DVB_KEY_ERROR,
                PlayerError.ERR_MAPPLAYER_DRM_DVB_UNSUPPORTED), events);
    }

    @Test
    public void noPreparationWithinTenSecondsReportsNoSignal() {
        String url = "dvbt://1";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url + "?modulation=9&symbolrate=6875000&mute_when_open=1"),
                new ShadowMediaPlayer.MediaInfo(0, -1));
        Context context = RuntimeEnvironment.getApplication();
        DvbMediaPlayer silent = new DvbMediaPlayer(context, new VideoSource(url, ContentType.LIVE),
                new NativePlayerView(context, null), new PlayerSettings.Options());
        List<PlayerError> errors = new ArrayList<>();
        silent.addListener(new PlayerListener() {
            @Override public void onError(PlayerError error) { errors.add(error); }
        });
        silent.setSource(url, ContentType.LIVE);
        silent.start(1, 0);
        ShadowLooper.idleMainLooper(9900, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), errors);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(List.of(PlayerError.ERR_MAPPLAYER_NO_DVB_SIGNAL), errors);
    }
}
