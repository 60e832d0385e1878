/*
 * Keeps one process-wide list of cast devices, built from MediaRouter route events. startDiscovery
 * registers routeCallback for routes that support remote playback, and stopDiscovery removes it.
 * When a route is added or changed, addDevice records it unless its id is already listed or it
 * carries no CastDevice. When a route is removed, removeDevice drops the matching entry. Listeners
 * hear about a change only when one of these calls actually altered the list.
 */
package com.bratator.chromecast

import android.os.Bundle
import android.util.Log

import androidx.mediarouter.media.MediaRouteSelector
import androidx.mediarouter.media.MediaRouter

import com.google.android.gms.cast.CastDevice

/**
 * Singleton class for discovery of Chromecast devices on network.
 */
object CastDiscovery {
  private val TAG = CastDiscovery::class.java.simpleName

  /**
   * Each entry is a Bundle holding "id" (the route id) and "name" (the cast device's friendly
   * name). Listeners receive this same list instance.
   */
  val devices = mutableListOf<Bundle>()

  private val listeners = mutableListOf<DeviceListener>()

  interface DeviceListener {
    fun onDevicesChanged(devices: List<Bundle>)
  }

  /**
   * Duplicate registrations are ignored, as judged by equals.
   */
  fun addListener(callback: DeviceListener) {
    if (!listeners.contains(callback)) {
      listeners.add(callback)
    }
  }

  fun removeListener(callback: DeviceListener) {
    listeners.remove(callback)
  }

  /**
   * The REMOTE_PLAYBACK category limits results to routes that accept remote playback.
   * CALLBACK_FLAG_REQUEST_DISCOVERY asks the router to scan actively while this callback is
   * registered.
   */
  fun startDiscovery(mediaRouter: MediaRouter) {
    Log.d(TAG, "startDiscovery")
    mediaRouter.addCallback(
      MediaRouteSelector.Builder()
        .addControlCategory("android.media.intent.category.REMOTE_PLAYBACK")
        .build(),
      routeCallback,
      MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY
    )
  }

  fun stopDiscovery(mediaRouter: MediaRouter) {
    Log.d(TAG, "stopDiscovery")
    mediaRouter.removeCallback(routeCallback)
  }

  // *************************************************************************************************************
  // Private functions
  // *************************************************************************************************************

  /**
   * Add route discovered by MediaRouter into the devices.
   */
  private fun addDevice(route: MediaRouter.RouteInfo): Boolean {
    val id = route.id

    // A linear scan by id. A route already listed returns false, so listeners are not notified
    // again.
    for (item in devices) {
      if (item.getString("id", "") == id) {
        return false
      }
    }

    val castDevice = CastDevice.getFromBundle(route.extras)
    Log.d(TAG, "addDevice: $castDevice")
    // A route whose extras hold no CastDevice is skipped. A later onRouteChanged for the same
    // route can still add it.
    if (castDevice == null) {
      return false
    }

    val device = Bundle()
    device.putString("id", id)
    device.putString("name", castDevice.friendlyName)

    devices.add(device)
    return true
  }

  /**
   * Notify listeners on changes in cast devices
   */
  private fun notifyListeners() {
    for (callback in listeners) {
      callback.onDevicesChanged(devices)
    }
  }

  /**
   * Remove device removed from MediaRouter.
   */
  private fun removeDevice(route: MediaRouter.RouteInfo): Boolean {
    val id = route.id

    // Uses the iterator so the entry can be removed during the scan. Only the first entry with a
    // matching id is removed.
    val iterator = devices.iterator()
    while (iterator.hasNext()) {
      val item = iterator.next()
      if (item.getString("id", "") == id) {
        val castDevice = CastDevice.getFromBundle(route.extras)
        Log.d(TAG, "removeDevice: $castDevice")
        iterator.remove()
        return true
      }
    }

    return false
  }

  private val routeCallback = object : MediaRouter.Callback() {
    override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
      Log.d(TAG, "onRouteAdded: $route")
      super.onRouteAdded(router, route)

      if (addDevice(route)) {
        notifyListeners()
      }
    }

    // Only adds routes that are not yet listed. An existing entry keeps its old name even if the
    // route's device name changes.
    override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
      Log.d(TAG, "onRouteChanged: $route")
      super.onRouteChanged(router, route)

      if (addDevice(route)) {
        notifyListeners()
      }
    }

    override fun onRouteRemoved(router: MediaRouter, route: MediaRouter.RouteInfo) {
      Log.d(TAG, "onRouteRemoved: $route")
      super.onRouteRemoved(router, route)

      if (removeDevice(route)) {
        notifyListeners()
      }
    }
  }
}
