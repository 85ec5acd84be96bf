/*
 * Tests the offline map picker end to end. Each test opens it through the OfflineMaps module as
 * JavaScript would, builds the activity from the intent that MainActivity was asked to start,
 * works its buttons, suggestion list and map, and then passes its result back to MainActivity so
 * that the module's promise settles. The started map pairs each picker with its intent for that
 * hand-back. The cases cover select mode, trip mode with road routes and their errors, driver mode
 * with simulated GPS fixes and location permission, and the map archive installed under filesDir.
 */
package ru.syrenia.maps

import android.Manifest
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import ru.syrenia.JsPromise
import ru.syrenia.app
import ru.syrenia.click
import ru.syrenia.idleUntil
import ru.syrenia.mapWithStyle
import ru.syrenia.marker
import ru.syrenia.source
import ru.syrenia.texts
import ru.syrenia.views
import ru.syrenia.rider.MainActivity

@RunWith(RobolectricTestRunner::class)
class MapPickerTest {
  /**
   * Lazy, so MainActivity is created only when a test first uses main.
   */
  private val main: ActivityController<MainActivity> by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
  /**
   * Looked up again on every use, from the host as it is at that moment.
   */
  private val maps get() = app().reactHost.getNativeModule("OfflineMaps") as OfflineMapsModule
  /**
   * The result has to be delivered together with the same intent that started the picker, so each
   * picker's intent is kept here.
   */
  private val started = mutableMapOf<OfflineMapActivity, Intent>()
  private val confirm = "Подтвердить точку в центре карты"

  /** JavaScript opens the picker; Android starts the intent that MainActivity asked for. */
  private fun open(options: String, promise: JsPromise = JsPromise()): OfflineMapActivity {
    // Reading main starts MainActivity before the module looks for an activity to start the picker
    // from.
    main
    maps.open(options, promise)
    // Takes the recorded intent off the queue, so each open consumes exactly one started activity.
    val intent = shadowOf(main.get()).nextStartedActivityForResult.intent
    return Robolectric.buildActivity(OfflineMapActivity::class.java, intent).setup().get().also { started[it] = intent }
  }

