/*
 * Makes one PlaybackEventListener per player and binds it to emitEvent, so each event the listener
 * sends reaches JavaScript as a playbackEvent on the device event emitter.
 */
package com.bratator.react.video;

import app.playback.PlayerListener;

import app.player.PlayerManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class PlaybackEventFactory {

  private final ReactApplicationContext reactContext;

  PlaybackEventFactory(ReactApplicationContext reactContext) {
    this.reactContext = reactContext;
  }

  public PlayerListener createListener(int playerId,
                                       String sourceId,
                                       PlayerManager.PlayerType playerType) {
    // emitEvent is passed as the EventSink, so listeners never touch the React context themselves.
    return new PlaybackEventListener(playerId, sourceId, playerType, this::emitEvent);
  }

  public void emitEvent(WritableMap event) {
    reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit("playbackEvent", event);
  }
}
