/*
 * Hosts the React Native app and turns Android lifecycle, key, intent, notification and memory
 * events into calls on native modules or events for JavaScript. Lifecycle callbacks become
 * "foreground" and "background" app states, and each state is emitted only when it differs from
 * the last one. Key events and new intents go through the custom delegate, which uses
 * NativeActionMapper to turn them into actions for NativeActionsModule. Cast listeners and the
 * start screen need a live React context, so onCreate either runs them at once or defers them to a
 * one-shot context listener. isTv is set in onCreate and must be set before the checks for cast
 * support and TV key mapping give device-specific results.
 */
package com.bratator

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.Cursor
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.mediarouter.media.MediaRouter
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactInstanceManager
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.SessionManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.bratator.chromecast.CastDiscovery
import com.bratator.chromecast.ChromecastModule
import com.bratator.modules.iap.IAPModuleInterface
import com.bratator.modules.iap.impl.IAPModule
import com.bratator.react.nativeActionEvent.NativeActionsModule
import com.bratator.react.video.PictureInPictureModule
import com.bratator.systemModule.NativeSystemModule
import common.KeyAction
import common.NotificationListener
import common.PlaybackStopper
import common.R
import common.RemoteControlHelper
import app.input.BackHandlingClock
import app.input.NativeActionMapper
import app.playback.PlayerFactory
import screen.ActivityLifecycleTracker
import setup.TvSetup
import startup.InitialLoadHelper
import tv.TvDetector

/**
 * Implements NotificationListener so that notification cursors reach the system module once a
 * React context exists.
 */
class MainActivity : ReactActivity(), NotificationListener {

  /**
   * Created and started in onCreate only when media keys are enabled, and stopped in onDestroy. It
   * stays null otherwise.
   */
  private var remoteControlHelper: RemoteControlHelper? = null

  /**
   * Assigned in onCreate. onStart and onStop dereference it with !! when cast is supported, and
   * they only work because onCreate always runs before them.
   */
  var mediaRouter: MediaRouter? = null
    private set

  /**
   * Non-null only if cast was supported during onCreate. registerCastListeners does nothing while
   * it is null.
   */
  var castSessionManager: SessionManager? = null
    private set

  /**
   * Kept in a field so the listener can remove itself after it first fires, and so onDestroy can
   * remove it. It is still null when a React context already existed at creation.
   */
  private var reactContextListener: ReactInstanceManager.ReactInstanceEventListener? = null

  /**
   * Last reported state, null until the first report. Example: onPause and onStop both report
   * "background", but only the first call changes this value and emits an event.
   */
  private var appState: String? = null

  /**
   * False until onCreate runs TvDetector. Until then, isCastSupported depends only on Play
   * services.
   */
  private var isTv: Boolean = false

  /**
   * Decided once, when the activity is constructed. Every use goes through ?., so the clock's
   * record, reset and ignore logic runs only when media keys are enabled.
   */
  private val backHandlingClock: BackHandlingClock? = if (isMediaKeyEnabled()) BackHandlingClock() else null

  /**
   * onNewIntent compares this prefix with the intent's data string and sends matching intents to
   * React's default handling.
   */
  private val deepLinkScheme: String = "https://"

  private val keyMapper: NativeActionMapper = NativeActionMapper.getInstance()

  /**
   * Initialized in onCreate with this activity, after the key configs are parsed.
   */
  private val iapModule: IAPModuleInterface = IAPModule()

  /**
   * Runs when React reports its context. It registers the cast listeners, applies the start screen
   * and then unregisters itself, so the work happens once per activity. The removal reads the
   * field, which onCreate assigns before adding the listener.
   */
  private fun createReactContextListener(): ReactInstanceManager.ReactInstanceEventListener {
    return ReactInstanceManager.ReactInstanceEventListener { context ->
      registerCastListeners()
      initializeStartScreen()

      reactNativeHost.reactInstanceManager.removeReactInstanceEventListener(reactContextListener)
    }
  }

