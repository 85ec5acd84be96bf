/*
 * Registers OfflineMapsModule as a native module and TaxiMapViewManager as a view manager with
 * React Native, each built from the supplied application context.
 */
package ru.syrenia.maps

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class OfflineMapsPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(OfflineMapsModule(reactContext))

  override fun createViewManagers(
    reactContext: ReactApplicationContext,
  ): List<ViewManager<*, *>> = listOf(TaxiMapViewManager(reactContext))
}
