/*
 * Singleton that builds a VideoPlayer for a VideoSource and hands it back wrapped in a
 * ThreadedPlayer. setContext must be called before any player is built, because creation and audio
 * focus both read the context. On the main thread getPlayer builds inline; from other threads it
 * stores the request in the pending fields, schedules run() on TaskRunner and blocks on
 * playerQueue until run() puts the result there. The URL decides the player: MP3 goes to
 * AudioPlayer, DVB to DvbMediaPlayer, and anything else to NitroxExoPlayer, which also gets a DRM
 * interceptor chosen by provider and then by settings scheme. Audio focus is requested on each
 * creation and abandoned in releasePlayer.
 */
package app.playback;

import media.dash.NitroxExoPlayer;
import media.dash.MediaUtils;

import dvb.player.DvbMediaPlayer;

import app.audio.AudioPlayer;

import app.drm.DrmInterceptor;
import app.drm.DtDrmInterceptor;
import app.drm.HttpStatusDrmInterceptor;
import app.drm.ToolboxDrmInterceptor;
import app.drm.WidevineDrmInterceptor;

import app.player.PlayerController;
import app.player.PlayerSettings;

import app.core.TaskRunner;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.bratator.react.video.NativePlayerView;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Class that helps to generate appropriate instance of VideoPlayer
 * based on several factors
 */
public class PlayerFactory implements Runnable {
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PlayerFactory instance;
    private ReactApplicationContext context;
    private PlayerController viewProvider;
    private static final String TAG = PlayerFactory.class.toString();
    /**
     * Passes the player from run() on the TaskRunner thread back to the getPlayer caller that is
     * waiting for it; an empty Optional stands for no player.
     */
    private final BlockingQueue<Optional<VideoPlayer>> playerQueue = new LinkedBlockingQueue<>();
    /**
     * The pending fields carry one request from getPlayer to run(); getPlayer writes them while
     * holding this object's monitor and waits for the result, so one request is in flight at a
     * time.
     */
    private VideoSource pendingSource;
    private PlayerSettings.Options pendingSettings;
    private NativePlayerView pendingView;
    private PropertyBag properties;

    private PlayerFactory() {}

    /**
     * The last focus request built on API 26 and later, kept so abandonAudioFocus can release that
     * same request; null when none is held.
     */
    private AudioFocusRequest audioFocusRequest;

    /**
     * Returns null when the source or its URL is null; otherwise it returns a ThreadedPlayer
     * around a player that has already been prepared. settings must be non-null even in the
     * null-source case, because drmProxyType is read first.
     */
    private VideoPlayer createPlayer(VideoSource source, NativePlayerView view, PlayerSettings.Options settings) {
        VideoPlayer player;
        DrmInterceptor interceptor = null;
        String scheme = settings.drmProxyType;
        if (source == null || source.url == null) {
            Log.e(TAG, "createPlayer: can't create player without content with valid URI");
            return null;
        }
        if (!requestAudioFocus()) {
            // Not gaining focus only logs; the player is still created.
            Log.w(TAG, "createPlayer: can't gain audio focus");
        }
        // The MP3 check runs before the DVB check. Everything else goes to NitroxExoPlayer, which
        // is the only player that can receive a DRM interceptor.
        if (isMp3Source(source.url)) {
            player = new AudioPlayer(context.getApplicationContext());
        } else if (isDvbSource(source.url)) {
            Log.d(TAG, "Using MediaPlayer-based implementation");
            player = new DvbMediaPlayer(context.getApplicationContext(), source, view, settings);
        } else {
            Log.d(TAG, "Using ExoPlayer-based implementation");
            player = new NitroxExoPlayer(context, source, view, settings);

            // createDrmInterceptor can return null, in which case setDrmInterceptor receives null.
            if (!MediaUtils.isOfflineUrl(source.url)) {
                interceptor = createDrmInterceptor(scheme, source);
                player.setDrmInterceptor(interceptor);
            }
        }
        player.setProperties(this.properties);
        // The raw player is prepared before it is wrapped, which is why ThreadedPlayer.prepare
        // does nothing.
        player.prepare();
        ThreadedPlayer ret = new ThreadedPlayer(player);

        if (interceptor != null) {
            // The interceptor reports to the wrapper rather than to the raw player.
            interceptor.setListener(ret);
        }
        return ret;
    }