  /**
   * Gives a fresh snapshot that onTrimMemory uses for logging and to decide whether to notify
   * about low memory.
   */
  private fun getMemoryInfo(): ActivityManager.MemoryInfo {
    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    return memoryInfo
  }

  /**
   * Returns null when cast is unsupported or no React context exists yet.
   */
  private fun getChromecastModule(): ChromecastModule? {
    if (!isCastSupported()) {
      return null
    }

    val reactContext = reactNativeHost.reactInstanceManager.currentReactContext ?: return null
    return reactContext.getNativeModule(ChromecastModule::class.java)
  }

  /**
   * Returns null until the React context is created.
   */
  private fun getSystemModule(): NativeSystemModule? {
    return reactNativeHost.reactInstanceManager.currentReactContext?.getNativeModule(NativeSystemModule::class.java)
  }

  private fun getPictureInPictureModule(): PictureInPictureModule? {
    val reactContext = reactNativeHost.reactInstanceManager.currentReactContext ?: return null

    return reactContext.getNativeModule(PictureInPictureModule::class.java)
  }

  /**
   * Only intents with extras are considered. The mapper chooses an action from the intent and from
   * whether the activity is currently resumed. The action is stored as the JS start screen, and
   * nothing happens if there is no mapping or no system module.
   */
  private fun initializeStartScreen() {
    if (intent.extras == null) {
      return
    }

    val isForeground = (application as MainApplication).isMainActivityResumed
    val intentAction = keyMapper.getIntentAction(intent, isForeground)

    if (intentAction != null) {
      Log.i(TAG, "initializeStartScreen: intent action: $intentAction")

      getSystemModule()?.setStartScreenId(intentAction)
    }
  }

  /**
   * Checked again on every call. Returns true only on non-TV devices where Play services reports
   * SUCCESS.
   */
  private fun isCastSupported(): Boolean {
    return !isTv && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
  }

  /**
   * Returns false, so every branch guarded by it takes its disabled path. Media keys map to None,
   * no remote control helper or back-handling clock exists, and the pause and resume checks ignore
   * screen state.
   */
  private fun isMediaKeyEnabled(): Boolean {
    return false
  }

  /**
   * True only for UI_HIDDEN and RUNNING_MODERATE. For these two levels, onTrimMemory skips the
   * low-memory notification unless the system itself reports low memory.
   */
  private fun isCriticalTrimLevel(level: Int): Boolean {
    return level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
      || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE
  }

  /**
   * On phones and tablets every key maps to NoTV, which the key handlers pass to the default
   * delegate handling. On TV, only media keys with media keys enabled become MediaKey, and
   * everything else becomes None, which skips the default handling. Example: KEYCODE_MEDIA_PLAY on
   * TV gives None while media keys are disabled.
   */
  private fun mapKeyToAction(keyCode: Int): KeyAction {
    if (!isTv) {
      return KeyAction.NoTV
    }

    return when (keyCode) {
      KeyEvent.KEYCODE_R,
      KeyEvent.KEYCODE_MENU -> {
        KeyAction.None
      }

      KeyEvent.KEYCODE_HEADSETHOOK,
      KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK -> {
        if (isMediaKeyEnabled()) KeyAction.MediaKey else KeyAction.None
      }

      KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
      KeyEvent.KEYCODE_MEDIA_STOP,
      KeyEvent.KEYCODE_MEDIA_NEXT,
      KeyEvent.KEYCODE_MEDIA_PREVIOUS,
      KeyEvent.KEYCODE_MEDIA_REWIND,
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
      KeyEvent.KEYCODE_MUTE,
      KeyEvent.KEYCODE_MEDIA_PLAY,
      KeyEvent.KEYCODE_MEDIA_PAUSE,
      KeyEvent.KEYCODE_MEDIA_CLOSE,
      KeyEvent.KEYCODE_MEDIA_EJECT,
      KeyEvent.KEYCODE_MEDIA_RECORD,
      KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD,
      KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD,
      KeyEvent.KEYCODE_MEDIA_STEP_FORWARD,
      KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD -> {
        if (isMediaKeyEnabled()) KeyAction.MediaKey else KeyAction.None
      }

      else -> {
        KeyAction.None
      }
    }
  }

