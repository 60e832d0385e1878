/*
 * Sets up the app process for React Native and records whether MainActivity is in the foreground.
 * The React Native host builds one ordered package list: PresetReactPackage first, then the
 * autolinked packages, then a fixed set of app packages. reactHost wraps that same host. The class
 * registers itself for activity lifecycle callbacks, and the only state those callbacks share is
 * the MainActivity foreground flag. onCreate registers the callbacks, then runs super.onCreate,
 * then SoLoader.init, in that order.
 */
package com.bratator

import addons.AddonsReactPackage

import bridges.BridgesReactPackage

import android.app.Activity
import android.app.Application
import android.app.Application.ActivityLifecycleCallbacks
import android.os.Bundle
import android.util.Log

import extras.ExtrasReactPackage

import features.FeaturesReactPackage

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.bratator.ads.AdsPackage
import com.bratator.nxpal.downloadmanager.DownloadManagerPackage
import com.bratator.react.NativeEpgGrid.NativeEpgGridPackage
import com.bratator.react.video.PictureInPicturePackage
import com.bratator.react.windowDimensions.WindowDimensionsPackage
import com.bratator.react.youbora.YouboraPackage
import com.bratator.systemModule.SystemModulePackage

import androidx.media3.common.util.Util

import modules.ModulesReactPackage

import plugins.PluginsReactPackage

import preset.PresetReactPackage

class MainApplication : Application(), ReactApplication, ActivityLifecycleCallbacks {
  companion object {
    private val TAG: String = MainApplication::class.java.simpleName
  }

  /**
   * Only the lifecycle callbacks below write this flag. It becomes true when MainActivity resumes
   * and false when it stops or pauses while finishing. Other code reads it through
   * isMainActivityResumed.
   */
  private var mainActivityResumed = false

  val isMainActivityResumed: Boolean
    get() = this.mainActivityResumed

  private val nativeHost: ReactNativeHost =
    object : DefaultReactNativeHost(this) {
      // The new architecture is hard-wired off for this host and reported through
      // isNewArchEnabled.
      private val newArchEnabled =
        false

      // Hermes is hard-wired on and reported through isHermesEnabled.
      private val hermesEnabled =
        true

      // Builds a new list on every call, in this order: PresetReactPackage, then the autolinked
      // packages, then the app packages added one by one below.
      override fun getPackages(): List<ReactPackage> {
        Log.d(TAG, "DefaultReactNativeHost: getPackages")
        val packages: MutableList<ReactPackage> = ArrayList()
        val autolinkedPackages = PackageList(this).packages
        packages.add(PresetReactPackage())
        for (pkg in autolinkedPackages) {
          // Because the test uses `is`, an autolinked MainReactPackage is dropped, and so is any
          // subclass of it.
          if (pkg is MainReactPackage) {
            // it is MainReactPackage
            Log.d(TAG, "Skipping MainReactPackage, we replace it with custom one.")
            continue
          }
          packages.add(pkg)
        }

        // From here the app packages are appended in a fixed order, after every autolinked
        // package.
        packages.add(PictureInPicturePackage())
        packages.add(
          ExtrasReactPackage()
        )
        packages.add(
          AddonsReactPackage()
        )

        packages.add(SystemModulePackage())
        packages.add(PluginsReactPackage())
        packages.add(DownloadManagerPackage())
        packages.add(ModulesReactPackage())
        packages.add(FeaturesReactPackage())
        packages.add(AdsPackage())
        packages.add(YouboraPackage())
        packages.add(
          BridgesReactPackage()
        )
        packages.add(WindowDimensionsPackage())
        packages.add(NativeEpgGridPackage())

        return packages
      }

      // Names the JS entry module that the host reports for loading the bundle.
      override fun getJSMainModuleName(): String? {
        return "packages/native/index.js"
      }

      // Developer support is turned off whatever the build type.
      override fun getUseDeveloperSupport(): Boolean {
        return false
      }

      override val isHermesEnabled: Boolean?
        get() = hermesEnabled

      override val isNewArchEnabled: Boolean
        get() = newArchEnabled
    }

  override val reactNativeHost: ReactNativeHost
    get() = this.nativeHost

  /**
   * Each read calls getDefaultReactHost with the application context and the single nativeHost, so
   * both hosts share one package list.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, this.reactNativeHost)

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    Log.d(TAG, "onActivityCreated: ${activity.componentName}")
  }

  override fun onActivityDestroyed(activity: Activity) {
    Log.d(TAG, "onActivityDestroyed: ${activity.componentName}")
  }

  override fun onActivityPaused(activity: Activity) {
    Log.d(TAG, "onActivityPaused: ${activity.componentName}")
    // A plain pause, such as a dialog shown on top, leaves the flag true until onActivityStopped.
    // Only a pause while the activity is finishing clears it here.
    if (activity is MainActivity) {
      if (activity.isFinishing()) {
        this.mainActivityResumed = false
      }
    }
  }

  override fun onActivityResumed(activity: Activity) {
    Log.d(TAG, "onActivityResumed: ${activity.componentName}")
    // Only MainActivity changes the flag; other activities are only logged.
    if (activity is MainActivity) {
      this.mainActivityResumed = true
    }
  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    Log.d(TAG, "onActivitySaveInstanceState: ${activity.componentName}")
  }

  override fun onActivityStarted(activity: Activity) {
    Log.d(TAG, "onActivityStarted: ${activity.componentName}")
  }

  override fun onActivityStopped(activity: Activity) {
    Log.d(TAG, "onActivityStopped: ${activity.componentName}")
    // A stopped MainActivity is no longer visible, so the flag is cleared whether or not it is
    // finishing.
    if (activity is MainActivity) {
      this.mainActivityResumed = false
    }
  }

  override fun onCreate() {
    Log.i("NitroxAppStartMarker.native.MainApplication", "onCreate started")

    // This object is both the application and the callback. Registering first means every later
    // activity event reaches the handlers above.
    registerActivityLifecycleCallbacks(this)

    super.onCreate()
    // React Native loads its native libraries through SoLoader, so SoLoader needs this setup
    // first. OpenSourceMergedSoMapping tells it how library names map onto merged libraries.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    Log.i(TAG, "onCreate: device info: DEVICE: ${Util.DEVICE}, SDK_INT: ${Util.SDK_INT}, MODEL: ${Util.MODEL}")
  }

  override fun onTerminate() {
    Log.i(TAG, "onTerminate")
    // Undoes the registration made in onCreate.
    unregisterActivityLifecycleCallbacks(this)
    super.onTerminate()
  }
}
