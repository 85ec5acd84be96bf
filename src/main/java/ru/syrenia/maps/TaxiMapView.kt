/*
 * Shows an offline vector map inside a React Native view and mirrors trip state onto it: pickup,
 * stop and destination badges, a route line, the user's position with an accuracy circle, nearby
 * cars and an animated assigned car. Setup runs in a fixed order: a background thread copies
 * bundled map assets to local storage and rewrites the style, then the main thread loads the
 * style, adds layers and replays any values that arrived before the map was ready. Each public
 * setter stores its input in a pending field and draws only once the map is ready. The same fields
 * drive camera fitting for the current mode and route phase, and camera and click activity is sent
 * back as React events.
 */
package ru.syrenia.maps

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.RCTEventEmitter
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.annotations.Icon
import org.maplibre.android.annotations.IconFactory
import org.maplibre.android.annotations.Marker
import org.maplibre.android.annotations.MarkerOptions
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.FillLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource

class TaxiMapView(
  context: Context,
) : FrameLayout(context) {

  private val mapView: MapView
  private val ui = Handler(Looper.getMainLooper())
  /**
   * Single background thread that runs only the asset install in initMap; it is shut down when the
   * view is dropped.
   */
  private val io: ExecutorService = Executors.newSingleThreadExecutor()

  /**
   * Stays null until getMapAsync returns; every drawing path reads it through a null check, so
   * calls made earlier are dropped rather than failing.
   */
  private var map: MapLibreMap? = null
  /**
   * Set inside the style-loaded callback, before the layers are added, so setters called on the
   * main thread after that point draw at once.
   */
  private var isMapReady = false

  private var pickupMarker: Marker? = null
  private var destMarker: Marker? = null
  private var waypointMarker: Marker? = null
  private var driverAnimation: ValueAnimator? = null
  /**
   * Interpolated car position and heading as last drawn; the next driver animation starts from
   * here, so consecutive updates chain without jumping.
   */
  private var displayedDriver: LatLng? = null
  private var displayedBearing = 0f
  /**
   * Already-built GeoJSON Point features, kept so they can be pushed into the nearby-cars source
   * once that source exists.
   */
  private var nearbyFeatures = JSONArray()

  /**
   * Latest value from each setter, held whether or not the map is ready; used for replay after
   * style load and as input to camera fitting.
   */
  private var pendingPickup: LatLng? = null
  private var pendingDest: LatLng? = null
  private var pendingWaypoint: LatLng? = null
  private var pendingDriver: LatLng? = null
  private var pendingDriverBearing = 0f
  private var pendingCenter: LatLng? = null
  private var pendingCenterZoom = 15.5
  private var pendingRoute: List<LatLng> = emptyList()
  private var pendingOwn: LatLng? = null
  /**
   * Radius in metres, clamped to 0..5000 in setUserLocation; 0 means no accuracy circle is drawn.
   */
  private var ownAccuracy = 0.0
  private var ownStale = false
  /**
   * True only when the last camera move was started by a user gesture; reported as "gesture" in
   * the next topCenterChange event.
   */
  private var cameraGesture = false

  private var currentTilt = 0f
  /**
   * "fit", "booking-fit" or "navigation" selects the camera strategy in updateCameraIfNeeded; any
   * other value leaves the camera alone.
   */
  private var currentMode = "fit"
  /**
   * Route phase; "accepted" and "riding" change which points the "fit" mode frames.
   */
  private var routePhase = "preview"

  init {
    // MapLibre must be initialised with the application context before any MapView is constructed.
    MapLibre.getInstance(context.applicationContext)
    mapView = MapView(context)
    addView(mapView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // The MapView lifecycle is driven by hand: onCreate here, start/resume on attach, pause/stop on
    // detach, and destroy when the view is dropped.
    mapView.onCreate(null)
    initMap()
  }

  private fun initMap() {
    // Asset copying and JSON parsing run off the main thread; only the finished style string is
    // handed to the UI thread.
    io.execute {
      try {
        val filesDir = context.filesDir
        val archive = JSONObject(
          context.assets.open("maps/archive.json").bufferedReader().use { it.readText() }
        )
        // The first 16 characters of the archive digest name the install directory, so a bundle
        // with a different digest is installed into a fresh directory.
        val digest = archive.getString("sha256").take(16)
        val localRoot = File(filesDir, "taxi-map-$digest")
        localRoot.mkdirs()
        val marker = File(localRoot, ".complete")
        // The marker file is written only after every asset has been copied, so an interrupted
        // copy leaves no marker and the whole copy runs again on the next launch.
        if (!marker.exists()) {
          copyDir("maps", localRoot)
          marker.writeText("ready")
        }

        val styleText = context.assets.open("maps/dark.json").bufferedReader().use { it.readText() }
        val styleJson = JSONObject(styleText)
        val pmtiles = File(localRoot, "shakhty.pmtiles")
        // Points the tile source at the installed local file, so tiles load from disk rather than
        // from a network URL.
        styleJson.getJSONObject("sources").getJSONObject("shakhty")
          .put("url", "pmtiles://${Uri.fromFile(pmtiles)}")
        // Glyph URLs are resolved against the local fonts folder; the placeholders are kept for
        // MapLibre to fill in per request.
        styleJson.put("glyphs", Uri.fromFile(localRoot).toString() + "/fonts/{fontstack}/{range}.pbf")
        val style = styleJson.toString()

        // Map and style calls must run on the main thread, so everything after this point is
        // posted from the worker.
        ui.post {
          mapView.getMapAsync { mapLibre ->
            map = mapLibre
            mapLibre.setStyle(Style.Builder().fromJson(style)) { mapStyle ->
              isMapReady = true
              mapLibre.uiSettings.setAttributionEnabled(true)
              mapLibre.uiSettings.setLogoEnabled(false)
              mapLibre.uiSettings.setRotateGesturesEnabled(true)
              mapLibre.uiSettings.setTiltGesturesEnabled(true)
              mapLibre.cameraPosition = CameraPosition.Builder()
                .target(LatLng(47.7094622, 40.2154859))
                .zoom(12.5)
                .build()
              // Layers are added in this order, so route lines sit below the user's position and
              // the cars are drawn on top.
              setupRouteLayers(mapStyle)
              setupOwnLayers(mapStyle)
              setupVehicleLayers(mapStyle)
              updateOwnLocation()

              // Replays values set before the style loaded; each internal setter calls
              // updateCameraIfNeeded, so the camera ends up fitted to the last replayed point.
              pendingPickup?.let { setPickupInternal(it) }
              pendingWaypoint?.let { setWaypointInternal(it) }
              pendingDest?.let { setDestInternal(it) }
              pendingDriver?.let { setDriverInternal(it, pendingDriverBearing) }
              if (pendingRoute.isNotEmpty()) drawRouteInternal(pendingRoute)

              mapLibre.addOnCameraMoveStartedListener { reason ->
                cameraGesture = reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE
                emitEvent("topMapMoving", Arguments.createMap())
              }
              // Fires after each camera move settles and reports the final centre, zoom, bearing
              // and tilt to JS; the listener returns early if the camera has no target.
              mapLibre.addOnCameraIdleListener {
                val center = mapLibre.cameraPosition.target ?: return@addOnCameraIdleListener
                val e = Arguments.createMap()
                e.putBoolean("gesture", cameraGesture)
                e.putDouble("latitude", center.latitude)
                e.putDouble("longitude", center.longitude)
                e.putDouble("zoom", mapLibre.cameraPosition.zoom)
                e.putDouble("bearing", mapLibre.cameraPosition.bearing)
                e.putDouble("tilt", mapLibre.cameraPosition.tilt)
                emitEvent("topCenterChange", e)
              }
              // Returning true marks the click as consumed by this listener.
              mapLibre.addOnMapClickListener { point ->
                val e = Arguments.createMap()
                e.putDouble("latitude", point.latitude)
                e.putDouble("longitude", point.longitude)
                emitEvent("topMapClick", e)
                true
              }
              // Applies a centre that was requested before the map existed; setCenter also stores
              // its value here, so it is reapplied if the map loads after it.
              pendingCenter?.let {
                mapLibre.animateCamera(CameraUpdateFactory.newLatLngZoom(it, pendingCenterZoom), 600)
              }
              // Sent last, after all layers, replayed values and listeners are in place.
              emitEvent("topMapReady", Arguments.createMap())
            }
          }
        }
      } catch (e: Exception) {
        // Any failure while reading or copying assets is only logged, so the map never becomes
        // ready and the setters keep only their pending values.
        e.printStackTrace()
      }
    }
  }

  private fun setupRouteLayers(style: Style) {
    // Makes the call idempotent: if the route source already exists, the layers and image are not
    // added a second time.
    if (style.getSourceAs<GeoJsonSource>("taxi-route") != null) return
    style.addSource(GeoJsonSource("taxi-route", """{"type":"FeatureCollection","features":[]}"""))
    style.addLayer(LineLayer("taxi-route-glow", "taxi-route").withProperties(
      PropertyFactory.lineColor(Color.parseColor("#8c6b30")),
      PropertyFactory.lineWidth(14f),
      PropertyFactory.lineOpacity(0.28f),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
    ))
    style.addLayer(LineLayer("taxi-route-core", "taxi-route").withProperties(
      PropertyFactory.lineColor(Color.parseColor("#ffc638")),
      PropertyFactory.lineWidth(10f),
      PropertyFactory.lineOpacity(0.98f),
      PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
      PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
    ))
    // The chevron image is registered under the same name that the arrow layer's iconImage refers
    // to.
    val chevron = context.assets.open("maps/icons/route-chevron.png").use {
      BitmapFactory.decodeStream(it)
    }
    style.addImage("route-chevron", chevron)
    // Draws chevrons along the route line every 60 px, rotated with the map and allowed to overlap
    // other symbols, so they are never hidden by collision rules.
    style.addLayer(SymbolLayer("taxi-route-arrows", "taxi-route").withProperties(
      PropertyFactory.symbolPlacement(Property.SYMBOL_PLACEMENT_LINE),
      PropertyFactory.symbolSpacing(60f),
      PropertyFactory.iconImage("route-chevron"),
      PropertyFactory.iconSize(0.55f),
      PropertyFactory.iconRotate(90f),
      PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
      PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
      PropertyFactory.iconKeepUpright(false),
      PropertyFactory.iconAllowOverlap(true),
      PropertyFactory.iconIgnorePlacement(true),
    ))
  }

  /**
   * Recursively mirrors an asset directory into dest; AssetManager.list returns an empty array for
   * a plain file, which is the cue to copy bytes.
   */
  private fun copyDir(assetPath: String, dest: File) {
    val names = context.assets.list(assetPath) ?: return
    if (names.isEmpty()) {
      // Bytes go to a sibling ".part" file that is renamed into place, so dest only ever appears
      // complete.
      val part = File(dest.parentFile, "${dest.name}.part")
      context.assets.open(assetPath).use { input ->
        part.outputStream().use { input.copyTo(it) }
      }
      // A failed rename throws, which aborts initMap before the completion marker is written.
      check(part.renameTo(dest)) { "Cannot install offline asset" }
      return
    }
    dest.mkdirs()
    names.forEach { copyDir("$assetPath/$it", File(dest, it)) }
  }

  /**
   * Draws a 68×68 px round badge with three stacked circles of radius 34, 31 and 27, giving a 3 px
   * dark edge and a 4 px white rim around the fill colour, with the label centred on top.
   */
  private fun createBadgeIcon(text: String, bgColor: Int): Icon {
    val size = 68
    val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 1. Dark shadow / border
    paint.color = Color.parseColor("#111827")
    canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)

    // 2. White rim
    paint.color = Color.WHITE
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 3f, paint)

    // 3. Colored background
    paint.color = bgColor
    canvas.drawCircle(size / 2f, size / 2f, size / 2f - 7f, paint)

    // 4. Text
    paint.color = Color.WHITE
    paint.textSize = 30f
    paint.isFakeBoldText = true
    paint.textAlign = Paint.Align.CENTER
    // Moves the baseline so the glyphs are vertically centred: with ascent −28 and descent 7, yPos
    // = 34 − (−21 / 2) = 44.5.
    val yPos = (canvas.height / 2f) - ((paint.descent() + paint.ascent()) / 2f)
    canvas.drawText(text, size / 2f, yPos, paint)

    return IconFactory.getInstance(context).fromBitmap(bitmap)
  }

  /**
   * A null map clears both the stored point and the drawn marker; otherwise the point is stored
   * and drawn only when the map is ready.
   */
  fun setPickup(map: ReadableMap?) {
    if (map == null) {
      pendingPickup = null
      pickupMarker?.let { this.map?.removeMarker(it) }
      pickupMarker = null
      return
    }
    val point = LatLng(map.getDouble("latitude"), map.getDouble("longitude"))
    pendingPickup = point
    if (isMapReady) setPickupInternal(point)
  }

  /**
   * Replaces any existing marker rather than moving it, then refits the camera so the new point is
   * included.
   */
  private fun setPickupInternal(p: LatLng) {
    val m = map ?: return
    pickupMarker?.let { m.removeMarker(it) }
    val icon = createBadgeIcon("А", Color.parseColor("#10b981"))
    pickupMarker = m.addMarker(
      MarkerOptions()
        .position(p)
        .title("А · Посадка")
        .icon(icon)
    )
    updateCameraIfNeeded()
  }

  fun setDestination(map: ReadableMap?) {
    if (map == null) {
      pendingDest = null
      destMarker?.let { this.map?.removeMarker(it) }
      destMarker = null
      return
    }
    val point = LatLng(map.getDouble("latitude"), map.getDouble("longitude"))
    pendingDest = point
    if (isMapReady) setDestInternal(point)
  }

  private fun setDestInternal(p: LatLng) {
    val m = map ?: return
    destMarker?.let { m.removeMarker(it) }
    val icon = createBadgeIcon("Б", Color.parseColor("#ef4444"))
    destMarker = m.addMarker(
      MarkerOptions()
        .position(p)
        .title("Б · Назначение")
        .icon(icon)
    )
    updateCameraIfNeeded()
  }

  fun setWaypoint(map: ReadableMap?) {
    if (map == null) {
      pendingWaypoint = null
      waypointMarker?.let { this.map?.removeMarker(it) }
      waypointMarker = null
      return
    }
    val point = LatLng(map.getDouble("latitude"), map.getDouble("longitude"))
    pendingWaypoint = point
    if (isMapReady) setWaypointInternal(point)
  }

  private fun setWaypointInternal(p: LatLng) {
    val m = map ?: return
    waypointMarker?.let { m.removeMarker(it) }
    val icon = createBadgeIcon("В", Color.parseColor("#8b5cf6"))
    waypointMarker = m.addMarker(
      MarkerOptions()
        .position(p)
        .title("В · Остановка")
        .icon(icon)
    )
    updateCameraIfNeeded()
  }

  /**
   * A null map cancels the car animation and empties the assigned-car source; the next point then
   * appears without sliding in from the old spot.
   */
  fun setDriver(map: ReadableMap?) {
    if (map == null) {
      pendingDriver = null
      driverAnimation?.cancel()
      displayedDriver = null
      this.map?.style?.getSourceAs<GeoJsonSource>("assigned-car")?.setGeoJson(
        """{"type":"FeatureCollection","features":[]}""")
      return
    }
    val point = LatLng(map.getDouble("latitude"), map.getDouble("longitude"))
    // A missing bearing counts as 0°, which the rotate expression on the car layer draws as
    // pointing north.
    val bearing = if (map.hasKey("bearing")) map.getDouble("bearing").toFloat() else 0f
    // Only the first driver position after none triggers a refit; later positions just move the
    // car, or follow it in navigation mode.
    val shouldRecenter = pendingDriver == null
    pendingDriver = point
    if (shouldRecenter && isMapReady) ui.post { updateCameraIfNeeded() }
    pendingDriverBearing = bearing
    if (isMapReady) setDriverInternal(point, bearing)
  }

  private fun setDriverInternal(p: LatLng, bearing: Float) {
    val m = map ?: return
    // Skips redundant updates: same position and a heading change under 0.5° leaves the current
    // animation running.
    if (displayedDriver == p && abs(displayedBearing - bearing) < 0.5f) return
    driverAnimation?.cancel()
    // With no car on screen yet, the animation starts and ends at p, so the car appears in place
    // instead of sliding.
    val from = displayedDriver ?: p
    val fromBearing = displayedBearing
    // Shortest signed turn in the range −180..180: going from 350° to 10° gives (10 − 350 + 540) %
    // 360 − 180 = 20, so the car turns 20° clockwise rather than 340° back.
    val bearingDelta = ((bearing - fromBearing + 540f) % 360f) - 180f
    driverAnimation = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 750
      addUpdateListener {
        val t = it.animatedValue as Float
        val point = LatLng(
          from.latitude + (p.latitude - from.latitude) * t,
          from.longitude + (p.longitude - from.longitude) * t,
        )
        // Wraps the interpolated heading into 0..360: halfway through the 350°→10° turn gives (350
        // + 10 + 360) % 360 = 0.
        val angle = (fromBearing + bearingDelta * t + 360f) % 360f
        displayedDriver = point
        displayedBearing = angle
        m.style?.getSourceAs<GeoJsonSource>("assigned-car")
          ?.setGeoJson(pointFeature(point, angle).toString())
      }
      start()
    }

    // In navigation mode the camera follows each new driver position at a fixed zoom and tilt,
    // with the car's bearing as the map bearing.
    if (currentMode == "navigation") {
      m.animateCamera(CameraUpdateFactory.newCameraPosition(
        CameraPosition.Builder().target(p).zoom(17.2).tilt(45.0).bearing(bearing.toDouble()).build()
      ), 800)
    }
  }

  /**
   * A null or empty array clears the route; entries that are not maps are skipped.
   */
  fun setRoutePoints(array: ReadableArray?) {
    if (array == null || array.size() == 0) {
      pendingRoute = emptyList()
      clearRouteInternal()
      return
    }
    val points = mutableListOf<LatLng>()
    for (i in 0 until array.size()) {
      val item = array.getMap(i) ?: continue
      points.add(LatLng(item.getDouble("latitude"), item.getDouble("longitude")))
    }
    // Identical point lists are ignored, so repeated props do not redraw the line.
    if (pendingRoute == points) return
    pendingRoute = points
    if (isMapReady) drawRouteInternal(points)
  }

  private fun drawRouteInternal(points: List<LatLng>) {
    val style = map?.style ?: return
    // A LineString needs at least two positions, so shorter routes are shown as an empty line.
    if (points.size < 2) {
      clearRouteInternal()
      return
    }
    val coords = JSONArray()
    // GeoJSON positions are longitude first, then latitude.
    points.forEach { coords.put(JSONArray().put(it.longitude).put(it.latitude)) }
    val geojson = JSONObject()
      .put("type", "Feature")
      .put("properties", JSONObject())
      .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
      .toString()
    style.getSourceAs<GeoJsonSource>("taxi-route")?.setGeoJson(geojson)
  }

  private fun clearRouteInternal() {
    val style = map?.style ?: return
    style.getSourceAs<GeoJsonSource>("taxi-route")?.setGeoJson(
      """{"type":"FeatureCollection","features":[]}""")
  }

  /**
   * Null resets the phase to "preview"; a change refits the camera on the next main-loop pass, and
   * only once the map is ready.
   */
  fun setRoutePhase(value: String?) {
    val next = value ?: "preview"
    if (next == routePhase) return
    routePhase = next
    ui.post { if (isMapReady) updateCameraIfNeeded() }
  }

  /**
   * Null means "fit"; setting the same mode again does nothing, so the camera is not re-animated.
   */
  fun setMode(mode: String?) {
    val nextMode = mode ?: "fit"
    if (nextMode == currentMode) return
    currentMode = nextMode
    updateCameraIfNeeded()
  }

  /**
   * Animates only the tilt and keeps the current target, zoom and bearing; does nothing before the
   * map exists.
   */
  fun setTilt(tilt: Float) {
    currentTilt = tilt
    map?.animateCamera(CameraUpdateFactory.newCameraPosition(
      CameraPosition.Builder(map?.cameraPosition).tilt(tilt.toDouble()).build()
    ))
  }

  /**
   * Zoom defaults to 15.5 when absent; the point is stored so initMap can apply it if the map is
   * not ready yet.
   */
  fun setCenter(center: ReadableMap?) {
    if (center == null) return
    val lat = center.getDouble("latitude")
    val lon = center.getDouble("longitude")
    val zoom = if (center.hasKey("zoom")) center.getDouble("zoom") else 15.5
    val point = LatLng(lat, lon)
    pendingCenter = point
    pendingCenterZoom = zoom
    map?.animateCamera(CameraUpdateFactory.newLatLngZoom(point, zoom), 600)
  }

  fun setUserLocation(location: ReadableMap?) {
    // Stale is true only when the key is present and set to true; a null location makes it false.
    ownStale = location?.hasKey("stale") == true && location.getBoolean("stale")
    pendingOwn = location?.let { LatLng(it.getDouble("latitude"), it.getDouble("longitude")) }
    // A null or missing accuracy gives 0, which hides the circle; larger values are capped at 5000
    // m.
    ownAccuracy = if (location?.hasKey("accuracy") == true && !location.isNull("accuracy")) {
      location.getDouble("accuracy").coerceIn(0.0, 5000.0)
    } else 0.0
    if (isMapReady) updateOwnLocation()
  }

  /**
   * Adds a translucent fill for the accuracy circle and a person icon whose bottom anchor is
   * pushed down by 9 px; both sources start empty.
   */
  private fun setupOwnLayers(style: Style) {
    style.addSource(GeoJsonSource("own-accuracy", """{"type":"FeatureCollection","features":[]}"""))
    style.addSource(GeoJsonSource("own-position", """{"type":"FeatureCollection","features":[]}"""))
    style.addLayer(FillLayer("own-accuracy", "own-accuracy")
      .withProperties(PropertyFactory.fillColor("#268aff"), PropertyFactory.fillOpacity(0.15f)))
    val pin = context.assets.open("maps/icons/passenger.png").use {
      BitmapFactory.decodeStream(it)
    }
    style.addImage("passenger-person", pin)
    style.addLayer(SymbolLayer("own-position", "own-position").withProperties(
      PropertyFactory.iconImage("passenger-person"),
      PropertyFactory.iconSize(0.4f),
      PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
      PropertyFactory.iconOffset(arrayOf(0f, 9f)),
      PropertyFactory.iconAllowOverlap(true),
      PropertyFactory.iconIgnorePlacement(true),
    ))
  }

  /**
   * Redraws the user's point and accuracy circle from the pending fields; it is a no-op before the
   * style exists.
   */
  private fun updateOwnLocation() {
    val style = map?.style ?: return
    val point = pendingOwn
    // A stale fix keeps its position but is drawn at 45% opacity.
    style.getLayerAs<SymbolLayer>("own-position")
      ?.setProperties(PropertyFactory.iconOpacity(if (ownStale) 0.45f else 1f))
    if (point == null) {
      style.getSourceAs<GeoJsonSource>("own-position")
        ?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
      style.getSourceAs<GeoJsonSource>("own-accuracy")
        ?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
      return
    }
    style.getSourceAs<GeoJsonSource>("own-position")?.setGeoJson(JSONObject()
      .put("type", "Feature")
      .put("properties", JSONObject())
      .put("geometry", JSONObject()
        .put("type", "Point")
        .put("coordinates", JSONArray().put(point.longitude).put(point.latitude)))
      .toString())
    if (ownAccuracy <= 0) {
      style.getSourceAs<GeoJsonSource>("own-accuracy")
        ?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
      return
    }
    // Approximate the accuracy circle with a 64-segment polygon in degrees
    val ring = JSONArray()
    // The loop runs from 0 to 64 inclusive, so the 65th vertex repeats the first and the ring is
    // closed as GeoJSON requires. Metres become degrees by dividing by 111,320 m per degree, and
    // longitude is also divided by cos(latitude): 50 m gives about 0.000449° north–south, and at
    // 60° latitude about 0.000898° east–west.
    for (i in 0..64) {
      val a = 2 * Math.PI * i / 64
      ring.put(JSONArray()
        .put(point.longitude + ownAccuracy * cos(a) / (111_320 * cos(Math.toRadians(point.latitude))))
        .put(point.latitude + ownAccuracy * sin(a) / 111_320))
    }
    style.getSourceAs<GeoJsonSource>("own-accuracy")?.setGeoJson(JSONObject()
      .put("type", "Feature")
      .put("properties", JSONObject())
      .put("geometry", JSONObject()
        .put("type", "Polygon")
        .put("coordinates", JSONArray().put(ring)))
      .toString())
  }

  /**
   * Builds a GeoJSON Point whose bearing property feeds the car layers' rotation expression.
   */
  private fun pointFeature(point: LatLng, bearing: Float): JSONObject =
    JSONObject()
      .put("type", "Feature")
      .put("properties", JSONObject().put("bearing", bearing.toDouble()))
      .put("geometry", JSONObject()
        .put("type", "Point")
        .put("coordinates", JSONArray().put(point.longitude).put(point.latitude)))

  /**
   * Both car layers share one image and read rotation from each feature's bearing; only the icon
   * size differs (0.29 for nearby cars, 0.42 for the assigned car).
   */
  private fun setupVehicleLayers(style: Style) {
    style.addImage("car-gold", context.assets.open("maps/icons/car-gold.png").use {
      BitmapFactory.decodeStream(it)
    })
    listOf("nearby-cars", "assigned-car").forEach { id ->
      style.addSource(GeoJsonSource(id, """{"type":"FeatureCollection","features":[]}"""))
      style.addLayer(SymbolLayer(id, id).withProperties(
        PropertyFactory.iconImage("car-gold"),
        PropertyFactory.iconSize(if (id == "nearby-cars") 0.29f else 0.42f),
        PropertyFactory.iconRotate(Expression.get("bearing")),
        PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
        PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
        PropertyFactory.iconAllowOverlap(true),
        PropertyFactory.iconIgnorePlacement(true),
      ))
    }
    // Pushes any nearby vehicles received before the style loaded into the new source.
    updateNearbyVehicles()
  }

  /**
   * Always rebuilds the whole set: null or empty input clears all nearby cars, and entries that
   * are not maps are skipped.
   */
  fun setNearbyVehicles(vehicles: ReadableArray?) {
    val features = JSONArray()
    if (vehicles != null) {
      for (i in 0 until vehicles.size()) {
        val item = vehicles.getMap(i) ?: continue
        features.put(pointFeature(
          LatLng(item.getDouble("latitude"), item.getDouble("longitude")),
          if (item.hasKey("bearing")) item.getDouble("bearing").toFloat() else 0f,
        ))
      }
    }
    nearbyFeatures = features
    if (isMapReady) updateNearbyVehicles()
  }

  private fun updateNearbyVehicles() {
    map?.style?.getSourceAs<GeoJsonSource>("nearby-cars")
      ?.setGeoJson(JSONObject().put("type", "FeatureCollection").put("features", nearbyFeatures).toString())
  }

  /**
   * A size change matters only in booking-fit, whose padding scales with the view size; the refit
   * is posted so it runs after layout finishes.
   */
  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (!isMapReady || currentMode != "booking-fit" || w <= 0 || h <= 0) return
    post { updateCameraIfNeeded() }
  }

  /**
   * Chooses the points to frame from the mode and route phase, then animates the camera to fit
   * them.
   */
  private fun updateCameraIfNeeded() {
    val m = map ?: return

    when (currentMode) {
      "fit", "booking-fit" -> {
        val pts = mutableListOf<LatLng>()
        val driver = pendingDriver
        // Once a driver is accepted, "fit" frames the driver and the pickup point.
        if (currentMode == "fit" && routePhase == "accepted" && driver != null) {
          pts.add(driver)
          pendingPickup?.let { pts.add(it) }
        } else if (currentMode == "fit" && routePhase == "riding" && pendingRoute.isNotEmpty()) {
          pts.addAll(pendingRoute)
          pendingDriver?.let { pts.add(it) }
        } else {
          pendingPickup?.let { pts.add(it) }
          pendingWaypoint?.let { pts.add(it) }
          pendingDest?.let { pts.add(it) }
        }
        if (pts.size >= 2) {
          val bounds = LatLngBounds.Builder().includes(pts).build()
          if (currentMode == "booking-fit") {
            // Padding is derived from the view size, so booking-fit waits until the view has been
            // measured; onSizeChanged retries later.
            if (width <= 0 || height <= 0) return
            // 10% of the width and 14% of the height, at least 16 px each: a 1080×2000 view gets
            // 108 px left/right and 280 px top/bottom.
            val horizontal = (width * 0.10).toInt().coerceAtLeast(16)
            val vertical = (height * 0.14).toInt().coerceAtLeast(16)
            m.animateCamera(
              CameraUpdateFactory.newLatLngBounds(bounds, horizontal, vertical, horizontal, vertical),
              600,
            )
          } else {
            // Fixed padding (left 100, top 120, right 100, bottom 480) places the fitted bounds in
            // the upper part of the view.
            m.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100, 120, 100, 480), 800)
          }
        } else if (pts.size == 1) {
          m.animateCamera(CameraUpdateFactory.newLatLngZoom(pts[0], 16.5), 800)
        }
      }
      "navigation" -> {
        // Follows the driver, else the pickup point, else a fixed default coordinate, using the
        // last received driver bearing.
        val target = pendingDriver ?: pendingPickup ?: LatLng(47.7094622, 40.2154859)
        m.animateCamera(CameraUpdateFactory.newCameraPosition(
          CameraPosition.Builder().target(target).zoom(17.5).tilt(48.0)
            .bearing(pendingDriverBearing.toDouble()).build()
        ), 1000)
      }
    }
  }

  private fun emitEvent(name: String, data: WritableMap) {
    // Events are sent only when the view lives in a React context, and are addressed by this
    // view's id.
    val context = context as? ReactContext ?: return
    context.getJSModule(RCTEventEmitter::class.java)?.receiveEvent(id, name, data)
  }

  /**
   * Starts and resumes the map each time the view is attached.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    mapView.onStart()
    mapView.onResume()
  }

  /**
   * Cancels the car animation and pauses and stops the MapView when the view leaves the window, so
   * it can start again when the view is attached once more.
   */
  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    driverAnimation?.cancel()
    mapView.onPause()
    mapView.onStop()
  }

  /**
   * Tears down the MapView and stops the asset thread once React Native drops the view.
   */
  fun destroy() {
    mapView.onDestroy()
    io.shutdownNow()
  }
}
