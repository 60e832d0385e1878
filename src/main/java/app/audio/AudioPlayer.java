/*
 * Drives one MediaPlayer through setting a source, an asynchronous prepare and playback, reporting
 * each step through an EventReporter. setSource comes first; start then calls prepareAsync, and
 * onPrepared applies the seek and rate that start or setPosition stored while unprepared. The
 * prepared flag gates the seek, play, pause, stop and position calls, and stop and onError clear
 * it so the next start prepares again. release frees the MediaPlayer, sends onStop, clears the
 * listeners and deletes the decoded temp file, if there is one.
 */
package app.audio;

import app.core.PlayerError;
import app.drm.DrmInterceptor;
import app.playback.ContentInfo;
import app.playback.ContentType;
import app.playback.PlaybackPosition;
import app.playback.PlayerListener;
import app.playback.PropertyBag;
import app.playback.ThumbnailInfo;
import app.playback.TrackInfo;
import app.playback.VideoPlayer;
import app.playback.VideoSource;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bratator.react.video.NativePlayerView;

import events.EventReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays mp3 audio, from its URL or from a data:audio/mpeg;base64 URL, with the platform
 * MediaPlayer. It needs no view. Positions are in seconds, as for the other players; what audio
 * can't do (tracks, thumbnails, DRM, boundaries) answers as the DVB player does.
 */
public class AudioPlayer implements VideoPlayer,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener {

  private static final String TAG = "AudioPlayer";
  /**
   * Matched without regard to case at the start of the URL; everything after it is decoded as
   * base64.
   */
  private static final String BASE64_PREFIX = "data:audio/mpeg;base64,";

  private final Context context;
  private final EventReporter listener = new EventReporter();
  private final MediaPlayer mediaPlayer = new MediaPlayer();
  /**
   * Starts with no URL, so isLive and getSourceUrl have a source to read before setSource;
   * setContent later changes only its content type.
   */
  private VideoSource source = new VideoSource(null, ContentType.AUDIO);
  /** The decoded audio of a base64 URL, deleted on release. */
  private File dataFile;
  private boolean prepared;
  private boolean muted;
  private float rate = 1f;
  /**
   * In seconds; held until onPrepared applies it.
   */
  private long startPosition;

  public AudioPlayer(Context context) {
    this.context = context;
    mediaPlayer.setOnPreparedListener(this);
    mediaPlayer.setOnCompletionListener(this);
    mediaPlayer.setOnErrorListener(this);
  }

  @Override
  public void setSource(String url, ContentType contentType) {
    // Logs at most the first 64 characters, since a base64 data URL can be very long.
    Log.d(TAG, "setSource: " + (url.length() > 64 ? url.substring(0, 64) + "..." : url));
    source = new VideoSource(url, contentType);
    try {
      // regionMatches with ignoreCase true compares only the prefix's length, so an upper-case
      // DATA:AUDIO/MPEG;BASE64, prefix takes this branch too.
      if (url.regionMatches(true, 0, BASE64_PREFIX, 0, BASE64_PREFIX.length())) {
        // MediaPlayer is given a file path rather than the data URL, so the decoded bytes are
        // first written to a temp file in the app cache.
        dataFile = File.createTempFile("audio", ".mp3", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(dataFile)) {
          out.write(Base64.decode(url.substring(BASE64_PREFIX.length()), Base64.DEFAULT));
        }
        mediaPlayer.setDataSource(dataFile.getPath());
      } else {
        mediaPlayer.setDataSource(context, Uri.parse(url));
      }
    } catch (IOException | IllegalStateException | IllegalArgumentException | SecurityException e) {
      Log.e(TAG, "setSource error: " + e.getMessage());
      // A bad URL, undecodable data or a MediaPlayer in the wrong state all end here as
      // ERR_BAD_PARAM, and the MediaPlayer is given no data source.
      listener.reportError(PlayerError.ERR_BAD_PARAM);
    }
  }

  /**
   * Prepares the audio; once prepared it seeks to position and plays at rate (0 stays paused).
   */
  @Override
  public void start(float rate, long position) {
    Log.d(TAG, "start: rate: " + rate + ", position: " + position);
    // Already prepared: seek and change the rate only, with no new prepare and no onStart.
    if (prepared) {
      setPosition(position);
      setPlaybackSpeed(rate);
      return;
    }
    // Stored for onPrepared, which runs later, when prepareAsync completes.
    this.rate = rate;
    this.startPosition = position;
    listener.onStart();
    try {
      mediaPlayer.prepareAsync();
      // Buffering is reported as soon as prepareAsync returns; ready follows in onPrepared.
      listener.reportBuffering();
    } catch (IllegalStateException ise) {
      Log.e(TAG, "start: prepareAsync called in wrong state", ise);
      listener.reportError(PlayerError.ERR_MAPPLAYER_PLAY_FAILED);
    }
  }

  @Override
  public void start() {
    // Normal speed from the beginning.
    start(1, 0);
  }

  @Override
  public void onPrepared(MediaPlayer player) {
    Log.d(TAG, "onPrepared");
    // Set before setPlaybackSpeed below, which does nothing while unprepared.
    prepared = true;
    listener.reportPrepared();
    if (startPosition > 0) {
      // Seconds to milliseconds: a start position of 90 seeks to 90000 ms.
      mediaPlayer.seekTo((int) (startPosition * 1000));
    }
    listener.reportReady();
    // Applies the stored rate: 0 leaves the player paused after prepare, and any other value
    // starts it.
    setPlaybackSpeed(rate);
  }

