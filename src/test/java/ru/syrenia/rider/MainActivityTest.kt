/*
 * Runs MainActivity under Robolectric and checks that it starts with the app theme and a stable
 * release level, that the React host's context points at it, and that the host holds the
 * offline-maps module and the taxi map view manager; a second test checks back presses on both
 * sides of API 30.
 */
package ru.syrenia.rider

import android.os.Build
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import ru.syrenia.maps.OfflineMapsModule
import ru.syrenia.maps.TaxiMapViewManager

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

  /**
   * Tests lower SDK_INT by reflection, so it is set back to 35 after each one to keep later tests
   * unaffected.
   */
  @After fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  @Test fun startsWithThemeAndTheReactHostsPackages() {
    val app = RuntimeEnvironment.getApplication() as MainApplication
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // The context exists only once an activity has resumed the host; reading activity just above
    // created and resumed it.
    val context = app.reactHost.currentReactContext!!
    assertSame(activity, context.currentActivity)
    assertTrue(app.reactHost.getNativeModule("OfflineMaps") is OfflineMapsModule)
    assertTrue(app.reactHost.getViewManager("TaxiMapView") is TaxiMapViewManager)
  }

  @Test fun backFinishesAboveApi30AndMovesARootActivityBackAtOrBelowIt() {
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    // The lower level is set before the second activity is built, and that root activity must stay
    // alive after back.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    val root = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    root.onBackPressed()
    assertFalse(root.isFinishing)
  }
}