  /** Android hands the finished picker's result back to MainActivity. */
  private fun finish(picker: OfflineMapActivity) {
    // The picker finishes only after looper work, and its result code and intent are read once it
    // is finishing.
    idleUntil { picker.isFinishing }
    shadowOf(main.get()).receiveResult(started[picker], shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
  }

  private fun OfflineMapActivity.map() = window.decorView.mapWithStyle()

  private fun point(lat: Double, lon: Double) = """{"latitude":$lat,"longitude":$lon}"""

  /**
   * A JSON fragment without braces, so tests can splice it into larger options. Both points share
   * longitude 40.213636.
   */
  private val trip = """"pickup":${point(47.709582, 40.213636)},"destination":${point(47.712282, 40.213636)}"""

  @Test fun openResolvesThePickedPointAndNullOnBack() {
    val promise = JsPromise()
    val picker = open("""{"select":true}""", promise)
    picker.map()
    // While the first picker is open, another open is rejected with BUSY, and the first promise
    // stays pending.
    assertEquals("BUSY", JsPromise().also { maps.open("{}", it) }.code)
    picker.click(confirm)
    finish(picker)
    // The promise resolves to a map with label, latitude and longitude, and the coordinates here
    // differ from any that were passed in.
    assertEquals(mapOf("label" to "Рядом с: улица Садовая, 12", "latitude" to 47.7094622, "longitude" to 40.2154859), promise.map)
    val back = JsPromise()
    val second = open("""{"select":true}""", back)
    // Going back settles the promise with null and does not reject it.
    second.click("← Вернуться")
    finish(second)
    assertTrue(back.isSettled)
    assertNull(back.value)
  }

  @Test fun openRejectsWithoutAnActivityAndInvalidateResolvesNull() {
    val pending = JsPromise()
    open("{}", pending)
    // With MainActivity destroyed there is no activity left, so a new open is rejected, while the
    // earlier promise is still waiting.
    main.pause().stop().destroy()
    val orphan = JsPromise().also { maps.open("{}", it) }
    assertEquals("NO_ACTIVITY" to "Откройте приложение", orphan.code to orphan.message)
    // Destroying the React host settles the pending promise with null.
    app().reactHost.destroy()
    assertTrue(pending.isSettled)
    assertNull(pending.value)
  }

  @Test fun selectModeSuggestsAddressesAndConfirmsThePickedOne() {
    val promise = JsPromise()
    val picker = open("""{"select":true}""", promise)
    val map = picker.map()
    val query = picker.views().first { it is EditText } as EditText
    val list = picker.views().first { it is ListView } as ListView
    // Sets the text, then moves the looper clock 250 ms so that work posted with a delay up to
    // then runs.
    fun type(text: String) {
      query.setText(text)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
    }
    type("садовая 12")
    idleUntil { list.visibility == View.VISIBLE }
    assertEquals(listOf("улица Садовая, 12", "улица Садоводческая, 12"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
    // A single letter hides the suggestions.
    type("с")
    assertEquals(View.GONE, list.visibility)
    type("садовая 12")
    idleUntil { list.visibility == View.VISIBLE }
    // Picking the second suggestion centres the map on it and hides the list, so confirming
    // returns that address.
    shadowOf(list).performItemClick(1)
    assertEquals(LatLng(47.712282, 40.217636), map.cameraPosition.target)
    assertEquals(View.GONE, list.visibility)
    picker.click(confirm)
    finish(picker)
    assertEquals(mapOf("label" to "улица Садоводческая, 12", "latitude" to 47.712282, "longitude" to 40.217636), promise.map)
  }

  @Test fun confirmOutsideTheCoverageShowsAToastAndStays() {
    // A centre at latitude 47.6 is outside the downloaded maps, so confirming shows a toast and
    // the picker stays open.
    val picker = open("""{"select":true,"center":${point(47.6, 40.2)}}""")
    picker.map()
    picker.click(confirm)
    assertEquals("Выберите точку в области загруженных карт", ShadowToast.getTextOfLatestToast())
    assertFalse(picker.isFinishing)
  }

  @Test fun tripModeDrawsTheRoadRouteOnMapReady() {
    // Wrapping trip in braces gives options with only pickup and destination, which opens the
    // picker in trip mode.
    val picker = open("{$trip}")
    val map = picker.map()
    // The route arrives after background work, so the test waits for its summary line.
    idleUntil { picker.texts().any { it.startsWith("По дорогам") } }
    assertTrue(picker.texts().contains("По дорогам: 0,60 км · до дороги: 17 / 17 м"))
    val line = map.source("taxi-route").getJSONObject("geometry")
    assertEquals("LineString", line.getString("type"))
    // GeoJSON order is longitude, latitude. The line starts at the road point 40.213486,
    // 47.709462, not at the pickup 40.213636, 47.709582.
    assertEquals("[[40.213486,47.709462],[40.215486,47.709462],[40.215486,47.710812],[40.215486,47.712162],[40.213486,47.712162]]", line.getJSONArray("coordinates").toString())
  }

  @Test fun tripModeShowsAMissingPointOrTheRoutingError() {
    // With only a pickup, the route button shows a message that both points are needed.
    val lone = open("""{"pickup":${point(47.709582, 40.213636)}}""")
    lone.map()
    lone.click("Маршрут А → Б")
    assertTrue(lone.texts().contains("Для маршрута выберите обе точки А и Б"))
    // Each picker is closed before the next open, because an open while one is pending is rejected
    // with BUSY.
    lone.click("← Вернуться")
    finish(lone)
    val far = open("""{"pickup":${point(47.709582, 40.213636)},"destination":${point(47.9, 40.2)}}""")
    far.map()
    // A destination at latitude 47.9 lies beyond the road network, and the picker reports it.
    idleUntil { far.texts().contains("Точка находится за пределами зоны дорожной сети") }
  }

  @Test fun driverFixMovesTheMarkerAndRoutesToPickupOrDestination() {
    // Granted up front so that the picker registers for location updates; the test without
    // permission checks the other case.
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // The phase chooses the button and the route's end: accepted ends at the pickup's road point
    // and riding at the destination's.
    for ((phase, button, end) in listOf(Triple("accepted", "К подаче", "[40.213486,47.709462]"), Triple("riding", "К назначению", "[40.213486,47.712162]"))) {
      val picker = open("""{"driverMode":true,"phase":"$phase",$trip}""")
      val map = picker.map()
      val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 47.7109; longitude = 40.2156; time = System.currentTimeMillis() }
      // The fix reaches the picker's registered listener, and idle runs what it posted.
      shadowOf(picker.getSystemService(LocationManager::class.java)).simulateLocation(fix)
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals(LatLng(47.7109, 40.2156), map.marker("Водитель"))
      picker.click(button)
      idleUntil { picker.texts().any { it.startsWith("По дорогам") } }
      val line = map.source("taxi-route").getJSONObject("geometry").getJSONArray("coordinates")
      // The route begins at the road point 40.215486, 47.710812 near the fix at 40.2156, 47.7109.
      assertEquals("[40.215486,47.710812]", line.getJSONArray(0).toString())
      assertEquals(end, line.getJSONArray(line.length() - 1).toString())
      picker.click("← Вернуться")
      finish(picker)
    }
  }

  @Test fun driverWithoutLocationPermissionGetsNoUpdates() {
    val picker = open("""{"driverMode":true,$trip}""")
    picker.map()
    // Without the permission, no location listener is registered at all.
    assertTrue(shadowOf(picker.getSystemService(LocationManager::class.java)).getRequestLocationUpdateListeners().isEmpty())
  }

  @Test fun fragmentInstallsTheMapsAndShowsTheTrip() {
    val picker = open("""{"pickup":${point(47.709582, 40.213636)},"destination":${point(47.7096, 40.2137)},"driver":${point(47.7109, 40.2156)}}""")
    val map = picker.map()
    // The install folder is named from the first 16 characters of the archive's sha256.
    val sha = JSONObject(picker.assets.open("maps/archive.json").reader().readText()).getString("sha256")
    val dir = File(picker.filesDir, "taxi-map-${sha.take(16)}")
    assertTrue(File(dir, "shakhty.pmtiles").isFile && File(dir, "icons/driver.png").isFile)
    val style = JSONObject(map.style!!.json)
    // The style's vector source points at the installed pmtiles file, and glyphs load from the
    // fonts folder beside it.
    assertEquals("pmtiles://" + Uri.fromFile(File(dir, "shakhty.pmtiles")), style.getJSONObject("sources").getJSONObject("shakhty").getString("url"))
    assertEquals(Uri.fromFile(dir).toString() + "/fonts/{fontstack}/{range}.pbf", style.getString("glyphs"))
    assertEquals(LatLng(47.7109, 40.2156), map.marker("Водитель"))
    assertEquals(LatLng(47.709582, 40.213636), map.marker("Пассажир"))
    assertEquals(LatLng(47.7096, 40.2137), map.marker("Б · Назначение"))
    val (pickupPin, destinationPin) = listOf("Пассажир", "Б · Назначение").map { title -> map.markers.first { it.title == title }.icon.bitmap }
    // The two pin icons are told apart by one pixel at 24, 24.
    assertTrue(pickupPin.getPixel(24, 24) != destinationPin.getPixel(24, 24))
    // Both points snap to one road node, so no route moves the camera off the fitted trip.
    idleUntil { picker.texts().contains("Точки слишком близко для автомобильного маршрута") }
    // The expected target is the plain midpoint of pickup and destination, 47.709591 and
    // 40.213668.
    assertEquals(LatLng((47.709582 + 47.7096) / 2, (40.213636 + 40.2137) / 2), map.cameraPosition.target)
  }
}
