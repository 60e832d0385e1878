package com.bratator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;

import jsside.JsSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** MainActivity as Android drives it, with the JS stand-in: keys, intents, start screen, app state. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final Intent LAUNCHER =
      new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
  // Action ids of assets/config/NativeActions.json
  private static final double UP = 2, OPEN_HOME = 7, OPEN_MEDIA_DETAILS = 8;

  private final ActivityController<MainActivity> controller =
      Robolectric.buildActivity(MainActivity.class);

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> nativeActions(JsSide js) {
    return (List<Map<String, Object>>) (List<?>) js.events("NativeActionEvent");
  }

  /** A TV (leanback), where the app forwards keys and launcher intents itself. */
  private JsSide launchOnTv() {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    return StartApp.launch(controller);
  }

  @Test
  public void remoteKeysReachJsAsNativeActions() {
    JsSide js = launchOnTv();
    long down = SystemClock.uptimeMillis();
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
    controller.get().dispatchKeyEvent(new KeyEvent(down, down + 600, KeyEvent.ACTION_DOWN,
        KeyEvent.KEYCODE_DPAD_UP, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
    controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
    js.idle();

    List<String> states = new ArrayList<>();
    for (Map<String, Object> event : nativeActions(js)) {
      assertEquals(UP, event.get("action"));
      states.add(event.get("keyState") + (event.containsKey("repeat") ? " " + event.get("repeat") : ""));
    }
    assertEquals(List.of("keyDown false", "keyDown true", "keyLongPress", "keyUp"), states);
  }

  @Test
  public void intentsReachJsAsNativeActions() {
    JsSide js = launchOnTv();
    controller.newIntent(new Intent(Intent.ACTION_GLOBAL_BUTTON)
        .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_TV)));
    String host = controller.get().getString(R.string.deep_link_host);
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + host + "/content"))
        .putExtra("task", "openContent").putExtra("action", "openDetails")
        .putExtra("type", "Title").putExtra("id", "42"));
    controller.newIntent(new Intent(LAUNCHER));
    controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + host + "/content")));
    js.idle();

    List<Map<String, Object>> actions = nativeActions(js);
    assertEquals(3, actions.size());
    assertEquals(OPEN_HOME, actions.get(0).get("action"));
    assertEquals(OPEN_MEDIA_DETAILS, actions.get(1).get("action"));
    assertEquals(Map.of("id", "42", "type", "Title"), actions.get(1).get("mediaData"));
    assertEquals(OPEN_HOME, actions.get(2).get("action"));
    // The https deep link goes to React Native's default handling (Linking's "url" event).
    assertEquals(List.of(Map.of("url", "https://" + host + "/content")), js.events("url"));
  }

  @Test
  public void launchExtrasSetTheStartScreenOnce() {
    JsSide js = StartApp.launch(Robolectric.buildActivity(MainActivity.class,
        new Intent(LAUNCHER).putExtra("source", "launcher")));
    assertEquals(OPEN_HOME, js.call("NativeSystemModule", "getStartScreenId").await().value());
    assertNull(js.call("NativeSystemModule", "getStartScreenId").await().value());
  }

  @Test
  public void appStateAndMemoryReachJs() {
    JsSide js = StartApp.launch(controller);
    js.clear(); // whether the first "foreground" reaches JS depends on how soon React Native is up
    controller.pause().stop().restart().start().resume();
    assertEquals(List.of("background", "foreground"), js.events("applicationStateChanged"));

    MainActivity activity = controller.get();
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
    assertEquals(0, js.events("lowMemoryStateDetected").size());
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
    assertEquals(1, js.events("lowMemoryStateDetected").size());
    ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
    low.lowMemory = true;
    shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(low);
    activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    js.idle();
    assertEquals(2, js.events("lowMemoryStateDetected").size());
    assertEquals(List.of("background", "foreground", "background"), js.events("applicationStateChanged"));

    Configuration config = new Configuration(activity.getResources().getConfiguration());
    config.orientation = Configuration.ORIENTATION_PORTRAIT;
    controller.configurationChange(config);
    assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
        i -> i.getAction().equals("onConfigurationChanged") && i.hasExtra("newConfig")));
  }
}