  /**
   * The state is recorded before the React context is checked. A change that happens while no
   * context exists is therefore never delivered, and repeating the same state later will not
   * resend it.
   */
  private fun notifyAppState(newAppState: String) {
    if (appState == newAppState) {
      return
    }

    updateAppState(newAppState)

    val jsContext = reactNativeHost.reactInstanceManager.currentReactContext

    if (jsContext == null) {
      Log.e(TAG, "onActivityStateChanged: unable to find ReactContext")
      return
    }

    Log.i(TAG, "onActivityStateChanged: $newAppState")

    // JS listens for "applicationStateChanged" and receives the plain state string.
    jsContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit("applicationStateChanged", newAppState)
  }

  /**
   * Needs both the chromecast module and a session manager. The session listener is then always
   * registered, but playback listeners are registered only if a cast session is already connected.
   */
  private fun registerCastListeners() {
    val chromecastModule = getChromecastModule()
    val sessionManager = castSessionManager

    if (chromecastModule != null && sessionManager != null) {
      chromecastModule.registerSessionManagerListener()

      val castSession = sessionManager.currentCastSession

      if (castSession?.isConnected == true) {
        chromecastModule.registerPlaybackListeners(castSession)
      }
    }
  }

  /**
   * Called when the PiP window closes or when the user leaves without entering PiP. It only logs
   * if no React context exists.
   */
  private fun requestPlaybackStop() {
    val reactContext = reactNativeHost.reactInstanceManager.currentReactContext

    if (reactContext == null) {
      Log.e(TAG, "requestPlaybackStop: no react context")
      return
    }

    Log.i(TAG, "requestPlaybackStop: requesting playback stop")

    PlaybackStopper.stop(reactContext)
  }

  /**
   * Repeats the duplicate check so that direct calls also ignore unchanged states. Returning to
   * "foreground" clears the back-handling clock's recorded keys.
   */
  private fun updateAppState(newAppState: String) {
    if (appState == newAppState) {
      return
    }

    this.appState = newAppState
    Log.i(TAG, "App state changed to: $newAppState")

    if (newAppState == "foreground") {
      backHandlingClock?.reset()
    }
  }
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "bratator"

  /**
   * Passes the cursor on unchanged, or drops it if there is no React context.
   */
  override fun onNewNotification(cursor: Cursor?) {
    getSystemModule()?.onNewNotification(cursor)
  }

