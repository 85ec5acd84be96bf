/*
 * Serves as the process-wide application object for the React Native app. It builds the React host
 * lazily from the autolinked package list plus OfflineMapsPackage. On create, it fixes the
 * new-architecture release level, loads React Native and notifies Expo's lifecycle dispatcher, and
 * it also forwards configuration changes to Expo.
 */
package ru.syrenia.rider

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import ru.syrenia.maps.OfflineMapsPackage

class MainApplication : Application(), ReactApplication {

  /**
   * The host is built on first access rather than at construction, so applicationContext is
   * already available when the factory runs.
   */
  override val reactHost: ReactHost by lazy {
    val pkgs = PackageList(this).packages
    pkgs.add(OfflineMapsPackage())
    ExpoReactHostFactory.getDefaultReactHost(applicationContext, pkgs)
  }

  override fun onCreate() {
    super.onCreate()
    // "stable".uppercase() yields "STABLE", which valueOf resolves. The catch also falls back to
    // STABLE, so both paths set the same level.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try { ReleaseLevel.valueOf("stable".uppercase()) }
        catch (e: IllegalArgumentException) { ReleaseLevel.STABLE }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
