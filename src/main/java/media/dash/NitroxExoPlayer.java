package media.dash;

import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.LoadEventInfo;

import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import analytics.AnalyticsTracker;

import player.YouboraData;
import app.player.PlayerSettings;

import tv.TvDetector;

import app.drm.DrmInterceptor;

import app.core.PlayerError;

import events.EventReporter;

import app.playback.ContentInfo;
import app.playback.PropertyBag;
import app.playback.ContentType;
import app.playback.PlayerListener;
import app.playback.PlaybackPosition;
import app.playback.Provider;
import app.playback.TrackInfo;
import app.playback.ThumbnailInfo;
import app.playback.VideoPlayer;
import app.playback.VideoSource;

import com.bratator.R;
import engine.PlaybackEngine;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.dash.manifest.DashManifest;
import androidx.media3.exoplayer.dash.DefaultDashChunkSource;
import androidx.media3.exoplayer.hls.HlsManifest;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.smoothstreaming.DefaultSsChunkSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.bratator.nxpal.downloadmanager.DownloadManagerUtils;
import com.bratator.nxpal.downloadmanager.DownloadRegistry;
import com.bratator.nxpal.service.PlayerService;
import com.bratator.react.video.NativePlayerView;
import com.npaw.media3.exoplayer.Media3ExoPlayerBalancer;

import androidx.media3.common.MediaItem;
import androidx.media3.common.ParserException;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;

import androidx.media3.common.util.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource.InvalidResponseCodeException;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.util.DebugTextViewHelper;

import androidx.media3.common.C;
import androidx.media3.common.util.Clock;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.drm.DrmSession;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.source.BehindLiveWindowException;
import androidx.media3.exoplayer.trackselection.AdaptiveTrackSelection;
import androidx.media3.exoplayer.upstream.DefaultAllocator;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.common.TrackSelectionOverride;

import com.google.common.collect.ImmutableList;

public class NitroxExoPlayer implements VideoPlayer {
    /**
     * Class.toString() prefixes the name with "class ", so log lines are tagged "class
     * media.dash.NitroxExoPlayer".
     */
    static final private String TAG = NitroxExoPlayer.class.toString();
    private final ReactApplicationContext reactContext;
    private final Context appContext;
    private ExoPlayer player;
    /**
     * Lower bound for the live window, on the same epoch-second scale as getLiveWindowStart(); 0
     * means no bound. Only setPlaybackBoundaries() writes it.
     */
    private long playbackWindowStart;
    private final VideoSource contentConfig;
    /**
     * Media source built by the last start(); onTimelineChanged() checks its class to choose
     * between HLS and DASH timing.
     */
    private MediaSource mediaSource;
    private final PlayerView playerView;
    private final ViewLayout viewLayout;
    /**
     * Created in prepare() and passed to every media source as the thread for listenerRegistry
     * events, so start() needs prepare() to have run first.
     */
    private Handler mainHandler;
    /**
     * Stall and 404 tracking, all in wall-clock milliseconds: lastSegmentLoadTime is when the last
     * media load completed, firstNotFoundTime is the first 404 of the current run of failures, and
     * segmentDuration is the last media chunk's length. start() zeroes all three.
     */
    private long lastSegmentLoadTime = 0L;
    private long firstNotFoundTime = 0L;
    private long segmentDuration = 0L;
    /**
     * Seconds between the playing position and the live edge. It is used when no absolute period
     * start is known and to derive the NPLTV end. setContent() sets it on a LIVE to NPLTV switch,
     * and onTimelineChanged() also sets it.
     */
    private long timeToLive = 0L;
    /**
     * Epoch milliseconds of the window start, taken from the timeline; 0 means not known, which
     * moves live math onto the timeToLive fallback.
     */
    private long positionInFirstPeriodUtc = 0L;
    private PlayerListenerAdapter playerListener;
    private DrmInterceptor drmInterceptor;
    private final ListenerRegistry listenerRegistry;
    private Uri sourceUri;
    private Uri resolvedUri;
    private float playbackSpeed;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final Map requestHeaders;
    private final DataSource.Factory dataSourceFactory;
    private final DefaultTrackSelector trackSelector;
    private final RendererMapper rendererMapper;
    private final TrackMapper trackMapper;
    /**
     * Set by the first onTimelineChanged(); until then getLivePosition() answers C.TIME_UNSET.
     */
    private boolean timelineReady = false;
    private final AnalyticsTracker analytics = AnalyticsTracker.getInstance();
    private boolean isOffline = false;
    /**
     * Track groups seen by the last onTracksChanged(); an equal group list skips the rebuild and
     * keeps pending selections.
     */
    private ImmutableList previousTrackGroups;
    private final PlayerEventLogger playerEventLogger;
    private final EventReporter eventReporter = new EventReporter();
    private final TrackSelectionHelper trackSelectionHelper = new TrackSelectionHelper();
    private TrackLists trackLists = new TrackLists();

    /**
     * selected* hold a selection a caller asked for that the player has not yet been seen to
     * apply; last* hold the track last reported to listeners. onTracksChanged() moves a selected
     * track into last once the player confirms it.
     */
    private AudioTrack selectedAudioTrack = null;
    private AudioTrack lastAudioTrack = null;
    private SubtitleTrack selectedSubtitleTrack = null;
    private SubtitleTrack lastSubtitleTrack = null;

    /**
     * Passed to indexOfTrack() in place of a null subtitle selection, so a list entry matching it
     * can be reported when no subtitle track is selected.
     */
    private static final TrackCapability NO_TRACK = new TrackCapability(-1, -1, true);
    /**
     * Null until the first DASH timeline with a nonzero window start; it then records whether the
     * manifest was dynamic, so a later switch to static can be detected.
     */
    private Boolean isDynamicStream;
    private LinearLayout overlayView = null;
    private final boolean isLowRamDevice;
    private TextView overlayTextView = null;
    private DebugTextViewHelper overlay = null;
    /**
     * Static, so it outlives this instance: stop() stores the bandwidth estimate here and the next
     * constructor uses it as the meter's starting estimate.
     */
    private static long lastBitrate = 0L;
    /**
     * Wall-clock time of the last seek; onLoadCompleted() skips its stall restart within 1,000 ms
     * of it.
     */
    private long lastPositionUpdate = 0L;
    private boolean audioMuted = false;
    /**
     * Set once, on the first ready state, to the period start plus the position at that moment, in
     * milliseconds.
     */
    private long liveEdgeOffset = 0L;
    /**
     * Limits reportInitialized() to the first ready state of this instance.
     */
    private boolean initialized;
    /**
     * False on TV devices, where prepare() does not bind PlayerService.
     */
    private final boolean bindServiceEnabled;