  /**
   * After super applies the change, rebroadcasts it as an implicit broadcast with the action
   * "onConfigurationChanged" and the Configuration in the "newConfig" extra.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    Log.d(TAG, "onConfigurationChanged $newConfig")

    super.onConfigurationChanged(newConfig)

    val intent = Intent("onConfigurationChanged")
    intent.putExtra("newConfig", newConfig)

    this.sendBroadcast(intent)
  }

  /**
   * The order matters here. isTv is set before the TV setup check, cast support and key mapping,
   * which all read it. mediaRouter is set before onStart uses it. Parts that need React come last.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    Log.i("NitroxAppStartMarker.native.MainActivity", "onCreate started")

    val isForeground = (application as MainApplication).isMainActivityResumed
    Log.i(TAG, "onCreate, foreground: $isForeground")

    // The saved keys are only logged, because the state itself is discarded below.
    if (savedInstanceState != null) {
      for (key: String in savedInstanceState.keySet()) {
        Log.i(TAG, "onCreate: savedInstanceState: $key:" + savedInstanceState.get(key))
      }
    }

    // override default behavior of restoring saved state
    super.onCreate(null)

    mediaRouter = MediaRouter.getInstance(this)

    ActivityLifecycleTracker.getInstance().register(this)

    isTv = TvDetector.isTvDevice(this)

    keyMapper.parseConfigs(this)
    iapModule.initialize(this)

    // TvSetup is attached only when the device is not detected as a TV.
    if (!isTv) {
      TvSetup.attach(this)
    }

    if (isMediaKeyEnabled()) {
      remoteControlHelper = RemoteControlHelper(applicationContext, this, this)
      remoteControlHelper!!.start()
    } else {
      remoteControlHelper = null
    }

    // castSessionManager stays null when cast is unsupported, which makes registerCastListeners a no-op.
    if (isCastSupported()) {
      this.castSessionManager = CastContext.getSharedInstance(this).sessionManager
    }

    // With no React context yet, cast registration and the start screen wait for the one-shot
    // listener. Otherwise they run here.
    if (reactNativeHost.reactInstanceManager.currentReactContext == null) {
      reactContextListener = createReactContextListener()
      reactNativeHost.reactInstanceManager.addReactInstanceEventListener(reactContextListener)
    } else {
      // The cast module needs this activity to be React's current one, which it becomes on
      // resume: the cast listeners are registered once the resumed window is attached.
      window.decorView.post { registerCastListeners() }
      initializeStartScreen()
    }
  }

  /**
   * Chromecast listeners are cleared while the React context can still be reached, and
   * super.onDestroy runs last. The listener removal also handles a listener that was never added
   * or has already removed itself.
   */
  override fun onDestroy() {
    Log.i(TAG, "onDestroy")

    remoteControlHelper?.stop()

    reactNativeHost.reactInstanceManager.removeReactInstanceEventListener(reactContextListener)

    getChromecastModule()?.removeAllListeners()
    ActivityLifecycleTracker.getInstance().unregister()

    super.onDestroy()
  }

  /**
   * While media keys are disabled, every pause reports "background". When they are enabled, a
   * pause reports it only if the screen is not interactive.
   */
  override fun onPause() {
    Log.i(TAG, "onPause")

    super.onPause()

    // If there is no power service, the method returns early and no state is reported.
    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?

    if (powerManager == null) {
      Log.e(TAG, "onPause: powerManager is null")
      return
    }

    if (!isMediaKeyEnabled() || !powerManager.isInteractive) {
      Log.i(TAG, "onPause: Screen turned off")

      notifyAppState("background")
    }
  }

