package com.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests;
import com.facebook.react.uimanager.ViewManager;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Starts the app as Android does (MainApplication, MainActivity) with the JS stand-in, runs a short
 * example (start screen, a D-pad key, a global button, pause) and prints every call into JS.
 * The README's start command: mvn -o -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  /** Takes the activity through setup() and waits for the React context of the app's own host. */
  public static JsSide launch(ActivityController<MainActivity> controller) {
    ShadowChoreographer.setPaused(true);
    ReactNativeFeatureFlagsForTests.INSTANCE.setUp();
    controller.setup();
    JsSide js = JsSide.start(((ReactApplication) controller.get().getApplication()).getReactNativeHost());
    js.idle(); // the first frames attach the window and run what React Native posted
    return js;
  }

  @Test
  public void run() {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
        new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER)
            .putExtra("from", "StartApp"));
    JsSide js = launch(controller);

    // Each of the repository's modules and view managers is registered once (React Native's
    // registry refuses a duplicate module name; view managers are checked here).
    List<String> modules = new ArrayList<>();
    for (NativeModule module : js.context().getCatalystInstance().getNativeModules()) {
      if (!module.getClass().getName().startsWith("com.facebook.")) {
        modules.add(module.getName());
      }
    }
    List<String> views = new ArrayList<>();
    for (ViewManager manager : js.manager().getOrCreateViewManagers((ReactApplicationContext) js.context())) {
      views.add(manager.getName());
    }
    assertEquals(views.toString(), views.size(), new HashSet<>(views).size());
    assertEquals(List.of("ChromecastModule", "DownloadManagerModule", "FrescoModule", "NativeActionsModule",
        "NativeEpgGrid", "NativeLogsModule", "NativePlayerModule", "NativeSystemModule", "NativeYouboraModule",
        "PictureInPictureModule", "WindowDimensions"), modules.stream().sorted().collect(Collectors.toList()));
    assertTrue(views.toString(), views.containsAll(List.of("NitroxNativeView", "NitroxNativeText",
        "NitroxNativeHorizontalScrollView", "NitroxNativeVerticalScrollView", "NativePlayerView",
        "NativeEpgGrid")));

    js.call("NativeSystemModule", "getStartScreenId").await();
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY));
    controller.newIntent(new Intent(Intent.ACTION_GLOBAL_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV)));
    controller.pause();
    js.idle();
    for (JsSide.Call call : js.calls()) {
      System.out.println(call);
    }
  }
}
