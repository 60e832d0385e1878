/*
 * Turns the player callbacks for one player into WritableMap events and hands them to an
 * EventSink. Simple state callbacks go through sendMediaEvent, the only path that also carries
 * sourceId. Tracks, play rate, bitrate, errors and support flags each build their own event class.
 * Every event carries the player type value and player id given at construction.
 */
package com.bratator.react.video;

import app.playback.PlayerListener;

import app.core.PlayerError;

import app.player.PlayerManager;

import android.util.Log;

import com.facebook.react.bridge.WritableMap;

import events.AudioTracksEvent;
import events.BitrateEvent;
import events.ErrorEvent;
import events.MediaEvent;
import events.PipSupportedEvent;
import events.PlayRateEvent;
import events.SubtitleTracksEvent;
import events.ThumbnailsSupportedEvent;
import events.VideoTracksEvent;

import java.util.List;

class PlaybackEventListener implements PlayerListener {

  /**
   * Logs under NativePlayerModule's simple name rather than this class's name.
   */
  private static final String TAG = NativePlayerModule.class.getSimpleName();

  /**
   * Receives each finished event map; PlaybackEventFactory supplies a sink that emits it to
   * JavaScript.
   */
  interface EventSink {
    void sendEvent(WritableMap event);
  }

  private final PlayerManager.PlayerType playerType;
  private final String sourceId;
  private final int playerId;
  private final EventSink eventSink;

  /**
   * All fields are fixed at construction, so one listener is bound to a single player, source and
   * type.
   */
  PlaybackEventListener(int playerId,
                        String sourceId,
                        PlayerManager.PlayerType playerType,
                        EventSink eventSink) {
    this.playerId = playerId;
    this.sourceId = sourceId;
    this.playerType = playerType;
    this.eventSink = eventSink;
  }

  @Override
  public void onError(PlayerError error) {
    Log.d(TAG, "onError(): code = " + error);
    // Argument order differs between event classes: here the error code comes before the player
    // id, and the message comes after it.
    ErrorEvent event = new ErrorEvent(
        playerType.getValue(),
        error.getCode(),
        playerId,
        error.getMessage()
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onAudioEnabled() {
    sendMediaEvent(MediaEvent.Type.AUDIO_ENABLED);
  }

  @Override
  public void onBuffered() {
    sendMediaEvent(MediaEvent.Type.BUFFERED);
  }

  @Override
  public void onPlayRateChanged(float playRate) {
    Log.d(TAG, "onPlayRateChanged: play rate: " + playRate);
    // PlayRateEvent takes the player id before the rate.
    PlayRateEvent event = new PlayRateEvent(
        playerType.getValue(),
        playerId,
        playRate
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onDrmKeySet() {
    sendMediaEvent(MediaEvent.Type.DRM_KEY_SET);
  }

  @Override
  public void onVideoTracksChanged(List tracks, int currentTrack) {
    Log.d(TAG, "onVideoTracksChanged: current: " + currentTrack);
    // Track events take the list and the current index before the player id.
    VideoTracksEvent event = new VideoTracksEvent(
        playerType.getValue(),
        tracks, currentTrack,
        playerId
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onEndOfStream() {
    sendMediaEvent(MediaEvent.Type.EOS);
  }

  @Override
  public void onPiPSupportedChanged(boolean supported) {
    Log.d(TAG, "onPiPSupportedChanged: supported: " + supported);
    // Support flags go after the player id, for both the PiP and the thumbnails events.
    PipSupportedEvent event = new PipSupportedEvent(
        playerType.getValue(),
        playerId,
        supported
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onSubtitleTracksChanged(List tracks, int currentTrack) {
    Log.d(TAG, "onSubtitleTracksChanged: current: " + currentTrack);
    SubtitleTracksEvent event = new SubtitleTracksEvent(
        playerType.getValue(),
        tracks, currentTrack,
        playerId
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onThumbnailsSupported(boolean supported) {
    Log.d(TAG, "onThumbnailsSupported: supported: " + supported);
    ThumbnailsSupportedEvent event = new ThumbnailsSupportedEvent(
        playerType.getValue(),
        playerId,
        supported
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onBitrateChanged(int currentBitrate) {
    Log.d(TAG, "onBitrateChanged: " + currentBitrate);
    // The bitrate comes before the player id, as the code does in ErrorEvent.
    BitrateEvent event = new BitrateEvent(
        playerType.getValue(),
        currentBitrate,
        playerId
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onReady() {
    sendMediaEvent(MediaEvent.Type.READY);
  }

  @Override
  public void onAudioTracksChanged(List tracks, int currentTrack) {
    Log.d(TAG, "onAudioTracksChanged: current: " + currentTrack);
    AudioTracksEvent event = new AudioTracksEvent(
        playerType.getValue(),
        tracks, currentTrack,
        playerId
    );
    eventSink.sendEvent(event.toWritableMap());
  }

  @Override
  public void onBuffering() {
    sendMediaEvent(MediaEvent.Type.BUFFERING);
  }

  @Override
  public void onBeginningOfStream() {
    sendMediaEvent(MediaEvent.Type.BOS);
  }

  @Override
  public void onStop() {
    sendMediaEvent(MediaEvent.Type.STOPPED);
  }

  /**
   * Shared by the eight simple state callbacks; it logs the type name and builds a MediaEvent that
   * includes sourceId.
   */
  private void sendMediaEvent(MediaEvent.Type type) {
    Log.d(TAG, "sendMediaEvent: " + type.getName());
    MediaEvent event = new MediaEvent(
        playerType.getValue(),
        sourceId,
        type,
        playerId
    );
    eventSink.sendEvent(event.toWritableMap());
  }
}