    /**
     * On API 26 and later this requests AUDIOFOCUS_GAIN for media and movie content and returns
     * whether it was granted; older versions return true without making any request.
     */
    private boolean requestAudioFocus() {
        Context context = this.context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build();
            this.audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(playbackAttributes)
                    .build();
            final Object focusLock = new Object();
            int result = audioManager.requestAudioFocus(this.audioFocusRequest);
            synchronized (focusLock) {
                return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            }
        }
        return true;
    }

    private DrmInterceptor createDrmInterceptor(String scheme, VideoSource source) {
        DrmInterceptor interceptor = null;
        // The provider is checked before the scheme: TOOLBOX and HBO get fixed interceptors
        // whatever the scheme is. With NONE and scheme "Mega" the result is an
        // HttpStatusDrmInterceptor; with "mega" it is null, because matching is case-sensitive.
        // source.provider must be non-null for the switch; it defaults to NONE.
        switch (source.provider) {
            case TOOLBOX:
                interceptor = new ToolboxDrmInterceptor();
                break;
            case HBO:
                interceptor = new DtDrmInterceptor();
                break;
            default:
                // other providers fall back to the scheme from the player settings
                if (scheme == null) {
                    break;
                }
                // Switching on a null String throws NullPointerException, hence the check above.
                // Unmatched scheme names leave interceptor null.
                switch (scheme) {
                    case "Espial":
                        interceptor = new WidevineDrmInterceptor();
                        break;
                    case "SeaChange":
                    case "Mega":
                        interceptor = new HttpStatusDrmInterceptor();
                        break;
                    default:
                        break;
                }
                break;
        }
        return interceptor;
    }

    /**
     * Lazy singleton using double-checked locking on the class object.
     */
    public static PlayerFactory getInstance() {
        if (instance == null) {
            synchronized (PlayerFactory.class) {
                if (instance == null) {
                    instance = new PlayerFactory();
                }
            }
        }
        return instance;
    }

    public static boolean isMp3Source(String url) {
        // plain MP3 files and inline base64 MP3 data are played by the audio player
        return url.toLowerCase().endsWith(".mp3") || url.toLowerCase().startsWith("data:audio/mpeg;base64,");
    }

    private boolean isDvbSource(String url) {
        return url.toLowerCase().startsWith("dvbc://") || url.toLowerCase().startsWith("dvbt://");
    }

    /**
     * Does nothing below API 26 or when no request is held. Clearing the field makes a second call
     * a no-op.
     */
    private void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (this.audioFocusRequest == null) {
            return;
        }
        Context context = this.context.getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.abandonAudioFocusRequest(this.audioFocusRequest);
        this.audioFocusRequest = null;
    }

    /**
     * The player is released first and audio focus is abandoned afterwards.
     */
    public void releasePlayer(VideoPlayer player) {
        player.release();
        abandonAudioFocus();
    }

    /**
     * Returns an empty Rect when no view provider is set.
     */
    public Rect getVideoRect() {
        Rect videoRect = new Rect();
        if (viewProvider != null) {
            viewProvider.fillDisplayRect(videoRect);
        }
        return videoRect;
    }

    public VideoPlayer getPlayer(VideoSource source, NativePlayerView playerView, PlayerSettings.Options settings) {
        VideoPlayer player = null;
        // On the main thread the player is built inline instead of being scheduled and waited for.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            player = createPlayer(source, playerView, settings);
        } else {
            // Holding this monitor stops concurrent off-main callers from overwriting each other's
            // pending fields or taking each other's results.
            synchronized (this) {
                Log.d(TAG, "PlayerFactory: scheduling player creation");
                // ask UI thread to create player instance
                Log.d(TAG, "Scheduling task to UI thread from getPlayer()");
                pendingSource = source;
                pendingView = playerView;
                pendingSettings = settings;
                TaskRunner.getInstance().execute(this);
                try {
                    // Blocks until run() queues the player. If interrupted, it logs, still takes
                    // this request's player and keeps the interrupt.
                    player = playerQueue.take().orElse(null);
                    Log.d(TAG, "Number of elements in the queue (shall always be zero at this point!): " + playerQueue.size());
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted while waiting for create player instance: " + e.getMessage());
                    player = Uninterruptibles.takeUninterruptibly(playerQueue).orElse(null);
                    Thread.currentThread().interrupt();
                }
            }
        }
        return player;
    }

    public boolean isInFullscreen() {
        // True only when a view provider is set and it reports playing.
        return viewProvider != null && viewProvider.isPlaying();
    }

    public void setContext(ReactApplicationContext context) {
        this.context = context;
    }

    public void setViewProvider(PlayerController viewProvider) {
        this.viewProvider = viewProvider;
    }

    /**
     * Reads the pending request and puts the result into playerQueue. A null player travels as an
     * empty Optional, because LinkedBlockingQueue rejects null elements.
     */
    @Override
    public void run() {
        Log.d(TAG, "Executing task on UI thread from getPlayer()");
        try {
            VideoPlayer player = createPlayer(pendingSource, pendingView, pendingSettings);
            playerQueue.put(Optional.ofNullable(player));
            // Clears the handed-off source once the result is queued.
            pendingSource = null;
        } catch (InterruptedException e) {
            Log.e(TAG, "Interrupted while putting the player instance into the queue: " + e.getMessage());
        }
    }
}
