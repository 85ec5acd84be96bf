/*
 * Mounts a TaxiMapView through its React view manager in a started app and checks what its props
 * produce. That covers markers, the GeoJSON sources for the route, cars and own position, and the
 * camera's target, padding, zoom, tilt and bearing. Events the view sends to JavaScript are caught
 * by a replaced RCTEventEmitter and gathered in events, and mount waits for topMapReady before any
 * test reads the map. Touches are raw MotionEvents along the view's horizontal middle and check
 * how drags and taps are reported.
 */
package ru.syrenia.maps

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.syrenia.app
import ru.syrenia.idleUntil
import ru.syrenia.js
import ru.syrenia.marker
import ru.syrenia.source
import ru.syrenia.startApp

@RunWith(RobolectricTestRunner::class)
class TaxiMapViewTest {
  /**
   * Lazy, so the app starts when a test first needs the activity.
   */
  private val activity by lazy { startApp() }
  private val manager by lazy { app().reactHost.getViewManager("TaxiMapView") as TaxiMapViewManager }
  /**
   * Events in the order they were sent; tests clear the list before a touch, so only that touch's
   * events remain.
   */
  private val events = mutableListOf<Pair<String, JavaOnlyMap>>()
  private lateinit var view: TaxiMapView
  /**
   * Assigned in the getMapAsync callback that mount registers.
   */
  private lateinit var map: MapLibreMap

  private val pickup = js("latitude" to 47.7095, "longitude" to 40.2135)
  private val destination = js("latitude" to 47.7122, "longitude" to 40.2175)
  private val driver = js("latitude" to 47.7108, "longitude" to 40.2155, "bearing" to 90.0)

  /** Mounts the view as JavaScript does: the manager creates it, props arrive, then it joins the window. */
  private fun mount(vararg props: Pair<String, Any?>, onReady: () -> Unit = {}) {
    // activity.let forces the app to start before the current React context is read; !! fails if
    // the host has none.
    val context = activity.let { app().reactHost.currentReactContext!! }
    context.setJSModule(RCTEventEmitter::class.java, RCTEventEmitter { tag, name, event ->
      assertEquals(9, tag)
      // onReady runs inside the emitter before the event is recorded, so it sees the map at the
      // moment the view reports ready.
      if (name == "topMapReady") onReady()
      events += name to event as JavaOnlyMap
    })
    // Tag 9 is the tag the emitter asserts for every event.
    view = manager.createView(9, ThemedReactContext(context, activity))
    // Asked before the view asks, so the map is known when the view reports it ready.
    (view.getChildAt(0) as MapView).getMapAsync { map = it }
    set(*props)
    // Joining the window starts the map, and readiness is awaited just below.
    activity.setContentView(view)
    idleUntil { events.any { it.first == "topMapReady" } }
  }

