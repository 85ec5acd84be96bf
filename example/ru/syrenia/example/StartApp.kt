/*
 * Runs the whole app once inside Robolectric and prints what each step returns. It first publishes
 * a release into a folder that a local update server serves, then starts MainActivity and calls
 * the OfflineMaps search, nearest-address and routing methods, waiting on a JsPromise for each.
 * Next it opens the map picker the way JavaScript does, saves a screenshot, confirms the centre
 * point and hands the picker's result back to MainActivity so that the open promise settles. Last,
 * it mounts a TaxiMapView fed with the computed route, taps its middle and waits until a download
 * has been queued with DownloadManager.
 */
package ru.syrenia.example

import android.app.DownloadManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import ru.syrenia.JsPromise
import ru.syrenia.app
import ru.syrenia.click
import ru.syrenia.idleUntil
import ru.syrenia.js
import ru.syrenia.mapWithStyle
import ru.syrenia.publishRelease
import ru.syrenia.maps.OfflineMapActivity
import ru.syrenia.maps.OfflineMapsModule
import ru.syrenia.maps.TaxiMapViewManager
import ru.syrenia.rider.MainActivity
import updateserver.UpdateServer

/**
 * Starts the app under Robolectric and does JavaScript's part once: calls the OfflineMaps methods
 * and mounts a TaxiMapView, printing what comes back. Options (system properties): query, from, to
 * ("latitude,longitude"). Screenshots go to target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
  /**
   * Reads a "latitude,longitude" system property, or the default, and splits it into doubles, so
   * "47.7, 40.2" becomes [47.7, 40.2]. Callers destructure the result, so a value without a comma
   * fails there, and a part that is not a number throws NumberFormatException.
   */
  private fun point(name: String, default: String) = System.getProperty(name, default).split(",").map { it.trim().toDouble() }

  /**
   * Draws the view at its current size, so it must already be laid out, because createBitmap
   * rejects a zero width or height. The PNG lands in target/, which exists once start has created
   * target/updates.
   */
  private fun screenshot(view: View, name: String) {
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    // PNG is lossless, so the quality argument of 100 has no effect.
    File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: target/$name.png")
  }

  @Test fun start() {
    // Each input can be overridden with a system property; the defaults are used otherwise.
    val query = System.getProperty("query", "Садовая 12")
    val (fromLat, fromLon) = point("from", "47.709582,40.213636")
    val (toLat, toLon) = point("to", "47.712282,40.217636")
    // The update origin, served from target/updates with the release APK built beside the tests.
    val updates = File("target/updates").apply { mkdirs() }
    // The APK and latest-rider.json are written before the server starts, so the folder is
    // complete from the first request.
    publishRelease(updates)
    // use closes the server when the block ends, whether the run finishes or throws.
    UpdateServer(updates, File("target/server.p12"), "changeit".toCharArray(), 443).use {
      // setup() takes MainActivity through create, start and resume, which brings up the React
      // host that the lookups below read.
      val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      val host = app().reactHost
      println("application: ${app().javaClass.name}; activity: ${main.javaClass.name}")
      // These lines print null when the name is not registered; the casts at the next lookups then
      // fail.
      println("native modules: OfflineMaps -> ${host.getNativeModule("OfflineMaps")?.javaClass?.name}")
      println("view managers: TaxiMapView -> ${host.getViewManager("TaxiMapView")?.javaClass?.name}")
      val maps = host.getNativeModule("OfflineMaps") as OfflineMapsModule
      // Each call gets its own JsPromise, and await fails with IllegalStateException if the module
      // has not settled it within 20 seconds.
      println("searchAddress($query): ${JsPromise().also { maps.searchAddress(query, fromLat, fromLon, it) }.await().value}")
      println("getNearestAddress($fromLat, $fromLon): ${JsPromise().also { maps.getNearestAddress(fromLat, fromLon, it) }.await().value}")
      // The route is kept and not just printed, because its "points" later become the view's
      // routePoints. On rejection the code and message are printed in its place.
      val route = JsPromise().also { maps.calculateRoute(fromLat, fromLon, toLat, toLon, it) }.await()
      println("calculateRoute: ${route.value ?: "${route.code}: ${route.message}"}")

      val picked = JsPromise()
      // "select":true asks for the picker in select mode, and the query is passed along with it.
      maps.open("""{"select":true,"query":"$query"}""", picked)
      // The module starts the picker from MainActivity for a result. Robolectric only records that
      // intent, so the picker is built from it here.
      val intent = shadowOf(main).nextStartedActivityForResult.intent
      val picker = Robolectric.buildActivity(OfflineMapActivity::class.java, intent).setup().get()
      // Waits until the picker's map has a loaded style, so the screenshot shows the map and not
      // an empty view.
      picker.window.decorView.mapWithStyle()
      screenshot(picker.window.decorView, "picker")
      // The button is found by its exact text. Pressing it finishes the picker with a result.
      picker.click("Подтвердить точку в центре карты")
      idleUntil { picker.isFinishing }
      // Robolectric does not pass results between activities by itself, so the picker's result
      // code and intent are handed to MainActivity here, and that settles picked.
      shadowOf(main).receiveResult(intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
      println("open: ${picked.await().value}")

      val context = host.currentReactContext!!
      // Every event the view sends to JavaScript is printed instead. The emitter has to be in
      // place before the view is created and starts emitting.
      context.setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { tag, name, event -> println("event $name from view $tag: $event") })
      val manager = host.getViewManager("TaxiMapView") as TaxiMapViewManager
      // 1 is the view's React tag, and it appears as the tag in the printed events.
      val view = manager.createView(1, ThemedReactContext(context, main))
      manager.updateProperties(view, js(
        "pickup" to js("latitude" to fromLat, "longitude" to fromLon),
        "destination" to js("latitude" to toLat, "longitude" to toLon),
        "routePoints" to ((route.value as? Map<*, *>)?.get("points") ?: JavaOnlyArray()),
      ))
      // Attaching the view to the window starts its map, and mapWithStyle then waits for the
      // style.
      main.setContentView(view)
      view.mapWithStyle()
      // Waits for a layout pass, because the tap coordinates below are taken from the view's width
      // and height.
      idleUntil { view.isLaidOut }
      // A tap in the middle of the map, as a finger would make it.
      val time = SystemClock.uptimeMillis()
      // DOWN then UP at the same point and time, with no MOVE in between, is delivered as a tap
      // and not a drag.
      for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, view.width / 2f, view.height / 2f, 0))
      }

      val downloads = app().getSystemService(DownloadManager::class.java)!!
      // Waits until the shadow DownloadManager has recorded at least one request.
      idleUntil { shadowOf(downloads).requestCount > 0 }
      downloads.query(DownloadManager.Query()).use {
        it.moveToFirst()
        // Prints the URI of the first queued download.
        println("update check queued: ${it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))}")
      }
    }
  }
}
