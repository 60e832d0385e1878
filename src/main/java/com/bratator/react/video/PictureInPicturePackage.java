/*
 * Registers the player and PiP native modules and the player view manager, which all share the one
 * PlayerManager created with this package. Creating the view managers also points the
 * PlayerFactory singleton at this context and that manager.
 */
package com.bratator.react.video;

import app.playback.PlayerFactory;

import app.player.PlayerManager;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PictureInPicturePackage implements ReactPackage {

  @Override
  public List createNativeModules(ReactApplicationContext reactContext) {
    List modules = new ArrayList<>(2);
    modules.add(new NativePlayerModule(reactContext, playerController));
    modules.add(new PictureInPictureModule(reactContext));
    return modules;
  }

  /**
   * Initialized at construction, before either create method can run, so both methods see the same
   * non-null instance.
   */
  private final PlayerManager playerController = new PlayerManager();

  @Override
  public List createViewManagers(ReactApplicationContext reactContext) {
    PlayerFactory playerFactory = PlayerFactory.getInstance();
    playerFactory.setContext(reactContext);
    playerFactory.setViewProvider(playerController);

    NativePlayerViewManager viewManager = new NativePlayerViewManager();
    viewManager.setPlayerController(playerController);
    return Collections.singletonList(viewManager);
  }
}