  private fun set(vararg props: Pair<String, Any?>) {
    manager.updateProperties(view, js(*props))
    // Runs what the prop update posted, so the map reflects the new props before the test reads
    // it.
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Builds an array of latitude/longitude maps, used for both routePoints and nearbyVehicles.
   */
  private fun route(vararg points: Pair<Double, Double>) = JavaOnlyArray().apply { points.forEach { add(js("latitude" to it.first, "longitude" to it.second)) } }

  /**
   * Counts the features of a collection. A source holding a single Feature has no "features" array
   * and counts as 1.
   */
  private fun features(source: String) = map.source(source).optJSONArray("features")?.length() ?: 1

  private fun coordinates(source: String) = map.source(source).getJSONObject("geometry").getJSONArray("coordinates")

  /**
   * Padding is compared exactly, in MapLibre's left, top, right, bottom order.
   */
  private fun assertCamera(target: LatLng, vararg padding: Double) {
    assertEquals(target.latitude, map.cameraPosition.target!!.latitude, 1e-9)
    assertEquals(target.longitude, map.cameraPosition.target!!.longitude, 1e-9)
    if (padding.isNotEmpty()) assertArrayEquals(padding, map.cameraPosition.padding, 0.0)
  }

  private fun touch(vararg steps: Pair<Int, Float>) {
    val time = SystemClock.uptimeMillis()
    // Every event shares one time and lies on the vertical middle; only x varies between steps.
    steps.forEach { (action, x) -> view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0)) }
  }

  @Test fun drawsTheTripFitsTheCameraAndReportsTouches() {
    mount("pickup" to pickup, "destination" to destination, "driver" to driver, "routePoints" to route(47.7095 to 40.2135, 47.7122 to 40.2175))
    assertEquals(LatLng(47.7095, 40.2135), map.marker("А · Посадка"))
    assertEquals(LatLng(47.7122, 40.2175), map.marker("Б · Назначение"))
    assertEquals("[[40.2135,47.7095],[40.2175,47.7122]]", coordinates("taxi-route").toString())
    assertEquals("[40.2155,47.7108]", coordinates("assigned-car").toString())
    // The camera centres on the midpoint of pickup and destination, 47.71085 and 40.2155, with 480
    // px of bottom padding.
    assertCamera(LatLng((47.7095 + 47.7122) / 2, (40.2135 + 40.2175) / 2), 100.0, 120.0, 100.0, 480.0)
    events.clear()
    // A 40 px drag to the left moves the map and then reports a gesture-made centre change, with
    // the camera now east of the midpoint.
    touch(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_UP to 60f)
    assertEquals(listOf("topMapMoving", "topCenterChange"), events.map { it.first })
    assertEquals(true, events[1].second["gesture"])
    assertTrue(map.cameraPosition.target!!.longitude > (40.2135 + 40.2175) / 2)
    events.clear()
    // A tap without movement reports only a click, at the camera target's longitude.
    touch(MotionEvent.ACTION_DOWN to view.width / 2f, MotionEvent.ACTION_UP to view.width / 2f)
    assertEquals(listOf("topMapClick"), events.map { it.first })
    assertEquals(map.cameraPosition.target!!.longitude, events[0].second["longitude"] as Double, 1e-9)
  }

  @Test fun mapReadyComesAfterTheLayersAndReplaysEarlierValues() {
    var layersAtReady = listOf<Any?>()
    mount(
      "userLocation" to js("latitude" to 47.71, "longitude" to 40.215, "accuracy" to 50.0),
      "nearbyVehicles" to route(47.711 to 40.214, 47.708 to 40.216),
      "center" to js("latitude" to 47.70, "longitude" to 40.20, "zoom" to 14.0),
    ) { layersAtReady = listOf("taxi-route-core", "own-position", "nearby-cars", "assigned-car").map { map.style!!.getLayerAs(it) } }
    assertTrue(layersAtReady.all { it != null })
    // Props set before the map was ready are applied once it is: two cars, the own position, and
    // the camera at zoom 14.
    assertEquals(2, features("nearby-cars"))
    assertEquals("[40.215,47.71]", coordinates("own-position").toString())
    assertCamera(LatLng(47.70, 40.20))
    assertEquals(14.0, map.cameraPosition.zoom, 0.0)
    // A centre change caused by a prop, not a touch, is reported with gesture false.
    assertEquals(false, events.last { it.first == "topCenterChange" }.second["gesture"])
  }

  @Test fun badgesComeAndGoWithTheirProps() {
    mount("pickup" to pickup, "destination" to destination, "waypoint" to js("latitude" to 47.71, "longitude" to 40.216))
    // Markers are added in the order pickup, waypoint, destination.
    assertEquals(listOf("А · Посадка", "В · Остановка", "Б · Назначение"), map.markers.map { it.title })
    set("waypoint" to null, "pickup" to null)
    // Setting a prop to null removes its marker.
    assertEquals(listOf("Б · Назначение"), map.markers.map { it.title })
  }

  @Test fun mapStartsAgainWhenTheViewComesBackToTheWindow() {
    mount("pickup" to pickup)
    // Swapping the content detaches the view, and setting it back attaches it again. The
    // destination set afterwards still shows, so the map works after reattaching.
    activity.setContentView(View(activity))
    activity.setContentView(view)
    set("destination" to destination)
    assertEquals(LatLng(47.7122, 40.2175), map.marker("Б · Назначение"))
    // Releases the view through the manager at the end of the test.
    manager.onDropViewInstance(view)
  }

  @Test fun routeLineIsClearedForShortRoutesAndNotRedrawnWhenUnchanged() {
    mount("routePoints" to route(47.7095 to 40.2135, 47.7122 to 40.2175))
    // The route source is emptied behind the view's back. Sending identical points again leaves it
    // empty, so unchanged points are not redrawn.
    map.style!!.getSourceAs<GeoJsonSource>("taxi-route")!!.setGeoJson("""{"type":"Feature","geometry":null}""")
    set("routePoints" to route(47.7095 to 40.2135, 47.7122 to 40.2175))
    assertTrue(map.source("taxi-route").isNull("geometry"))
    set("routePoints" to route(47.7095 to 40.2135))
    // A route with one point clears the line entirely.
    assertEquals(0, features("taxi-route"))
    set("routePoints" to route(47.7095 to 40.2135, 47.7122 to 40.2175))
    set("routePoints" to JavaOnlyArray())
    // An empty array clears it as well.
    assertEquals(0, features("taxi-route"))
  }

  @Test fun carsFollowTheirProps() {
    mount("driver" to driver)
    set("driver" to js("latitude" to 47.7118, "longitude" to 40.2155, "bearing" to 350.0))
    // The position is checked only after the clock moves 800 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
    assertEquals("[40.2155,47.7118]", coordinates("assigned-car").toString())
    // The bearing prop is copied into the source's properties.
    assertEquals(350.0, map.source("assigned-car").getJSONObject("properties").getDouble("bearing"), 1e-3)
    set("driver" to null)
    // A null driver leaves the car source with no features.
    assertEquals(0, features("assigned-car"))
    set("nearbyVehicles" to route(47.711 to 40.214))
    assertEquals(1, features("nearby-cars"))
    set("nearbyVehicles" to null)
    assertEquals(0, features("nearby-cars"))
  }

  @Test fun ownPositionHasAClosedAccuracyRingAndFadesWhenStale() {
    mount("userLocation" to js("latitude" to 47.71, "longitude" to 40.215, "accuracy" to 50.0, "stale" to true))
    val ring = coordinates("own-accuracy").getJSONArray(0)
    // The accuracy ring is closed: 65 positions with the last equal to the first. Position 16 of
    // 64 is a quarter turn round, due north, at latitude 47.71 + 50 / 111320, about 47.710449.
    assertEquals(65, ring.length())
    assertEquals(ring.getJSONArray(0).toString(), ring.getJSONArray(64).toString())
    assertEquals(47.71 + 50.0 / 111_320, ring.getJSONArray(16).getDouble(1), 1e-9)
    // A stale position dims the icon to 0.45 opacity.
    assertEquals(0.45f, map.style!!.getLayerAs<SymbolLayer>("own-position")!!.getProperty("icon-opacity"))
    set("userLocation" to js("latitude" to 47.71, "longitude" to 40.215))
    assertEquals(0, features("own-accuracy"))
    // Without accuracy the ring is removed, and without stale the icon is fully opaque.
    assertEquals(1f, map.style!!.getLayerAs<SymbolLayer>("own-position")!!.getProperty("icon-opacity"))
  }

  @Test fun modeAndPhaseMoveTheCamera() {
    mount("pickup" to pickup, "destination" to destination, "driver" to driver, "routePoints" to route(47.7095 to 40.2135, 47.7000 to 40.2100))
    set("routePhase" to "accepted")
    // accepted fits the driver and the pickup: the target is their midpoint, with the same padding
    // as the trip fit.
    assertCamera(LatLng((47.7108 + 47.7095) / 2, (40.2155 + 40.2135) / 2), 100.0, 120.0, 100.0, 480.0)
    set("routePhase" to "riding")
    // riding fits the driver and the route's last point at 47.7000, 40.2100, not the destination
    // prop.
    assertCamera(LatLng((47.7108 + 47.7000) / 2, (40.2155 + 40.2100) / 2))
    set("routePhase" to null, "mode" to "booking-fit")
    // booking-fit padding is 10% of the width and 14% of the height, truncated and at least 16 px.
    // A 100 px wide view gives 10, which is raised to 16.
    val horizontal = (view.width * 0.10).toInt().coerceAtLeast(16).toDouble()
    val vertical = (view.height * 0.14).toInt().coerceAtLeast(16).toDouble()
    assertCamera(LatLng((47.7095 + 47.7122) / 2, (40.2135 + 40.2175) / 2), horizontal, vertical, horizontal, vertical)
    set("mode" to "navigation")
    // Navigation centres on the driver at zoom 17.5, tilt 48, with bearing 90 taken from the
    // driver prop.
    assertCamera(LatLng(47.7108, 40.2155))
    assertEquals(listOf(17.5, 48.0, 90.0), listOf(map.cameraPosition.zoom, map.cameraPosition.tilt, map.cameraPosition.bearing))
    set("tilt" to 30.0)
    // An explicit tilt prop replaces the mode's tilt.
    assertEquals(30.0, map.cameraPosition.tilt, 0.0)
    set("tilt" to null)
    // Clearing the tilt prop leaves a tilt of 0 and does not bring back the navigation tilt.
    assertEquals(0.0, map.cameraPosition.tilt, 0.0)
  }
}