  @Override
  public void onCompletion(MediaPlayer player) {
    Log.d(TAG, "onCompletion");
    listener.reportEndOfStream();
  }

  /**
   * The error is handled here, so MediaPlayer does not also call onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer player, int what, int extra) {
    Log.e(TAG, "onError: " + what + " extra: " + extra);
    // Clearing prepared keeps position, speed and stop calls from reaching the MediaPlayer after
    // its error.
    prepared = false;
    listener.reportError(PlayerError.ERR_MAPPLAYER_UNKNOWN_ERROR);
    return true;
  }

  /**
   * Only zero versus non-zero matters: 0 pauses, anything else plays.
   */
  @Override
  public void setPlaybackSpeed(Float speed) {
    rate = speed;
    if (!prepared) {
      return;
    }
    // Unboxes speed for the comparison; pause is only called while the MediaPlayer reports that it
    // is playing.
    if (speed == 0) {
      if (mediaPlayer.isPlaying()) {
        mediaPlayer.pause();
      }
    } else {
      // The MediaPlayer has no speed setting here, so any non-zero value just plays at normal
      // speed.
      mediaPlayer.start();
    }
    // JS only ever sees 0 or 1: a requested speed of 2.0 is reported as 1.
    listener.reportPlayRateChanged(speed == 0 ? 0 : 1);
  }

  @Override
  public void setPosition(long position) {
    if (prepared) {
      // Seconds to milliseconds, cast to int: a position of 3 seeks to 3000 ms.
      mediaPlayer.seekTo((int) (position * 1000));
    } else {
      startPosition = position;
    }
  }

  @Override
  public long getPosition() {
    // Integer division truncates: 2999 ms reads as 2 seconds.
    return prepared ? mediaPlayer.getCurrentPosition() / 1000 : 0;
  }

  @Override
  public PlaybackPosition getPlaybackPosition() {
    // Start is always 0, and end is the duration in whole seconds; position and end are both 0
    // before prepare.
    return new PlaybackPosition(0, getPosition(), prepared ? mediaPlayer.getDuration() / 1000 : 0);
  }

  @Override
  public long getBufferedPosition() {
    return 0;
  }

  @Override
  public void setAudioMuted(boolean muted) {
    this.muted = muted;
    // The same volume goes to both channels; 0 silences the audio without pausing it.
    final float volume = muted ? 0 : 1;
    mediaPlayer.setVolume(volume, volume);
  }

  @Override
  public boolean isAudioMuted() {
    return muted;
  }

  @Override
  public void stop() {
    Log.d(TAG, "stop");
    // Nothing has been prepared yet, so no stop is sent to the MediaPlayer.
    if (!prepared) {
      return;
    }
    mediaPlayer.stop();
    // A stopped MediaPlayer must be prepared again, which start does.
    prepared = false;
  }

  @Override
  public void release() {
    Log.d(TAG, "release");
    // Cleared first, so no gated call reaches the released MediaPlayer.
    prepared = false;
    mediaPlayer.release();
    listener.onStop();
    // onStop goes out before the listeners are cleared, so they still receive it.
    listener.clear();
    if (dataFile != null) {
      // Removes the temp file that setSource wrote for a base64 source.
      dataFile.delete();
    }
  }

  @Override
  public void handlePlaybackError(PlayerError error) {
    Log.e(TAG, "handlePlaybackError: " + error);
    listener.reportError(error);
  }

  @Override
  public void addListener(PlayerListener listener) {
    this.listener.addListener(listener);
  }

  @Override
  public void removeListener(PlayerListener listener) {
    this.listener.removeListener(listener);
  }

  @Override
  public boolean isLive() {
    return source.contentType == ContentType.LIVE;
  }

  @Override
  public String getSourceUrl() {
    return source.url;
  }

  @Override
  public VideoSource getVideoSource() {
    return source;
  }

  @Override
  public void setContent(VideoSource source) {
    // Only the content type is copied. The URL of the current source is kept.
    this.source.contentType = source.contentType;
  }

  @Override
  public void prepare() {
    // Nothing to set up: the MediaPlayer and its callbacks are set when the object is built.
    Log.d(TAG, "init");
  }

  @Override
  public DrmInterceptor getDrmInterceptor() {
    return null;
  }

  @Override
  public void setDrmInterceptor(DrmInterceptor interceptor) {
    Log.d(TAG, "setDrmInterceptor not supported");
  }

  @Override
  public void setProperties(PropertyBag properties) {
    Log.d(TAG, "setProperties not supported");
  }

  @Override
  public List getAudioTracks() {
    // A new empty list on each call, so a caller that changes it affects nothing here.
    return new ArrayList<>();
  }

  @Override
  public List getSubtitleTracks() {
    return new ArrayList<>();
  }

  @Override
  public boolean setAudioTrack(ContentInfo info) {
    return false;
  }

  @Override
  public boolean setSubtitleTrack(TrackInfo trackInfo) {
    return false;
  }

  @Override
  public ThumbnailInfo getThumbnail(long time) {
    // Audio has no thumbnails, so callers get null for any time.
    return null;
  }

  @Override
  public void setPlaybackBoundaries(long minValue, long maxValue) {
    Log.d(TAG, "setPlaybackBoundaries not supported");
  }

  @Override
  public void swapPlayerViews(NativePlayerView oldPlayerView, NativePlayerView newPlayerView) {
    Log.d(TAG, "swapPlayerViews: audio has no view");
  }

  @Override
  public void setMaxVideoHeight(Integer maxHeight) {
    // NO ACTION
  }

  @Override
  public void setOverlayVisible(boolean visible) {
    // NO ACTION
  }
}
