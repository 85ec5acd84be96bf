package ru.syrenia.rider

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.ReactActivityDelegateWrapper

import ru.syrenia.update.ApkUpdates

class MainActivity : ReactActivity() {
  /**
   * Lazy, so the updater is built on first use in onResume, after the activity is created.
   */
  private val updater by lazy { ApkUpdates(this) }

  override fun onResume() { super.onResume(); updater.resume() }
  /**
   * The updater is paused before super.onPause, and closed before super.onDestroy, so it stops
   * ahead of the activity.
   */
  override fun onPause()  { updater.pause(); super.onPause() }
  override fun onDestroy(){
    updater.close();
    super.onDestroy()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    // The theme must be set before super.onCreate so it applies before any view is inflated.
    setTheme(R.style.AppTheme)
    // Passing null discards saved state, so after process death the UI is rebuilt from JavaScript
    // instead of being restored by Android.
    super.onCreate(null)
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate {
    return ReactActivityDelegateWrapper(
      this,
      true,
      object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        DefaultNewArchitectureEntryPoint.fabricEnabled
      ){})
    }

  /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
  override fun invokeDefaultOnBackPressed() {
      // R is API 30; at or below it, a root activity is sent to the background instead of
      // finished.
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
          if (!moveTaskToBack(false)) {
              // For non-root activities, use the default implementation to finish them.
              super.invokeDefaultOnBackPressed()
          }
          // Return so the default back handling below does not run a second time.
          return
      }

      // Use the default back button implementation on Android S and above.
      super.invokeDefaultOnBackPressed()
  }
}