  /**
   * Below API level O it returns before calling super. It forwards the mode to the PiP module and
   * then checks whether the PiP window was closed.
   */
  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    Log.d(TAG, "onPictureInPictureModeChanged: $isInPictureInPictureMode")

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      Log.i(TAG, "onPictureInPictureModeChanged: sdk does not support PiP")
      return
    }

    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)

    val module = getPictureInPictureModule()

    if (module == null) {
      Log.w(TAG, "onPictureInPictureModeChanged: no PiP module")
      return
    }

    module.onPictureInPictureModeChanged(isInPictureInPictureMode)

    // leaving PiP while only CREATED means the PiP window was closed
    if (!isInPictureInPictureMode && lifecycle.currentState == Lifecycle.State.CREATED) {
      Log.i(TAG, "onPictureInPictureModeChanged: PiP window has been closed")

      requestPlaybackStop()
    }
  }

  /**
   * Reports "foreground" on every resume while media keys are disabled. With media keys enabled,
   * it reports only if the screen is interactive.
   */
  override fun onResume() {
    Log.i(TAG, "onResume")

    super.onResume()

    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?

    if (powerManager == null) {
      Log.e(TAG, "onResume: powerManager is null")
      return
    }

    if (!isMediaKeyEnabled() || powerManager.isInteractive) {
      Log.i(TAG, "Screen turned on")

      notifyAppState("foreground")
    }
  }

  /**
   * Cast route discovery starts before super.onStart. onStop stops it again before super.onStop,
   * so both halves are guarded by the same check.
   */
  override fun onStart() {
    Log.i(TAG, "onStart")

    if (isCastSupported()) {
      CastDiscovery.startDiscovery(mediaRouter!!)
    }

    super.onStart()
  }

  /**
   * onPause may already have reported "background". In that case this call emits nothing because
   * of the duplicate check.
   */
  override fun onStop() {
    Log.i(TAG, "onStop")

    if (isCastSupported()) {
      CastDiscovery.stopDiscovery(mediaRouter!!)
    }

    super.onStop()

    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager?

    if (powerManager == null) {
      Log.e(TAG, "onStop: powerManager is null")
      return
    }

    if (!isMediaKeyEnabled() || !powerManager.isInteractive) {
      Log.i(TAG, "onStop: Screen turned off")

      notifyAppState("background")
    }
  }

  /**
   * UI_HIDDEN also counts as going to the background. Then the system module is told about low
   * memory unless the level is one of the two listed in isCriticalTrimLevel while the system is
   * not low. Example: RUNNING_LOW without lowMemory notifies, but UI_HIDDEN without lowMemory
   * returns early.
   */
  override fun onTrimMemory(level: Int) {
    super.onTrimMemory(level)

    Log.i(TAG, "onTrimMemory: level $level")

    if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
      notifyAppState("background")
    }

    val memoryInfo = getMemoryInfo()
    Log.i(
      TAG,
      "onTrimMemory: MemoryInfo: lowMemory: " + memoryInfo.lowMemory +
        " availMem: " + memoryInfo.availMem +
        " totalMem: " + memoryInfo.totalMem +
        " threshold: " + memoryInfo.threshold
    )

    if (!memoryInfo.lowMemory && isCriticalTrimLevel(level)) {
      return
    }

    getSystemModule()?.onLowMemory()
  }

  /**
   * Called when the user navigates away. Without fullscreen playback, playback is stopped. With
   * fullscreen playback, the app enters PiP if the module allows it and stops playback otherwise.
   * If there is no PiP module, it returns without stopping playback.
   */
  public override fun onUserLeaveHint() {
    Log.i(TAG, "onUserLeaveHint")

    val playerFactory = PlayerFactory.getInstance()

    if (!playerFactory.isInFullscreen()) {
      Log.i(TAG, "onUserLeaveHint: no active playback")

      requestPlaybackStop()
      return
    }

    val module = getPictureInPictureModule()

    if (module == null) {
      Log.e(TAG, "onUserLeaveHint: no PiP module")
      return
    }

    if (!module.canEnterPictureInPictureMode()) {
      Log.i(TAG, "onUserLeaveHint: entering PiP mode is not allowed")

      requestPlaybackStop()

      return
    }

    Log.i(TAG, "onUserLeaveHint: entering PiP mode")

    module.enterPictureInPictureMode()
  }

  /**
   * An anonymous delegate with Fabric enabled when the default entry point enables it. Its
   * overrides route key events and new intents to NativeActionsModule.
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return object : DefaultReactActivityDelegate(
      this,
      getMainComponentName(),
      DefaultNewArchitectureEntryPoint.fabricEnabled
    ) {
      /**
       * Returns null until the React context exists, and callers then skip forwarding to JS.
       */
      fun getNativeActionsModule(): NativeActionsModule? {
        val reactContext = reactNativeHost.reactInstanceManager.currentReactContext ?: return null

        return reactContext.getNativeModule(NativeActionsModule::class.java)
      }

      /**
       * InitialLoadHelper is initialized before the JS app starts loading, and only while media
       * keys are disabled.
       */
      override fun loadApp(appKey: String) {
        Log.d(TAG, "loadApp $appKey")

        if (!isMediaKeyEnabled()) {
          InitialLoadHelper.initialize(this@MainActivity)
        }

        super.loadApp(appKey)
      }

      /**
       * Uses two independent paths. Keys that the mapper recognises are forwarded to JS and marked
       * handled. Then mapKeyToAction decides whether to consume the key, call super or leave it
       * alone. Because super's result overwrites the flag, a forwarded key on a non-TV device
       * reports whatever super returns. Example: a mapped D-pad key on TV is forwarded, maps to
       * None and returns true.
       */
      override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "onKeyDown: keycode: $keyCode event: $event")

        // A repeat count above zero means the key is auto-repeating while held down.
        val isRepeat = event.getRepeatCount() > 0
        var internallyHandled = false

        val module = getNativeActionsModule()

        if (module != null) {
          val supportedKeyCode = keyMapper.getRcuKeyAction(keyCode)

          if (supportedKeyCode != null) {
            Log.i(TAG, "onKeyDown: supportedKeyCode: $supportedKeyCode")

            module.forwardKeyDownEvent(supportedKeyCode, isRepeat)

            backHandlingClock?.record(keyCode)
            internallyHandled = true
          }
        }

        val keyAction = mapKeyToAction(keyCode)
        if (keyAction == KeyAction.MediaKey && PlayerFactory.getInstance().isInFullscreen()) {
          internallyHandled = true
        } else if (keyAction != KeyAction.None) {
          internallyHandled = super.onKeyDown(keyCode, event)
        }

        if (internallyHandled && !event.isTracking()) {
          // To ensure that your app tracks the press of a particular key, your
          // implementation of onKeyDown() should call startTracking().
          event.startTracking()
        }

        Log.i(TAG, "onKeyDown: internallyHandled: $internallyHandled")

        return internallyHandled
      }

      /**
       * Only forwards long presses for keys known to both the module and the mapper. super is
       * never called, so long presses that are not mapped report false.
       */
      override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // ignore event params

        var internallyHandled = false

        val module = getNativeActionsModule()
        val supportedKeyCode = if (module != null) keyMapper.getRcuKeyAction(keyCode) else null

        if (module != null && supportedKeyCode != null) {
          Log.i(TAG, "onKeyUp: supportedKeyCode: $supportedKeyCode")

          module.forwardKeyLongPressEvent(supportedKeyCode)

          internallyHandled = true
        }

        Log.i(TAG, "onKeyUp: internallyHandled: $internallyHandled")

        return internallyHandled
      }

      /**
       * For a mapped key, the back-handling clock may veto the event. That returns true before
       * anything is forwarded and before the default-handling path. Otherwise the key is recorded
       * and forwarded, and then the same mapKeyToAction rules as onKeyDown apply.
       */
      override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        Log.i(TAG, "onKeyUp: keycode: $keyCode event: $event")

        var internallyHandled = false

        val module = getNativeActionsModule()
        val supportedKeyCode = if (module != null) keyMapper.getRcuKeyAction(keyCode) else null

        if (module != null && supportedKeyCode != null) {
          if (backHandlingClock?.shouldIgnore(keyCode) == true) {
            Log.i(TAG, "onKeyUp: ignoring key due to backHandlingClock: $keyCode")
            return true
          }
          backHandlingClock?.record(keyCode)

          Log.i(TAG, "onKeyUp: supportedKeyCode: $supportedKeyCode")

          module.forwardKeyUpEvent(supportedKeyCode)

          internallyHandled = true
        }

        val keyAction = mapKeyToAction(keyCode)
        if (keyAction == KeyAction.MediaKey && PlayerFactory.getInstance().isInFullscreen()) {
          internallyHandled = true
        } else if (keyAction != KeyAction.None) {
          internallyHandled = super.onKeyUp(keyCode, event)
        }

        Log.i(TAG, "onKeyUp: internallyHandled: $internallyHandled")

        return internallyHandled
      }

      /**
       * Must run on the UI thread. Routing goes in this order: deep-link scheme, launcher intent
       * on non-TV devices, global button, assistant VIEW intent and finally the mapper. Every
       * branch except the two super calls returns true, so the intent counts as consumed even if
       * it is unsupported or no module exists.
       */
      override fun onNewIntent(intent: Intent): Boolean {
        UiThreadUtil.assertOnUiThread()

        if (reactNativeHost.reactInstanceManager.currentReactContext == null) {
          Log.w(TAG, "ReactActivityDelegate: onNewIntent: no ReactContext")
        }

        Log.i(TAG, "ReactActivityDelegate: onNewIntent: intent: $intent")

        val isForeground = (application as MainApplication).isMainActivityResumed
        val action = intent.action
        val dataString = intent.dataString
        Log.i(TAG, "ReactActivityDelegate: onNewIntent: isForeground: $isForeground intent: $intent action: $action dataString: $dataString")

        val extras = intent.extras
        if (extras != null) {
          for (key: String in extras.keySet()) {
            Log.i(TAG, "ReactActivityDelegate: onNewIntent: getExtras: $key:" + extras[key])
          }
        }

        if (dataString?.startsWith(deepLinkScheme) == true) {
          Log.i(TAG, "onNewIntent: handling deep link: $dataString")

          return super.onNewIntent(intent)
        }

        // On TV, MAIN intents skip this branch and end up at the mapper fallback at the end.
        if (!isTv && action == Intent.ACTION_MAIN) {
          return super.onNewIntent(intent)
        } else if (Intent.ACTION_GLOBAL_BUTTON == action) {
          val event: KeyEvent? = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)

          if (event == null) {
            Log.w(TAG, "onNewIntent: GLOBAL_BUTTON action without key event")
            return true
          }

          // The result depends on both the key code and whether the activity is resumed.
          val globalKeyAction = keyMapper.getGlobalKeyAction(event.getKeyCode(), isForeground)

          if (globalKeyAction == null) {
            Log.w(TAG, "onNewIntent: globalKeyAction not supported: $event")
            return true
          }

          val module = getNativeActionsModule()

          module?.sendNativeAction(globalKeyAction)

          return true
        }

        val data = intent.getData()
        val deepLinkHost = getResources().getString(R.string.deep_link_host)
        // Requires ACTION_VIEW and a host exactly equal to the deep_link_host resource, and the
        // scheme is not checked. A URL that starts with the deep-link scheme never reaches this
        // branch.
        if (data != null && deepLinkHost == data.getHost() && Intent.ACTION_VIEW == action) {
          val task = intent.getStringExtra("task")

          // Only the "openContent" task is supported. The id and type extras are copied into the
          // params as they are.
          if ("openContent" == task) {
            val type = intent.getStringExtra("type")

            val params = Arguments.createMap()
            params.putString("id", intent.getStringExtra("id"))
            params.putString("type", type)

            val assistantAction = intent.getStringExtra("action")

            // The "action" extra and the type together choose the search action, and null means
            // the combination is unsupported.
            val searchAction = keyMapper.getSearchAction(assistantAction, type)

            if (searchAction == null) {
              Log.w(TAG, "onNewIntent: search intent action not supported: $intent")
              return true
            }

            val module = getNativeActionsModule()

            module?.sendNativeAction(searchAction, params)

            return true
          } else {
            Log.w(TAG, "onNewIntent: unsupported task case: $task")
            return true
          }
        }

        // Uses the same mapper as initializeStartScreen, but sends the result as a native action
        // right away instead of storing it as the start screen.
        val intentAction = keyMapper.getIntentAction(intent, isForeground)

        if (intentAction == null) {
          Log.w(TAG, "onNewIntent: intent action not supported: $intent")
          return true
        }

        val module = getNativeActionsModule()

        module?.sendNativeAction(intentAction)

        return true
      }
    }
  }

  companion object {
    /**
     * Log tag shared by the activity and its delegate, taken from the class's simple name.
     */
    private val TAG: String = MainActivity::class.java.simpleName
  }
}