    private PlayerService playerService;
    private boolean serviceBound;
    /**
     * Bound in prepare() and unbound in release(). On connect, the service is started in the
     * foreground with an engine that wraps this object and the player field as it is at connect
     * time, and it receives the content's properties.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected: player service connected");
            try {
                PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
                playerService = binder.getService();
                playerService.startForegroundPlayback(new PlaybackEngine(NitroxExoPlayer.this, player));
                playerService.applyPlaybackExtras(contentConfig.getProperties());
            } catch (Exception e) {
                Log.e(TAG, "onServiceConnected: error starting player service", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d(TAG, "onServiceDisconnected: player service disconnected");
            // Clearing the reference stops setContent() from forwarding properties to a service
            // that is gone.
            playerService = null;
        }
    };

    public NitroxExoPlayer(ReactApplicationContext reactContext, VideoSource video, NativePlayerView playerContainer, PlayerSettings.Options options) {
        this.reactContext = reactContext;
        this.appContext = this.reactContext.getApplicationContext();
        
        this.contentConfig = video;

        // The player view is inflated without a parent and then added to the container, filling
        // it. The debug overlay is added only when the option is true, and always after the player
        // view.
        LayoutInflater inflater = LayoutInflater.from(reactContext);
        this.playerView = (PlayerView) inflater.inflate(R.layout.player_view, null);
        playerContainer.addView(this.playerView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // enableDebugView is a Boolean, so null counts as off.
        if (options.enableDebugView != null && options.enableDebugView) {
            this.overlayView = (LinearLayout) inflater.inflate(R.layout.player_overlay, null);
            playerContainer.addView(this.overlayView);
            this.overlayTextView = reactContext.getCurrentActivity().findViewById(R.id.overlay_text);
        }
    
        this.viewLayout = new ViewLayout(this.playerView);
        playerContainer.layoutOnUiThread();

        this.listenerRegistry = new ListenerRegistry();
        this.playerEventLogger = new PlayerEventLogger();
        // Starting estimate: the static value saved by the last stop() of any instance, or
        // 8,000,000 bit/s when none was saved (0 or less).
        long initialBitrate = lastBitrate;
        if (initialBitrate <= 0L) {
            initialBitrate = 8*1000*1000; // 8Mb/s
        }
        Log.d(TAG, "NitroxExoPlayer: initialBitrate: " + initialBitrate);

        // One meter is shared by the player, the HTTP factory's transfer listener and
        // getThumbnail(). It must exist before createDataSourceFactory() below reads it.
        this.bandwidthMeter = new DefaultBandwidthMeter.Builder(this.appContext)
            .setInitialBitrateEstimate(initialBitrate)
            .build();

        // support custom request headers
        this.requestHeaders = options.requestHeaders;
        this.dataSourceFactory = this.createDataSourceFactory(this.requestHeaders);

        // Media3 arguments: raise quality only with at least 10,000 ms buffered, lower it when no
        // more than 15,000 ms is buffered, keep 10,000 ms when discarding, and use the whole
        // bandwidth estimate (fraction 1.0).
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(10000, 15000, 10000, 1.0f);
        this.trackSelector = new DefaultTrackSelector(this.appContext, videoTrackSelectionFactory);
        // The renderer mapper reads renderer indices through the selector, and the track mapper
        // builds the audio, subtitle and video lists on top of it.
        this.rendererMapper = new RendererMapper(this.trackSelector);
        this.trackMapper = new TrackMapper(this.rendererMapper);

        // Applied to the selector before any player exists; prepare() hands this selector to the
        // player, so the cap holds from the first selection.
        if (options.maxVideoHeight != null) {
            this.setMaxVideoHeight(options.maxVideoHeight);
        }

        // TV devices skip the foreground service; the low-RAM flag is only passed on in
        // reportInitialized().
        this.bindServiceEnabled = !TvDetector.isTvDevice(this.appContext);
        this.isLowRamDevice = TvDetector.isLowRamDevice(this.appContext);
    }

    @Override
    public void prepare() {
        // Media3 buffer settings: keep at least 20 s and at most 30 s, start playing after 2.5 s,
        // and resume after a rebuffer at 5 s. There is no byte target, and time thresholds win
        // over size. The allocator trims its memory on reset and hands out 64 KiB blocks.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
            .setAllocator(new DefaultAllocator(true, 65536))
            .setBufferDurationsMs(20*1000 /* ms */, 30*1000 /* ms */, 2500, 5000)
            .setTargetBufferBytes(-1)
            .setPrioritizeTimeOverSizeThresholds(true)
            .build();

        this.mainHandler = new Handler(Looper.getMainLooper());

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this.appContext);

        // The media source factory given to the builder comes from the analytics balancer; start()
        // then sets its own media source with setMediaSource().
        this.player = new ExoPlayer.Builder(this.appContext,
            renderersFactory,
            new Media3ExoPlayerBalancer(this.analytics.getBalancer())
                    .getMediaSourceFactory(),
            this.trackSelector,
            loadControl,
            this.bandwidthMeter,
            new DefaultAnalyticsCollector(Clock.DEFAULT))
            .build();
        // The same two objects are registered here as player and analytics listeners, and in
        // start() as media source listeners through listenerRegistry. release() removes the four
        // registrations made here.
        this.playerListener = new PlayerListenerAdapter(this);
        // Network wake mode holds CPU and Wi-Fi locks while playing, so streaming goes on with the
        // screen off.
        this.player.setWakeMode(C.WAKE_MODE_NETWORK);
        this.player.addListener(this.playerListener);
        this.player.addListener(this.playerEventLogger);
        this.player.addAnalyticsListener(this.playerListener);
        this.player.addAnalyticsListener(this.playerEventLogger);

        if (this.playerView != null) {
            this.playerView.setPlayer(this.player);
        }

        // Guarded so a second prepare() or an earlier setOverlayVisible(true) does not start a
        // second DebugTextViewHelper.
        if (this.overlayTextView != null && this.overlay == null) {
            this.overlay = new DebugTextViewHelper(this.player, this.overlayTextView);
            this.overlay.start();
        }

        // The analytics data is read from the content properties and cast; when it is absent, no
        // analytics player is attached.
        YouboraData youboraData = (YouboraData) contentConfig.getProperties().getObject("youbora");
        if (youboraData != null) {
            this.analytics.attachPlayer(this.reactContext, this.player, youboraData, this.contentConfig);
        }

        // bind the internal player service
        if (bindServiceEnabled) {
            // serviceBound records whether bindService succeeded, and release() unbinds only in
            // that case.
            Intent intent = new Intent(this.appContext, PlayerService.class);
            this.serviceBound = this.appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void addListener(PlayerListener listener){
        this.eventReporter.addListener(listener);

    }
    @Override
    public void removeListener(PlayerListener listener){
        this.eventReporter.removeListener(listener);

    }

    @Override
    public long getBufferedPosition() {
        // Buffered position in whole seconds, truncated; 0 when there is no player.
        if (this.player != null)
            return this.player.getBufferedPosition()/1000L;
        else {
            Log.e(TAG, "getBufferedPosition: this.player == null");
            return 0L;
        }
    }

    @Override
    public long getPosition() {
        // VOD answers the player position in seconds. Live types answer epoch seconds from
        // getLivePosition(), which is C.TIME_UNSET before the first timeline.
        if (this.player == null) {
            Log.e(TAG, "getPosition: this.player == null");
            return 0L;
        } else if (this.isLive()) {
            return this.getLivePosition();
        } else {
            return this.player.getCurrentPosition()/1000;
        }
    }
 
    public long getContentDuration() {
        Log.d(TAG, "TvPlayer.getDuration");
        if (this.player == null) {
            Log.e(TAG, "getPosition(): player == null");
            return 0L;
        } else {
            // An unknown duration gives 0. For NPLTV the time to live is subtracted and the result
            // is floored at 0: 3,600 s with timeToLive 120 gives 3,480.
            long duration = this.player.getDuration();
            if (duration == C.TIME_UNSET) return 0L;

            duration = duration/1000L;
            if (this.contentConfig.contentType == ContentType.NPLTV) {
                duration -= this.timeToLive;
            }

            return duration > 0L ? duration :  0L;
        }
    }

    private long getLivePosition() {
        if (!this.timelineReady) return C.TIME_UNSET;

        // Example: 1,700,000,000,000 ms period start plus 60,000 ms of position gives 1,700,000,060 s.
        long positionInEpochMillis = this.positionInFirstPeriodUtc;
        // Without a period start (0), the answer is now minus the time to live: now 1,700,000,100
        // s and timeToLive 30 give 1,700,000,070.
        if (positionInEpochMillis > 0L && this.player != null) {
            // use absolute time if available
            return (positionInEpochMillis + this.player.getCurrentPosition())/1000L;
        } else {
            // use time to live as fallback
            return System.currentTimeMillis()/1000L - this.timeToLive;
        }
    }

    /**
     * Earliest seekable time in epoch seconds: the period start plus 5 s for live content, raised
     * to playbackWindowStart when that is set. A period start of 1,700,000,000,000 ms gives
     * 1,700,000,005 for live, and a boundary of 1,700,000,100 lifts that to 1,700,000,100. With no
     * period start the result is 0, or 5 for live, unless a boundary is set.
     */
    private long getLiveWindowStart() {
        long epoch = positionInFirstPeriodUtc/1000;
        if (this.isLive()) {
            epoch += 5L;
        }

        if (this.playbackWindowStart != 0L) {
            return Math.max(this.playbackWindowStart, epoch);
        } else {
            return epoch;
        }
    }

    @Override
    public void setSource(String url, ContentType type) {
        // Only records the URI and type; nothing loads until start(). resolvedUri starts equal to
        // the source, and an offline start() uses the download entry's URI locally without
        // changing it. The url and type are written into the VideoSource this player was built
        // with, which getVideoSource() returns.
        this.sourceUri = Uri.parse(url);
        this.isOffline = MediaUtils.isOfflineUrl(url);
        this.resolvedUri = this.sourceUri;
        this.contentConfig.url = url;
        this.contentConfig.contentType = type;
        Log.d(TAG, "setSource(): URL = " + url);
    }

    @Override
    public void setContent(VideoSource source) {
        // A LIVE to NPLTV switch freezes the current distance to the live edge: now 1,700,000,100
        // s and position 1,700,000,040 give timeToLive 60. Only the content type is copied from
        // the new source; its URL is not.
        if (this.contentConfig.contentType == ContentType.LIVE &&
                source.contentType == ContentType.NPLTV) {
            this.timeToLive = (System.currentTimeMillis()/1000L) - this.getPosition();
        }
        Log.d(TAG, "NitroxExoPlayer.setContent: " + source.contentType + " timeToLive: " + this.timeToLive);
        this.contentConfig.contentType = source.contentType;

        PropertyBag properties = source.getProperties();
        YouboraData youboraData = (YouboraData) properties.getObject("youbora");
        // The analytics options are updated when the new properties carry them, and the properties
        // are forwarded to the service while it is connected.
        if (youboraData != null) {
            this.analytics.updateOptions(youboraData);
        }
        if (this.playerService != null) {
            this.playerService.applyPlaybackExtras(properties);
        }
    }

    private void pausePlayback() {
        if (this.player == null) return;

        Log.d(TAG, "pause()");
        // Pausing only clears play-when-ready; the source and buffer stay.
        this.player.setPlayWhenReady(false);
    }
    
    private void resumePlayback() {
        if (this.player == null) return;

        Log.d(TAG, "resume()");
        // For NPLTV, a position before the window start is moved up to it before playing again; an
        // unknown position (C.TIME_UNSET) is left alone.
        if (this.contentConfig.contentType == ContentType.NPLTV) {
            PlaybackPosition playbackPosition = this.getPlaybackPosition();
            long liveEdge = playbackPosition.start;
            if (playbackPosition.position != C.TIME_UNSET && playbackPosition.position < liveEdge) {
                this.setPosition(liveEdge);
            }
        }
        this.player.setPlayWhenReady(true);
    }

    @Override
    public void start() {
            // Plays at rate 1 from position 0, which for LIVE and TEST means the player's default
            // start position (see start(float, long)).
            this.start(1f, 0L);
    }

    @Override
    public void stop() {
        Log.d(TAG, "NitroxExoPlayer.stop()");
        if (this.player == null) {
            Log.e(TAG, "stop(): player == null");
            return;
        }
        // The estimate is saved before stopping, so the next instance starts from it.
        lastBitrate = bandwidthMeter.getBitrateEstimate();
        Log.d(TAG, "stop: lastBitrate: " + lastBitrate);

        this.player.stop();
    }

    @Override
    public void release() {
        Log.d(TAG, "NitroxExoPlayer.release()");

        // The view layout is released even when the player is already gone.
        this.viewLayout.release();

        if (this.player != null) {
            // Teardown order: analytics are detached and the debug helper stopped while the player
            // still exists, then the listeners are removed and the player released, and last the
            // views are taken out of the container and the listeners of this class cleared.
            this.stop();
            this.analytics.detachPlayer();
            if (this.overlay != null) {
                this.overlay.stop();
                this.overlay = null;
            }
            this.player.stop();
            this.player.removeListener(this.playerListener);
            this.player.removeListener(this.playerEventLogger);
            this.player.removeAnalyticsListener(this.playerListener);
            this.player.removeAnalyticsListener(this.playerEventLogger);
            this.player.release();
            this.player = null;

            // The parent is cast to NativePlayerView, so the player view must still be attached to
            // one here.
            NativePlayerView oldParent = (NativePlayerView) this.playerView.getParent();
            oldParent.removeView(this.playerView);
            if (this.overlayView != null) {
                oldParent.removeView(this.overlayView);
            }

            this.listenerRegistry.clear();
            // The removed view is also set to GONE.
            this.clearView();

            this.eventReporter.onStop();
            this.eventReporter.clear();

        } else {
            Log.e(TAG, "release(): player == null");
        }

        // Unbinds whenever the bind was made, connected or not, so no late connect follows.
        if (this.serviceBound) {
            this.appContext.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.playerService = null;
        }
    }

    /**
     * Epoch milliseconds of the DASH window start, saved on each timeline that is not a
     * dynamic-to-static switch. It is used to rebase the position when such a switch happens.
     */
    private long playlistStart = 0L;
    
    @Override
    public void start(float rate, long position) {
        Log.d(TAG, "NitroxExoPlayer.start() rate: " + rate + ", position: " + position);

        // Rebuilt on each start, so the media source created below reports to exactly these two
        // listeners.
        this.listenerRegistry.clear();
        this.listenerRegistry.add(this.playerListener);
        this.listenerRegistry.add(this.playerEventLogger);

        if (this.player == null) {
            Log.e(TAG, "start(): player == null");
            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_PLAYER_NOT_FOUND);
            return;
        }

        // Calling start() before setSource() throws instead of reporting through the
        // EventReporter.
        if (this.sourceUri == null) {
            throw new IllegalStateException("start(): Source URI has not been set or is invalid");
        }

        this.playbackSpeed = rate;
                
        // A new start begins fresh stall and 404 tracking, so onLoadCompleted() ignores manifest
        // loads until a media load completes.
        this.segmentDuration = 0L;
        this.lastSegmentLoadTime = 0L;
        this.firstNotFoundTime = 0L;
    
        // Stopping first saves the bandwidth estimate and stops the old playback before the new
        // source is set.
        this.stop();

        if (this.player == null) {
            Log.e(TAG, "start: player released meantime, abort starting playback");
            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_PLAY_FAILED);
            return;
        }

        DataSource.Factory factory = this.dataSourceFactory;
        Uri manifestUri = this.resolvedUri;

        // offline entry
        if (this.isOffline) {
            DownloadRequest entry = this.findDownloadRequest();
            if (entry == null) {
                throw new IllegalStateException("start(): Could not find download request for download: " + this.sourceUri.toString());
            }

            if (this.isOfflineLicenseExpired(entry)) {
                Log.e(TAG, "start: offline license expired");
                this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_OFFLINE_LICENSE_EXPIRED);
                return;
            }

            // Replace resolved URi
            manifestUri = entry.uri;

            // Replace DataSource.Factory
            factory = this.createCacheDataSourceFactory();
        }

        // The stream type comes from both the original and the resolved URI; a type that
        // buildMediaSourceFactory() does not handle throws IllegalStateException.
        int contentType = MediaUtils.inferContentType(this.sourceUri, manifestUri);
        MediaSource.Factory mediaSourceFactory = this.buildMediaSourceFactory(contentType, factory);
        this.mediaSource = this.createMediaSource(mediaSourceFactory);

        // Play-when-ready is set before preparing, so playback starts as soon as enough is
        // buffered; a rate of 0 clears it again in setPlaybackSpeed() below.
        this.player.setPlayWhenReady(true);
        this.player.setMediaSource(this.mediaSource);
        this.player.prepare();

        // Position 0 on LIVE or TEST skips the seek, so the player keeps its default start
        // position. Every other case seeks with force, because the duration is still unknown right
        // after prepare(). VOD position 0 seeks to 0 ms, and VOD position 90 seeks to 90,000 ms.
        if (position == 0L) {
            if (this.contentConfig.contentType != ContentType.LIVE && this.contentConfig.contentType != ContentType.TEST) {
                this.seekToPosition(position, true);
            }
        } else {
            this.seekToPosition(position, true);
        }
        // Applies the requested rate through setPlaybackSpeed(), which maps it to play or pause.
        this.setPlaybackSpeed(this.playbackSpeed);

        this.eventReporter.onStart();
    }

    @Override
    public void setPlaybackSpeed(Float speed) {
        Log.d(TAG, "NitroxExoPlayer.setSpeed(): speed=" + speed);
        if (this.player == null) {
            Log.e(TAG, "setSpeed(): player == null");
            return;
        }

        this.playbackSpeed = speed;

        // The rate only decides play or pause: 0 pauses, and any other value goes through
        // resumePlayback(), which for NPLTV may first move the position up to the window start. No
        // speed value reaches ExoPlayer.
        if (speed == 0) {
            this.pausePlayback();
        } else {
            this.resumePlayback();
        }

    }

    void restartAt(long position) {
        // Called by the stall check and the behind-live-window handler. It is a full start(), so a
        // new media source is built and start()'s seek rules apply.
        this.start(this.playbackSpeed, position);
    }
    
    @Override
    public void setPlaybackBoundaries(long startMs, long endMs){
        // Only the start is kept; endMs is logged and not stored. getLiveWindowStart() compares
        // the start with epoch seconds.
        Log.d(TAG, "setPlaybackBoundaries: " + startMs + " - " + endMs);
        this.playbackWindowStart = startMs;
    }

    
    @Override
    public boolean isLive() {
        if (this.player == null) return false;

        // Once a player exists, LIVE and NPLTV always count as live; types other than these and
        // TEST never do.
        switch (this.contentConfig.contentType) {
            case LIVE:
            case NPLTV: {
                return true;
            }
            case TEST: {
                // TEST content counts as live only when this manifest is dynamic.
                Object manifest = this.player.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    return ((DashManifest) manifest).dynamic;
                }

                return false;
            }
        }

        return false;
    }

    @Override
    public PlaybackPosition getPlaybackPosition() {
        if (this.player == null) {
            Log.e(TAG, "getPosition: this.player == null");
            return new PlaybackPosition(0L);
        }
        long position = this.getPosition();

        // Non-live content spans 0 to the duration in seconds. LIVE without a period start
        // collapses to start = end = position; with one, it spans the window start to the current
        // position.
        long start = 0L;
        long end = this.getContentDuration();

        switch (this.contentConfig.contentType) {
            case LIVE: {
                if (this.positionInFirstPeriodUtc == 0L) {
                    start = position;
                } else {
                    start = this.getLiveWindowStart();
                }
                end = position;
                break;
            }
            case NPLTV: {
                // NPLTV ends at now minus the time to live: now 1,700,000,100 s and timeToLive 60
                // give 1,700,000,040.
                start = this.getLiveWindowStart();
                end = (System.currentTimeMillis()/1000L) - this.timeToLive;
                break;
            }
            case TEST: {
                Object manifest = this.player.getCurrentManifest();
                if (manifest instanceof DashManifest) {
                    DashManifest dashManifest = ((DashManifest) manifest);
                    if (dashManifest.dynamic) { // only for dynamic manifest
                        if (this.positionInFirstPeriodUtc == 0L) {
                            start = position;
                        } else {
                            start = this.getLiveWindowStart();
                        }
                        end = (System.currentTimeMillis() / 1000L) - this.timeToLive;
                    }
                }
                break;
            }
        }

        return new PlaybackPosition(start, position, end);
    }
    
    @Override
    public boolean setSubtitleTrack(TrackInfo track) {
        Log.d(TAG, "setSubtitleTrack(): track = " + track);
        if (!this.rendererMapper.hasRenderers()) {
            Log.e(TAG, "setSubtitleTrack: renderers not found");
            return false;
        }

        // Null turns subtitles off by disabling the text track type rather than by clearing an
        // override. It returns false while the selector has no mapped track info.
        if (track == null) {
            Log.d(TAG, "setSubtitleTrack(): disabling subtitles");
            if (this.trackSelector.getCurrentMappedTrackInfo() == null) {
                Log.e(TAG, "setSubtitleTrack(): mappedTrackInfo is null -> subtitle track unchanged");
                return false;
            }
            this.setRendererDisabled(C.TRACK_TYPE_TEXT, true);
            this.selectedSubtitleTrack = null;

            return true;
        }

        if (!(track instanceof SubtitleTrack)) {
            Log.e(TAG, "setSubtitleTrack(): Incorrect type of track");
            return false;
        }

        // Asking again for the pending track returns false and changes nothing.
        if (track.equals(this.selectedSubtitleTrack)) {
            Log.d(TAG, "setSubtitleTrack(): selected track = " + track + " is the current track -> subtitle track unchanged");
            return false;
        }

        if (this.player == null) {
            Log.e(TAG, "setSubtitleTrack(): player is null, returning false");
            return false;
        }

        // assure subtitles are enabled
        if (this.player.getTrackSelectionParameters().buildUpon().build().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) {
            this.setRendererDisabled(C.TRACK_TYPE_TEXT, false);
        }

        // Stored as pending before selecting, so onTracksChanged() can tell when the player has
        // applied it.
        this.selectedSubtitleTrack = (SubtitleTrack) track;

        Log.d(TAG, "Setting track: " + track);
        return this.selectTextTrack(this.selectedSubtitleTrack);
    }

    private boolean selectTextTrack(TrackCapability track) {
        Log.d(TAG, "selectTextTrack(): " + track);
        return this.selectTrack(C.TRACK_TYPE_TEXT, track);
    }
    
    private boolean selectTrack(
            int rendererType,
            TrackCapability track) {
        Log.d(TAG, "selectTrack(): rendererType = " + rendererType + ", " + track);

        ExoPlayer player = this.player;
        if (player == null) {
            Log.e(TAG, "selectTrack(): player is null, returning false");
            return false;
        }

        // Renderer indices are refreshed from the player before each selection.
        this.rendererMapper.update(player);
        int rendererIndex = this.rendererMapper.getRendererIndex(rendererType);
        if (rendererIndex == -1) {
            Log.e(TAG, "selectTrack(): unknown rendererType = " + rendererType + " provided, track not selected, returning false");
            return false;
        }

        Tracks tracks = this.player.getCurrentTracks();
        if (tracks == null) {
            Log.e(TAG, "selectTrack(): tracks is null, returning false");
            return false;
        }

        List trackGroups = tracks.getGroups();

        // provided track is null
        TrackSelectionOverride selection;
        // A null track is accepted only for the text renderer, where a null override is passed on;
        // any other type returns false.
        if (track == null) {
            int textRendererIndex = this.rendererMapper.getTextRendererIndex();
            Log.d(TAG, "selectTrack(): provided track is null, " +
                    (rendererIndex == textRendererIndex ? "disabling text renderer" : "returning false"));

            if (rendererIndex != textRendererIndex) {
                return false;
            }
            selection = null;
        // provided track has valid groupIndex and trackIndex
        } else {
            // The track's group index points into the current Tracks.getGroups() list, the same
            // indexing that getSelectedTrack() produces. An index past the list throws
            // IndexOutOfBoundsException. setOverrideForType replaces any earlier override of that
            // track type.
            Tracks.Group group = (Tracks.Group) trackGroups.get(track.getGroupIndex());
            selection = new TrackSelectionOverride(group.getMediaTrackGroup(), track.getTrackIndex());
        }

        TrackSelectionParameters.Builder parametersBuilder = this.player.getTrackSelectionParameters().buildUpon();
        parametersBuilder.setOverrideForType(selection);
        // Selection is applied by the player afterwards; true only means the parameters were set,
        // and the outcome shows up in onTracksChanged().
        this.player.setTrackSelectionParameters(parametersBuilder.build());

        return true;
    }

    void onBitrateChanged(int newBitrate) {
        Log.d(TAG, "onBitrateChanged: " + newBitrate);
        this.eventReporter.reportBitrateChanged(newBitrate);
    }

    @Override
    public DrmInterceptor getDrmInterceptor() {
        return this.drmInterceptor;
    }

    @Override
    public void setDrmInterceptor(DrmInterceptor drmInterceptor) {
        // createMediaSource() reads the interceptor, so it must be set before start() to affect
        // online playback. Offline items use the DRM data from the download entry instead.
        this.drmInterceptor = drmInterceptor;
    }

    /**
     * Needs the thumbnail flag from the current track lists and a manifest of type DashManifest,
     * otherwise null.
     */
    @Override
    public ThumbnailInfo getThumbnail(long position) {
        if (this.player == null || !this.trackLists.hasThumbnails) {
            return null;
        }

        Object manifest = this.player.getCurrentManifest();

        if (manifest instanceof DashManifest) {
            DashManifest dashManifest = (DashManifest) manifest;

            // The current bandwidth estimate goes to the extractor along with the position.
            long bitrateEstimate = bandwidthMeter.getBitrateEstimate();
            Log.d(TAG, "getThumbnail: bitrateEstimate: " + bitrateEstimate);
            // Seconds to milliseconds: 120 becomes 120,000.
            long positionMs = position*1000L;

            // For a dynamic manifest on non-live content, the offset is made absolute by adding the
            // period start.
            if (dashManifest.dynamic && !this.isLive()) {
                positionMs += this.positionInFirstPeriodUtc;
            }
            return DashManifestUtils.extractThumbnail(dashManifest, positionMs, bitrateEstimate);
        } else {
            return null;
        }
    }

    @Override
    public boolean setAudioTrack(ContentInfo track) {
        // A null or non-audio track fails the instanceof check and returns false; audio is turned
        // off through setAudioMuted() instead.
        Log.d(TAG, "setAudioTrack(): track = " + track);

        if (!this.rendererMapper.hasRenderers()) {
            Log.e(TAG, "setAudioTrack: renderers not found");
            return false;
        }

        if (!(track instanceof AudioTrack)) {
            Log.e(TAG, "setAudioTrack(): Incorrect type of track");
            return false;
        }

        if (track.equals(this.selectedAudioTrack)) {
            Log.d(TAG, "setAudioTrack(): selected track = " + track + " is the current track -> audio track unchanged");
            return false;
        }

        Log.d(TAG, "setAudioTrack(): Setting track: " + track);
        // Stored as pending for onTracksChanged(), the same way as subtitles.
        this.selectedAudioTrack = (AudioTrack) track;
        return this.selectAudioTrack(this.selectedAudioTrack);
    }

    private boolean selectAudioTrack(AudioTrack track) {
        Log.d(TAG, "selectAudioTrack(): " + track);
        return selectTrack(C.TRACK_TYPE_AUDIO, track);
    }

    @Override
    public List getAudioTracks() {
        // The lists are replaced, not edited, when track groups change in onTracksChanged(), so a
        // caller may hold an older list.
        return this.trackLists.audioTracks;
    }

    @Override
    public List getSubtitleTracks() {
        return this.trackLists.subtitleTracks;
    }

    @Override
    public VideoSource getVideoSource() {
        return this.contentConfig;
    }

    @Override
    public void setPosition(long position) {
        // Caller seeks are not forced. They are dropped while the duration is unknown and, for
        // live content, also while no period start is known.
        this.seekToPosition(position, false);
    }

    private void seekToPosition(long position, boolean force) {
        Log.d(TAG, "NitroxExoPlayer.setPosition() position=" + position + "/" + (this.player == null ? 0L : this.player.getDuration()/1000L));
        if (this.player != null) {

            long duration = this.player.getDuration();
            // Non-forced seeks are dropped while the duration is unknown, unless the player is idle.
            // start() forces its seek for this reason.
            if (!force && this.player.getPlaybackState() != Player.STATE_IDLE && duration == C.TIME_UNSET) {
                Log.d(TAG, "NitroxExoPlayer.setPosition() duration is not set, ignore");
                return;
            }

            duration = duration / 1000L;

            // For live content, the position arrives in epoch seconds. It is clamped to the window
            // start, turned into seconds since the period start, and checked against the window's
            // length. With period start 1,700,000,000,000 ms, timeToLive 30 and now
            // 1,700,000,300,000 ms, a request for 1,700,000,120 becomes 120 against a length of
            // 270, so the player seeks to 120,000 ms.
            long windowStart = this.getLiveWindowStart();
            boolean lessThanZero = false;
            // A position of 0 or less skips this block even for live content and is seeked to as a
            // plain offset.
            if (position > 0L && this.isLive()) {
                if (!force && this.positionInFirstPeriodUtc == 0) {
                    Log.e(TAG, "setPosition: positionInFirstPeriodInUTCTime is 0, abort skip");
                    return;
                }

                // check min time
                if (position < windowStart) {
                    position = windowStart;
                    lessThanZero = true;
                }

                // position is relative boundaries of time window
                position = position - this.positionInFirstPeriodUtc/1000L;

                // handle position greater than current duration
                duration = (System.currentTimeMillis() - this.positionInFirstPeriodUtc)/1000L - this.timeToLive;
            }

            // At or past the end, the seek goes to the end, and only non-live content reports end
            // of stream. Below 0, or when clamped up to the window start, it goes to the start:
            // NPLTV keeps the window start's offset (5 s with no playback boundary), other types
            // go to 0, and only non-live content reports begin of stream.
            if (duration > 0 && (position >= duration)) {
                // Do not set position past the duration
                Log.d(TAG, "NitroxExoPlayer.setPosition() position greater than duration (" + duration + "), go to the end of stream");
                if (!this.isLive()) {
                    this.eventReporter.reportEndOfStream();
                }
                position = duration;
            } else if (position < 0 || lessThanZero) {
                // Position less than zero move to the beginning position
                Log.d(TAG, "NitroxExoPlayer.setPosition() position less than 0, notify about BOS");
                if (this.contentConfig.contentType == ContentType.NPLTV) {
                    position = Math.max(
                            windowStart - this.positionInFirstPeriodUtc/1000L,
                            0L);
                } else {
                    position = 0L;
                }
                if (!this.isLive()) {
                    this.eventReporter.reportBeginOfStream();
                }
            }
            // Recorded before seeking, so the stall check in onLoadCompleted() treats the
            // following second as a skip in progress.
            this.lastPositionUpdate = System.currentTimeMillis();
            this.player.seekTo(position * 1000L);
        } else {
            Log.e(TAG, "setPosition(): player == null");
        }
    }

    @Override
    public String getSourceUrl() {
        return this.resolvedUri.toString();
    }

    @Override
    public void setRect(Rect rect) {
        Log.d(TAG, "CALL rect (" + rect.left + ", " + rect.top + ", " + rect.right + ", " + rect.bottom + ")");

        // Works only when the view's layout params are RelativeLayout params; otherwise the call
        // is logged and ignored.
        if (this.playerView == null || !(this.playerView.getLayoutParams() instanceof RelativeLayout.LayoutParams)) {
            Log.e(TAG, "Layer NOT found");
            return;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)this.playerView.getLayoutParams();
        // A rect whose right edge is 1280 and bottom edge is 720 is treated as full size and fills
        // the parent. Any other rect uses left and top as margins, and right and bottom directly
        // as width and height.
        if (rect.right == 1280 && rect.bottom == 720) {
            //100%
            params.leftMargin = 0;
            params.topMargin = 0;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            params.leftMargin = rect.left;
            params.topMargin = rect.top;
            params.height = rect.bottom;
            params.width = rect.right;
        }


        Log.d(TAG, "Scheduling task to UI thread from setRect()");
        Log.d(TAG, "Executing task on UI thread from setRect()");
        this.playerView.setLayoutParams(params);
        this.playerView.requestLayout();
    }

    @Override
    public void getVideoRect(Rect rect) {
        this.viewLayout.applyRect(rect);
    }

    private void clearView(){
        Log.d(TAG, "clearView");
        this.playerView.setVisibility(View.GONE);
    }

    void onVideoRendererEnabled() {
        Log.d(TAG, "onVideoEnabled()");
    }

    private void handleRendererError(ExoPlaybackException e) {
        Throwable cause = e.getRendererException();
        // Codec crypto failures report a DRM error, or an HDCP error when the code is insufficient
        // output protection. DRM session failures, and IllegalStateExceptions whose message
        // contains "drm" in any letter case, are not reported here. Anything else is reported as
        // an unknown error.
        if (cause instanceof MediaCodec.CryptoException) {
            MediaCodec.CryptoException cryptoException = (MediaCodec.CryptoException) cause;
            int errorCode = cryptoException.getErrorCode();

            Log.d(TAG, "handleExoPlaybackException: CryptoException: " + cryptoException.getMessage() + ", error code: " + errorCode);

            PlayerError error = PlayerError.ERR_MAPPLAYER_DRM_UNKNOWN_ERROR;
            if (errorCode == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION) {
                error = PlayerError.ERR_MAPPLAYER_HDCP_ERROR;
            }

            this.eventReporter.reportError(error);
        } else {
            Log.d(TAG, "handleExoPlaybackRendererError: " + cause.getClass() + ": " + cause.getMessage());
            if (cause instanceof DrmSession.DrmSessionException) {
                return;
            }

            if (cause instanceof IllegalStateException) {
                String message = cause.getMessage();
                if (message != null && message.toLowerCase().contains("drm")) {
                    return;
                }
            }

            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR);
        }
    }

    private void handleSourceError(ExoPlaybackException e) {
        Throwable cause = e.getSourceException();
        Log.d(TAG, "handleExoPlaybackSourceError: " + cause.getClass() + ": " + cause.getMessage());

        // The class of e.getCause() picks the error. Behind-live-window restarts, and reports only
        // when the restart helper returns false. HTTP 404 maps to not found, other HTTP statuses
        // to a source error, and parse failures to a corrupted source.
        Throwable error = e.getCause();
        if(error instanceof BehindLiveWindowException) {
            if (!handleBehindLiveWindow()) {
                this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_ERROR);
            }
        } else if(error instanceof InvalidResponseCodeException) {
            int errorCode = ((InvalidResponseCodeException) error).responseCode;

            PlayerError playerError = PlayerError.ERR_MAPPLAYER_SOURCE_ERROR;
            if (errorCode == 404) {
                playerError = PlayerError.ERR_MAPPLAYER_SOURCE_NOT_FOUND;
            }
            this.eventReporter.reportError(playerError);
        } else if (error instanceof ParserException) {
            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_CORRUPTED);
        } else {
            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_ERROR);
        }
    }

    private void handleUnexpectedError(ExoPlaybackException e) {
        Throwable t = e.getUnexpectedException();
        Log.d(TAG, "handleExoPlaybackUnexpectedError: " + t.getClass() + ": " + t.getMessage());
        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR);
    }

    private void handleExoPlaybackException(ExoPlaybackException e) {
        // Only the three types below have handlers; any other type is logged and reported as
        // unknown.
        switch (e.type) {
            case ExoPlaybackException.TYPE_RENDERER: {
                handleRendererError(e);
                return;
            }

            case ExoPlaybackException.TYPE_SOURCE: {
                handleSourceError(e);
                return;
            }

            case ExoPlaybackException.TYPE_UNEXPECTED: {
                handleUnexpectedError(e);
                return;
            }
        }
        Log.e(TAG, "handleExoPlaybackException: unsupported error type: " + e.type);
        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR);
    }

    @Override
    public void handlePlaybackError(PlayerError error){
        Log.e(TAG, "handlePlaybackError: " + error);
        // The error is reported first, and a fatal one also stops the player, which saves the
        // bandwidth estimate.
        this.eventReporter.reportError(error);

        if (error.isFatal()) {
            this.stop();
        }
    }

    @Override
    public void setProperties(PropertyBag properties){

    }
    
    @Override
    public void setOverlayVisible(boolean visible) {
        // Does nothing while the player view has no parent. The overlay is inflated again from its
        // layout on each show and removed on hide, and a debug helper is started only when none is
        // running.
        NativePlayerView container = (NativePlayerView) this.playerView.getParent();
        if (container == null) {
            return;
        }

        if (visible) {
            if (this.overlayView != null) {
                return;
            }
            container.addView(this.overlayView = (LinearLayout) LayoutInflater.from(reactContext).inflate(R.layout.player_overlay, null));
            this.overlayTextView = this.reactContext.getCurrentActivity().findViewById(R.id.overlay_text);
            if (this.overlay == null) {
                this.overlay = new DebugTextViewHelper(this.player, this.overlayTextView);
                this.overlay.start();
            }
        } else {
            if (this.overlayView == null) {
                return;
            }
            container.removeView(this.overlayView);
            this.overlayView = null;
            this.overlayTextView = null;
            if (this.overlay != null) {
                this.overlay.stop();
                this.overlay = null;
            }
        }
        container.layoutOnUiThread();
    }

    @Override
    public void setAudioMuted(boolean mute) {
        Log.d(TAG, "setAudioMuted: " + mute);
        // Muting disables the audio track type in the selector rather than lowering the volume;
        // onPlayerReady() reapplies the stored flag on each ready state.
        this.audioMuted = mute;
        this.setRendererDisabled(C.TRACK_TYPE_AUDIO, this.audioMuted);
    }

    @Override
    public boolean isAudioMuted() {
        return false;
    }

    private void setRendererDisabled(int rendererType, boolean disabled) {
        if (this.player == null) {
            Log.e(TAG, "setRendererDisabled(): player is null");
            return;
        }

        // Building on the current parameters keeps existing overrides and other disabled types.
        TrackSelectionParameters.Builder parametersBuilder = this.player.getTrackSelectionParameters().buildUpon();

        parametersBuilder.setTrackTypeDisabled(rendererType, disabled);

        this.player.setTrackSelectionParameters(parametersBuilder.build());
    }

    void onPlaybackStateChanged(int playbackState) {
        // Idle is not reported, and ready goes through onPlayerReady() for its extra steps.
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                this.eventReporter.reportBuffering();
                break;

            case Player.STATE_ENDED:
                this.eventReporter.reportEndOfStream();
                break;

            case Player.STATE_READY:
                this.onPlayerReady();
                break;
        }
    }

    @Override
    public void swapPlayerViews(NativePlayerView oldPlayerView, NativePlayerView newPlayerView) {
        if (newPlayerView == null) {
            Log.e(TAG, "swapPlayerViews: cannot swap views");
            return;
        }
        // The player view, and the overlay when shown, are taken from whatever parent currently
        // holds them and added to the new container. The overlay is added after the player view,
        // as in the constructor.
        NativePlayerView oldParent = (NativePlayerView) this.playerView.getParent();
        if (oldParent != null) {
            Log.d(TAG, "swapPlayerViews: removing playerView from oldPlayerView");
            oldParent.removeView(this.playerView);
        }
        Log.d(TAG, "swapPlayerViews: adding playerView to newPlayerView");
        newPlayerView.addView(this.playerView);

        if (this.overlayView != null) {
            if (oldParent != null) {
                oldParent.removeView(this.overlayView);
            }
            newPlayerView.addView(this.overlayView);
        }

        newPlayerView.layoutOnUiThread();
    }

    private void onPlayerReady() {
        this.eventReporter.reportPrepared();
        // The offset is taken on the first ready state only. Prepared is reported before ready
        // each time, and the stored mute flag is reapplied because it acts through track
        // selection.
        if (this.liveEdgeOffset == 0L) {
            this.liveEdgeOffset = this.positionInFirstPeriodUtc + this.player.getCurrentPosition();
        }
        this.eventReporter.reportReady();
        this.setAudioMuted(this.audioMuted);
        if (!this.initialized) {
            this.eventReporter.reportInitialized(this.isLowRamDevice);
            this.initialized  = true;
        }
    }

    @Override
    public void setMaxVideoHeight(Integer maxHeight) {
        // A positive height caps video height and leaves width unlimited; 0 or less removes all
        // size limits. The selector keeps the setting across sources.
        if (maxHeight > 0) {
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters().setMaxVideoSize(Integer.MAX_VALUE, maxHeight).build());
        } else {
            this.trackSelector.setParameters(this.trackSelector.buildUponParameters().clearVideoSizeConstraints().build());
        }
    }

    void onTimelineChanged(Timeline timeline) {
        if (this.player == null) return;

        Object manifest = this.player.getCurrentManifest();

        // Window 0 is read into a fresh Window; with no windows in the timeline, the fresh Window
        // is used as it is.
        Timeline.Window window = new Timeline.Window();
        if (timeline.getWindowCount() > 0) {
            window = timeline.getWindow(0, window);
        }

        // For the provider checked here, with a DASH source, the first default key ID of the
        // current period is stored on the content as the keyId property.
        if (this.contentConfig.provider == Provider.HBO && this.mediaSource instanceof DashMediaSource && manifest != null) {
            String keyId = DashManifestUtils.extractFirstDefaultKid(((DashManifest) manifest), this.player.getCurrentPeriodIndex());
            this.contentConfig.setStringProperty("keyId", keyId);
        }

        // HLS sets the period start only when the playlist has program dates and the window value is
        // positive. It is never reset to 0 here.
        if (this.mediaSource instanceof HlsMediaSource && manifest != null) {
            HlsManifest hlsManifest = ((HlsManifest) manifest);

            if (hlsManifest.mediaPlaylist.hasProgramDateTime) {
                if (window.windowStartTimeMs > 0L) {
                    this.positionInFirstPeriodUtc = window.windowStartTimeMs;
                    Log.d(TAG, "onTimelineChanged: HLS positionInFirstPeriodInUTCTime: " + this.positionInFirstPeriodUtc);
                }
            }
        } else if (this.mediaSource instanceof DashMediaSource && manifest != null) {
            // DASH updates the period start on every timeline with a nonzero window start, and
            // maps C.TIME_UNSET to 0.
            if (window.windowStartTimeMs != 0L) {
                positionInFirstPeriodUtc = window.windowStartTimeMs;
                if (positionInFirstPeriodUtc == C.TIME_UNSET) {
                    positionInFirstPeriodUtc = 0L;
                }
                DashManifest dashManifest = (DashManifest) manifest;
                if (isDynamicStream == null) {
                    // first run
                    isDynamicStream = dashManifest.dynamic;
                    // On the first DASH timeline, dynamic TEST content with no time to live yet
                    // gets one from duration minus position: 1,800,000 ms and 1,770,000 ms give 30
                    // s.
                    if (dashManifest.dynamic && timeToLive == 0 && this.contentConfig.contentType == ContentType.TEST) {
                        timeToLive = (this.player.getDuration() - this.player.getCurrentPosition())/1000L;
                        Log.d(TAG, "onTimelineChanged: timeToLive: " + timeToLive);
                    }
                } else if (!dashManifest.dynamic && isDynamicStream) {
                    // switch from dynamic to static
                    isDynamicStream = false;
                    // Rebases the position on a dynamic-to-static switch. A negative difference
                    // means getCurrentPosition() is already relative and is kept.
                    long currentPosition = this.player.getCurrentPosition() - this.playlistStart;
                    // Position 1,700,000,090,000 with playlistStart 1,700,000,000,000 rebases to
                    // 90,000 ms. A position of 90,000 gives a negative difference and stays
                    // 90,000.
                    if (currentPosition < 0L) {
                        Log.d(TAG, "onTimelineChanged: DASH dynamic->static transition, current position is not relative");
                        currentPosition = this.player.getCurrentPosition();
                    }
                    Log.d(TAG, "onTimelineChanged: DASH dynamic->static transition, recalculating current position: " + this.player.getCurrentPosition() + " -> " + currentPosition + " playlistStart: " + this.playlistStart);
                    this.player.seekTo(currentPosition);
                } else {
                    // if dynamic->dynamic or static->static transition
                    // save dash playlist start for further recalculating
                    this.playlistStart = positionInFirstPeriodUtc;
                }
                Log.d(TAG, "onTimelineChanged: DASH positionInFirstPeriodInUTCTime: " + this.positionInFirstPeriodUtc);
            }
        }

        // Example: duration 3,600,000 and position 3,540,000 give timeToLive 60 s.
        if (this.positionInFirstPeriodUtc == 0L && this.contentConfig.contentType == ContentType.LIVE) {
            // no absolute time known, use the offset-based time to live as a fallback
            this.timeToLive = (this.player.getDuration() - this.player.getCurrentPosition())/1000;
            Log.d(TAG, "onTimelineChanged: timeToLive: " + this.timeToLive);
        }

        // From here on, getLivePosition() uses the period start or the time-to-live fallback
        // instead of answering C.TIME_UNSET.
        this.timelineReady = true;

        // Logging only: the window bounds as local date strings, plus position, buffer and
        // duration in seconds. Nothing is stored.
        if (this.positionInFirstPeriodUtc > 0L) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String start = formatter.format(new Date(this.positionInFirstPeriodUtc));
            String end = formatter.format(new Date(this.positionInFirstPeriodUtc + this.player.getDuration()));
            long windowPeriodPosition = window.getPositionInFirstPeriodMs();
            long position = this.player.getCurrentPosition()/1000;
            long duration = this.player.getDuration()/1000;
            int bufferPosition = this.player.getBufferedPercentage();
            long limit = this.player.getBufferedPosition()/1000;

            Log.d(
                    TAG,
                    "onTimelineChanged: playlist boundaries: " + start + " - " + end +
                    ", position: " + position + "/" + limit + "/" + duration + " " + bufferPosition +
                    "% buffered. Window position relative to its first period: " + windowPeriodPosition
            );
        }
    }

    private boolean isOfflineLicenseExpired(DownloadRequest entry) {
        try {
            // The entry's data is read as JSON holding the expiry in epoch milliseconds and an
            // unlimited flag. Expired means not unlimited and now at or past the expiry, so expiry
            // 1,700,000,000,000 with now 1,700,000,000,000 counts as expired. Missing keys or bad
            // JSON return false, so playback goes ahead.
            JSONObject json = new JSONObject(new String(entry.data));
            long licenseExpiryTimestamp = json.getLong("licenseExpiryTimestamp");
            boolean licenseUnlimited = json.getBoolean("licenseUnlimited");

            return !licenseUnlimited && System.currentTimeMillis() >= licenseExpiryTimestamp;
        } catch (JSONException e) {
            Log.e(TAG, "isOfflineLicenseExpired: exception", e);
            return false;
        }
    }

    private void buildTrackList(Tracks tracks) {
        Log.d(TAG, "buildTrackList()");
        // The renderer mapper is reset and refreshed before the lists are built, because the track
        // mapper reads renderer indices through it.
        this.rendererMapper.reset();
        this.rendererMapper.update(this.player);
        this.trackLists = trackMapper.buildTrackLists(tracks);

        this.trackSelectionHelper.setVideoTracks(this.trackLists.videoTracks);
        Log.d(TAG, "buildTrackLists(): " + this.trackLists);
    }

    private void notifyAudioTracks(List audioTracks, int selectedIndex) {
        this.eventReporter.reportAudioTracks(audioTracks, selectedIndex);
    }

    private void notifySubtitleTracks(List subtitleTracks, int selectedIndex) {
        this.eventReporter.reportSubtitleTracks(subtitleTracks, selectedIndex);
    }

    private void notifyVideoTracks(List videoTracks, int selectedIndex) {
        this.eventReporter.reportVideoTracks(videoTracks, selectedIndex);
    }

    /**
     * Returns the first selected track of the first matching selected group, or null.
     * rendererIndex is only checked against -1.
     */
    private TrackCapability getSelectedTrack(final Tracks tracks, int rendererIndex, int trackType) {
        if (rendererIndex == -1) {
            Log.e(TAG, "getSelectedTrack(): unknown rendererIndex = " + rendererIndex + " provided, track not selected, returning false");
            return null;
        }

        // groupIndex counts over the groups of every type, matching the indexing selectTrack()
        // uses to find the group again.
        ImmutableList trackGroups = tracks.getGroups();
        for (int groupIndex = 0; groupIndex < trackGroups.size(); ++groupIndex) {
            Tracks.Group group = (Tracks.Group) trackGroups.get(groupIndex);

            if (group.getType() != trackType || !group.isSelected()) {
                continue;
            }

            for (int trackIndex = 0; trackIndex < group.length; ++trackIndex) {
                boolean isSelected = group.isTrackSelected(trackIndex);
                boolean isSupported = group.isTrackSupported(trackIndex);

                // A selected track is returned even when unsupported; support is only recorded in
                // the result.
                if (isSelected) {
                    return new TrackCapability(groupIndex, trackIndex, isSupported);
                }
            }
        }

        return null;
    }

    private int indexOfTrack(List tracks, TrackCapability track) {
        // Linear search with TrackCapability.matches(). A null track or no match gives -1, which
        // listeners receive as the selected index.
        if (track != null) {
            for (int i = 0; i < tracks.size(); ++i) {
                if (TrackCapability.matches((TrackCapability) tracks.get(i), track)) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int indexOfTrackOrDefault(List tracks, TrackCapability track) {
        if (track == null) {
            track = NO_TRACK;
        }
        return indexOfTrack(tracks, track);
    }

    void onTracksChanged(Tracks tracks) {
        // Returns early until the selector has mapped track info, so no lists or notifications
        // exist before the first mapping.
        if (this.player == null || this.trackSelector.getCurrentMappedTrackInfo() == null) return;

        ImmutableList trackGroups = tracks.getGroups();
        // A new group list clears both pending selections and rebuilds the lists; equal groups
        // reuse the old lists.
        boolean trackGroupsUnchanged = trackGroups.equals(this.previousTrackGroups);
        boolean hadThumbnails = this.trackLists.hasThumbnails;
        if (!trackGroupsUnchanged) {
            this.previousTrackGroups = trackGroups;
            this.selectedAudioTrack = null;
            this.selectedSubtitleTrack = null;
            this.buildTrackList(tracks);
        }

        TrackLists currentTrackLists = this.trackLists;
        List audioTracks = currentTrackLists.audioTracks;
        List subtitleTracks = currentTrackLists.subtitleTracks;
        List videoTracks = currentTrackLists.videoTracks;

        // These locals shadow the fields: the locals hold what the player has selected now, and
        // the fields hold a caller's pending request.
        TrackCapability selectedAudioTrack = this.getSelectedTrack(tracks, this.rendererMapper.getAudioRendererIndex(), C.TRACK_TYPE_AUDIO);

        TrackCapability selectedSubtitleTrack = this.getSelectedTrack(tracks, this.rendererMapper.getTextRendererIndex(), C.TRACK_TYPE_TEXT);

        TrackCapability selectedVideoTrack = this.getSelectedTrack(tracks, this.rendererMapper.getVideoRendererIndex(), C.TRACK_TYPE_VIDEO);

        // check if audio track was selected
        boolean isAudioChanged = false;
        // A pending audio request counts as applied when the player's selection matches it and it
        // is not already the last reported track.
        if (this.selectedAudioTrack != null && this.selectedAudioTrack != this.lastAudioTrack && TrackCapability.matches(selectedAudioTrack, this.selectedAudioTrack)) {
            isAudioChanged = true;
        }

        // check if subtitle track was selected
        boolean isSubtitleChanged = false;
        if (this.selectedSubtitleTrack != null && this.selectedSubtitleTrack != this.lastSubtitleTrack && TrackCapability.matches(selectedSubtitleTrack, this.selectedSubtitleTrack)) {
            isSubtitleChanged = true;
        }

        Log.d(TAG, "selectedAudioTrack: " + selectedAudioTrack);
        Log.d(TAG, "selectedSubtitleTrack: " + selectedSubtitleTrack);
        Log.d(TAG, "selectedVideoTrack: " + selectedVideoTrack);

        // update selected tracks
        if (!isAudioChanged && !isSubtitleChanged) {
            int selectedAudioTrackIndex = this.indexOfTrack(audioTracks, selectedAudioTrack);
            this.lastAudioTrack = selectedAudioTrackIndex >= 0 ? (AudioTrack) audioTracks.get(selectedAudioTrackIndex) : null;
            this.notifyAudioTracks(audioTracks, selectedAudioTrackIndex);

            int selectedSubtitleTrackIndex = this.indexOfTrackOrDefault(subtitleTracks, selectedSubtitleTrack);
            this.lastSubtitleTrack = selectedSubtitleTrackIndex >= 0 ? (SubtitleTrack) subtitleTracks.get(selectedSubtitleTrackIndex) : null;
            this.notifySubtitleTracks(subtitleTracks, selectedSubtitleTrackIndex);
        } else {
            // An applied request is reported by its position in the list (equals-based indexOf),
            // moved to last and cleared. In this branch the other kind is not reported again
            // during this call.
            if (isAudioChanged) {
                this.notifyAudioTracks(audioTracks, audioTracks.indexOf(this.selectedAudioTrack));

                this.lastAudioTrack = this.selectedAudioTrack;
                this.selectedAudioTrack = null;
            }

            if (isSubtitleChanged) {
                if (this.selectedSubtitleTrack == null) {
                    this.notifySubtitleTracks(subtitleTracks, this.indexOfTrackOrDefault(subtitleTracks, selectedSubtitleTrack));
                } else {
                    this.notifySubtitleTracks(subtitleTracks, subtitleTracks.indexOf(this.selectedSubtitleTrack));
                }

                this.lastSubtitleTrack = this.selectedSubtitleTrack;
                this.selectedSubtitleTrack = null;
            }
        }

        // Video is reported on every call from the player's selection; video has no pending
        // request.
        this.notifyVideoTracks(videoTracks, this.indexOfTrack(videoTracks, selectedVideoTrack));

        // notify if thumbnail availability has changed
        boolean hasThumbnails = this.trackLists.hasThumbnails;
        // hadThumbnails was read before the possible rebuild above, so a change in availability is
        // sent once.
        if (hadThumbnails != hasThumbnails) {
            this.eventReporter.reportThumbnailsAvailable(hasThumbnails);
        }
    }

    private CacheDataSource.Factory createCacheDataSourceFactory() {
        // Offline reads go to the download cache and fall back to the download manager's HTTP
        // factory on a miss; a null sink factory makes the cache read-only.
        return new CacheDataSource.Factory()
            .setCache(DownloadManagerUtils.getDownloadCache(this.appContext))
            .setUpstreamDataSourceFactory(DownloadManagerUtils.getHttpDataSourceFactory())
            .setCacheWriteDataSinkFactory(null);
    }

    private DataSource.Factory createDataSourceFactory(Map headers) {
        // A User-Agent entry becomes the factory's agent, and all headers, that one included, are
        // sent on every request; its value is cast to String. Redirects between http and https are
        // followed, and the bandwidth meter sees every transfer.
        String userAgent = null;
        if (headers != null) {
            userAgent = (String) headers.get("User-Agent");
        }

        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
            .setTransferListener(this.bandwidthMeter)
            .setAllowCrossProtocolRedirects(true);

        if (userAgent != null) {
            httpFactory.setUserAgent(userAgent);
        }

        if (headers != null) {
            httpFactory.setDefaultRequestProperties(headers);
        }

        // DefaultDataSourceFactory routes http(s) to the factory above and serves local schemes
        // such as file and content itself.
        return new DefaultDataSourceFactory(this.appContext, this.bandwidthMeter, httpFactory);
    }

    private MediaSource createMediaSource(MediaSource.Factory factory) {
        MediaSource mediaSource;
        // Offline items carry their own DRM configuration from the download entry, while online
        // items get a DRM session manager built from the interceptor. Events from either source go
        // to listenerRegistry on the main handler, so prepare() must have run.
        if (this.isOffline) {
            mediaSource = factory.createMediaSource(this.createDownloadMediaItem());
        } else {
            mediaSource = factory.setDrmSessionManagerProvider(MediaUtils.buildDrmSessionManagerProvider(this.drmInterceptor)).createMediaSource(MediaItem.fromUri(this.sourceUri));
        }
        mediaSource.addEventListener(this.mainHandler, this.listenerRegistry);
        return mediaSource;
    }

    private MediaItem createDownloadMediaItem() {
        DownloadRequest entry = this.findDownloadRequest();
        if (entry == null) {
            throw new IllegalStateException("buildDownloadMediaItem(): Could not find download request for download: " + this.sourceUri.toString());
        }

        // Copies the id, URI, cache key, MIME type and stream keys from the stored request, so the
        // player reads exactly the downloaded streams from the cache.
        MediaItem.Builder builder = new MediaItem.Builder()
            .setMediaId(entry.id)
            .setUri(entry.uri)
            .setCustomCacheKey(entry.customCacheKey)
            .setMimeType(entry.mimeType)
            .setStreamKeys(entry.streamKeys);

        // in case drm content add drm configuration
        if (entry.keySetId != null) {
            // DRM config is added only when entry.keySetId is set and a UUID comes out of the stored
            // drmType. Otherwise the item is built without DRM.
            UUID drmUuid = null;
            String licenseUrl = null;
            try {
                JSONObject drmJson = new JSONObject(new String(entry.data));
                licenseUrl = drmJson.optString("licenseUrl");
                drmUuid = Util.getDrmUuid(drmJson.optString("drmType"));
            } catch (JSONException e) {
                Log.e(TAG, "buildDownloadMediaItem: drm exception", e);
            }

            if (drmUuid != null) {
                MediaItem.DrmConfiguration drmConfiguration = new MediaItem.DrmConfiguration.Builder(drmUuid)
                    .setKeySetId(entry.keySetId)
                    .setLicenseUri(licenseUrl)
                    .build();

                builder.setDrmConfiguration(drmConfiguration);
            }
        }

        return builder.build();
    }

    private MediaSource.Factory buildMediaSourceFactory(int contentType, DataSource.Factory factory) {
        MediaSource.Factory mediaSourceFactory;
        // Online DASH and SmoothStreaming load segments with the given factory but load the
        // manifest with a fresh factory built from the request headers; offline ones use the cache
        // factory for both. Only DASH gets the PlayerLoader error policy. HLS and progressive use
        // the given factory for everything.
        switch (contentType) {
            // C.CONTENT_TYPE_RTSP falls to default and throws.
            case C.CONTENT_TYPE_DASH: {
                Log.d(TAG, "buildMediaSourceFactory(): TYPE_DASH");
                if (this.isOffline) {
                    mediaSourceFactory = new DashMediaSource.Factory(factory)
                            .setLoadErrorHandlingPolicy(new PlayerLoader());
                } else {
                    mediaSourceFactory = new DashMediaSource.Factory(
                            new DefaultDashChunkSource.Factory(
                                    factory),
                            this.createDataSourceFactory(this.requestHeaders))
                            .setLoadErrorHandlingPolicy(new PlayerLoader());
                }
                break;
            }
            case C.CONTENT_TYPE_HLS: {
                Log.d(TAG, "buildMediaSourceFactory(): TYPE_HLS");
                mediaSourceFactory = new HlsMediaSource.Factory(factory);
                break;
            }
            case C.CONTENT_TYPE_SS: {
                Log.d(TAG, "buildMediaSourceFactory(): TYPE_SS");
                if (this.isOffline) {
                    mediaSourceFactory = new SsMediaSource.Factory(factory);
                } else {
                    mediaSourceFactory = new SsMediaSource.Factory(
                            new DefaultSsChunkSource.Factory(factory),
                            this.createDataSourceFactory(this.requestHeaders));
                }
                break;
            }
            case C.CONTENT_TYPE_OTHER: {
                Log.d(TAG, "buildMediaSourceFactory(): TYPE_OTHER");
                mediaSourceFactory = new ProgressiveMediaSource.Factory(factory);
                break;
            }
            default: {
                throw new IllegalStateException("Unsupported content type: " + contentType);
            }
        }

        return mediaSourceFactory;
    }

    private DownloadRequest findDownloadRequest() {
        DownloadRegistry repository = DownloadManagerUtils.getDownloadManagerHelper(this.appContext);
        String requestId = this.sourceUri.toString().replaceFirst("download://", "");
        return repository.getRequestById(requestId);
    }

    public void onAudioPositionAdvancing(AnalyticsListener.EventTime eventTime, long playoutStartSystemTimeMs) {
        // Reports audio enabled each time this analytics callback fires.
        this.eventReporter.reportAudioEnabled();
    }

    void onPlayerError(PlaybackException e) {
        Log.e(TAG, "onPlayerError: error - " + e.getErrorCodeName() + ": " + e.getMessage());
        // An ExoPlaybackException is handled by its type; any other PlaybackException is handled
        // by its error code.
        if (e instanceof ExoPlaybackException) {
            Log.d(TAG, "onPlayerError: handling ExoPlaybackException");
            ExoPlaybackException exoException = (ExoPlaybackException) e;
            this.handleExoPlaybackException(exoException);
        } else {
            switch (e.errorCode) {
                case PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW: {
                    // A restart that the helper counts as recovered ends here; when the helper
                    // returns false, the break leads to the unknown-error report below.
                    if (this.handleBehindLiveWindow()) {
                        return;
                    }

                    break;
                }

                case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: {
                    // Bad HTTP status: 404 maps to not found, and any other status, or a cause of
                    // another class, maps to a source error.
                    Throwable t = e.getCause();

                    if (t instanceof InvalidResponseCodeException) {
                        InvalidResponseCodeException exception = (InvalidResponseCodeException) t;
                        int errorCode = exception.responseCode;
                        PlayerError playerError = PlayerError.ERR_MAPPLAYER_SOURCE_ERROR;
                        if (errorCode == 404) {
                            playerError = PlayerError.ERR_MAPPLAYER_SOURCE_NOT_FOUND;
                        }

                        this.eventReporter.reportError(playerError);
                    } else {
                        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_ERROR);
                    }

                    return;
                }

                default: {
                    // Other codes are checked in order: corrupted source, decoding, unsupported
                    // format. Ignored codes report nothing, and anything left over is reported as
                    // unknown.
                    if (MediaUtils.isSourceCorruptedError(e.errorCode)) {
                        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_CORRUPTED);
                        return;
                    }

                    if (MediaUtils.isDecodingError(e.errorCode)) {
                        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_DECODING_ERROR);
                        return;
                    }

                    if (MediaUtils.isFormatNotSupportedError(e.errorCode)) {
                        this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_FORMAT_NOT_SUPPORTED_ERROR);
                        return;
                    }

                    if (MediaUtils.isIgnoredError(e.errorCode)) {
                        return;
                    }
                }
            }

            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR);
        }
    }

    private boolean handleBehindLiveWindow() {
        // Restarts at 5 s whatever the current position. For live content with a known period
        // start and no playback boundary, seekToPosition() clamps 5 to the window start, which
        // lands 5 s past the period start for NPLTV and at 0 for LIVE. Returns true only when the
        // position before the restart was above 0 s; callers report an error on false.
        long position = this.player.getCurrentPosition()/1000;
        Log.d(TAG, "handleBehindLiveWindowException: position: " + position);

        this.restartAt(5L);

        return position > 0L;
    }

    void onVideoSizeChanged(int width, int height) {
       Log.d(TAG, "onVideoSizeChanged(): w/h = " + width + "/" + height);
        // A size change lays out the container again when the view sits in a NativePlayerView;
        // other parents are left alone.
        if (this.playerView != null) {
            if (this.playerView.getParent() instanceof NativePlayerView) {
                NativePlayerView playerContainer = (NativePlayerView) this.playerView.getParent();
                playerContainer.layoutOnUiThread();
            }
        }
    }

    void onRenderedFirstFrame() {
        Log.d(TAG, "onRenderedFirstFrame()");
    }

    void onLoadCompleted(MediaLoadData mediaLoadData) {
        long restartPosition = 0L;
        // Any completed load ends the current run of 404s, so onLoadError() measures only 404s
        // with no success between them.
        this.firstNotFoundTime = 0L;
        // Media loads reset the stall timer. Their end minus start time is kept as segmentDuration
        // and clamped at 0.
        if (mediaLoadData.dataType == C.DATA_TYPE_MEDIA) {
            this.lastSegmentLoadTime = System.currentTimeMillis();
            this.segmentDuration = mediaLoadData.mediaEndTimeMs - mediaLoadData.mediaStartTimeMs;

            if (this.segmentDuration < 0) {
                this.segmentDuration = 0L;
            }
        }

        // Manifest loads act as the stall check, but only after a media load, while the player is
        // buffering and set to play when ready.
        if (mediaLoadData.dataType == C.DATA_TYPE_MANIFEST) {
            long now = System.currentTimeMillis();
            if (this.lastSegmentLoadTime == 0L) {
                Log.d(TAG, "onLoadCompleted(): no media segment has been loaded yet since channel zap - ignoring");
            } else if (this.player == null || this.player.getPlaybackState() != Player.STATE_BUFFERING) {
                Log.d(TAG, "onLoadCompleted(): no new media segment is being downloaded, but player is not in buffering state - ignoring");
            } else if (!this.player.getPlayWhenReady()) {
                Log.d(TAG, "onLoadCompleted(): player paused: " + !this.player.getPlayWhenReady());
            } else if (now < this.lastSegmentLoadTime) {
                Log.d(TAG, "onLoadCompleted(): unexpected - current time earlier than timestamp of completed loading last media segment - ignoring");
            } else {
                // Example: last media load at 10,000 ms, now 26,000 ms: 16,000 ms reaches the 15
                // s limit and triggers a restart. LIVE restarts at 0 and so skips the seek. Other
                // types restart at the current position, unless that is still TIME_UNSET.
                long notReceivedTime = now - this.lastSegmentLoadTime;
                if (notReceivedTime >= 15*1000) {
                    if (this.contentConfig.contentType != ContentType.LIVE) {
                        Log.d(TAG, "onLoadCompleted(): VOD stream - seeking after restart necessary");
                        // getPosition() gives seconds for VOD, or epoch seconds for live NPLTV and
                        // TEST, and C.TIME_UNSET before the first timeline, which blocks the
                        // restart.
                        restartPosition = this.getPosition();
                    } else {
                        Log.d(TAG, "onLoadCompleted(): live stream - seeking after restart is not required");
                    }
                    // a position update within the last second means a skip is in progress
                    if (restartPosition != C.TIME_UNSET && (System.currentTimeMillis() - this.lastPositionUpdate) > 1000L) {
                        Log.e(TAG, "onLoadCompleted(): restarting playback as player isn't downloading media segments anymore and we are not skipping");
                        this.restartAt(restartPosition);
                    } else {
                        Log.d(TAG, "onLoadCompleted(): positionOnError == C.TIME_UNSET");
                    }
                } else {
                    Log.d(TAG, "onLoadCompleted(): too early (" + notReceivedTime + " ms) since the last media segment was loaded - ignoring");
                }
            }
        }
    }

    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        // Nothing is tracked once the player is released.
        if (this.player == null) return;

        if (loadEventInfo.dataSpec == null) {
            Log.e(TAG, "onLoadError(): dataSpec is null");
            return;
        }

        // Media3 hands the InvalidResponseCodeException itself, not wrapped.
        if (!(error instanceof InvalidResponseCodeException)) {
            Log.w(TAG, "onLoadError(): not http error, ignore " + error.toString());
            return;
        }

        int code = ((InvalidResponseCodeException) error).responseCode;
        if (code != 404) {
            Log.w(TAG, "onLoadError(): not HTTP_NOT_FOUND error, ignore " + error.toString());
            return;
        }

        // The first 404 starts the clock, and a later 404 more than 45 s after it stops playback
        // and reports not found. A first 404 at 100,000 ms and the next at 146,000 ms give 46,000
        // ms and stop playback; any completed load in between resets the clock.
        if (this.firstNotFoundTime == 0L) {
            this.firstNotFoundTime = System.currentTimeMillis();
            return;
        }

        long deltaNotFound = System.currentTimeMillis() - this.firstNotFoundTime;

        if (deltaNotFound > 45000L) {
            this.stop();
            this.eventReporter.reportError(PlayerError.ERR_MAPPLAYER_SOURCE_NOT_FOUND);
        }
    }

    void onPlayRateChanged(float playRate) {
        // Forwards the rate to listeners without changing playbackSpeed.
        this.eventReporter.reportPlayRateChanged(playRate);
    }
}
