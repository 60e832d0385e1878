/*
 * A native module whose only job here is to publish the name "NativeEpgGrid", which
 * NativeEpgGridManager also uses as its view name.
 */
package com.bratator.react.NativeEpgGrid

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

@Suppress("MemberVisibilityCanBePrivate")
class NativeEpgGridModule(reactContext: ReactApplicationContext?) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String {
    return NAME
  }

  companion object {
    private var NAME = "NativeEpgGrid"

    /**
     * Lets the view manager read the name without creating a module instance.
     */
    fun getModuleName(): String {
      return NAME
    }
  }
}
