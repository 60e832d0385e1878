/*
 * Registers the EPG grid with React Native: one native module, NativeEpgGridModule, and one view
 * manager, NativeEpgGridManager, both built anew on each call.
 */
package com.bratator.react.NativeEpgGrid

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class NativeEpgGridPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(NativeEpgGridModule(reactContext))

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(NativeEpgGridManager())
}
