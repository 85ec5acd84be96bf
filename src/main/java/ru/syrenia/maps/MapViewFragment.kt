/*
 * Shows an offline MapLibre map built from bundled assets, with a centre crosshair, driver,
 * passenger and destination markers, and an optional route line. onCreateView builds the views,
 * then a single background thread copies the map assets into a directory named after the archive
 * hash and rewrites the style JSON to point at those local files. Back on the UI thread, the style
 * is applied only if the view that started the load is still current. State set before the map is
 * ready (focus, route, destination, fitTrip) lives in fields and is replayed once the style loads.
 * The lifecycle overrides forward to MapView.
 */
package ru.syrenia.maps

import android.app.Fragment
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors

import org.json.JSONArray
import org.json.JSONObject
import org.maplibre.android.MapLibre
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
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.sources.GeoJsonSource

class MapViewFragment : Fragment() {
    /**
     * Host callback for the current driver and passenger positions; a null from either removes
     * that marker on the next refreshPositions.
     */
    interface ViewFinder {
        fun driverPosition(): LatLng?
        fun passengerPosition(): LatLng?
    }

    /**
     * Read only when the style loads: non-null centres the camera there at zoom 15, otherwise the
     * built-in default target at zoom 12.
     */
    var initialPoint: LatLng? = null
    var viewFinder: ViewFinder? = null
    /**
     * Called on the UI thread with the map centre, once after the style loads and again after
     * every camera idle.
     */
    var onCenterSelected: ((LatLng) -> Unit)? = null

    /**
     * One thread, so asset loads run one at a time in order; it is shut down in onDestroy, not
     * onDestroyView, so it outlives recreated views.
     */
    private val io = Executors.newSingleThreadExecutor()
    // Bumped for each created/destroyed view so results of stale background loads are ignored.
    private var generation = 0
    /**
     * This field and the map, marker and status fields below are all cleared in onDestroyView.
     */
    private var mapView: MapView? = null
    private var map: MapLibreMap? = null
    private var driverMarker: Marker? = null
    private var passengerMarker: Marker? = null
    private var destinationMarker: Marker? = null
    private var coordinates: TextView? = null
    /**
     * Invoked after markers, pending focus and the stored route are applied, but before the
     * fit-trip camera move.
     */
    var onMapReady: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MapLibre must be initialised before the MapView is constructed in onCreateView.
        MapLibre.getInstance(activity.applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val activityContext = activity
        val root = FrameLayout(activityContext)
        val view = MapView(activityContext)
        mapView = view
        root.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        view.onCreate(savedInstanceState)
        // Overlay that marks the camera target, the point reported through onCenterSelected.
        root.addView(CoordinateCrosshair(activityContext), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        val status = TextView(activityContext).apply {
            text = "Подготовка офлайн-карты…"
            setTextColor(Color.rgb(225, 214, 181))
            setBackgroundColor(Color.argb(220, 21, 27, 22))
            setPadding(16, 10, 16, 10)
        }
        coordinates = status
        root.addView(status, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        // Captured so the UI-thread callbacks can tell whether a newer view has been created or
        // this one destroyed since.
        val requestId = ++generation
        io.execute {
            try {
                val filesDir = activityContext.filesDir
                val archive = activityContext.assets.open("maps/archive.json").bufferedReader().use { it.readText() }
                val release = JSONObject(archive).getString("sha256")
                // The first 16 characters of the archive's sha256 pick the directory, so a new
                // archive copies into a fresh directory while the same release reuses already
                // copied files.
                val directory = File(filesDir, "taxi-map-${release.take(16)}")
                directory.mkdirs()
                copyAssets(activityContext, "maps", directory)
                val styleText = activityContext.assets.open("maps/dark.json")
                    .bufferedReader()
                    .use { it.readText() }
                val localStyle = JSONObject(styleText)
                localStyle
                    .getJSONObject("sources")
                    .getJSONObject("shakhty")
                    .put("url", "pmtiles://" + Uri.fromFile(File(directory, "shakhty.pmtiles")))
                // The {fontstack} and {range} placeholders stay literal for MapLibre to fill per
                // glyph request.
                localStyle.put("glyphs", Uri.fromFile(directory).toString() + "/fonts/{fontstack}/{range}.pbf")
                val json = localStyle.toString()
                activityContext.runOnUiThread {
                    // Applies the result only if no newer view exists, the same MapView is still
                    // attached and the fragment is still added.
                    if (generation == requestId && mapView == view && isAdded) {
                        view.getMapAsync { loadedMap ->
                            map = loadedMap
                            // Everything in this callback needs both the map and a loaded style,
                            // so it all waits for setStyle to finish.
                            loadedMap.setStyle(Style.Builder().fromJson(json)) { style ->
                                loadedMap.cameraPosition = CameraPosition.Builder()
                                    .target(initialPoint ?: LatLng(47.7094622, 40.2154859))
                                    .zoom(if (initialPoint != null) 15.0 else 12.0)
                                    .build()
                                loadedMap.uiSettings.setAttributionEnabled(true)
                                loadedMap.addOnCameraIdleListener {
                                    val target = loadedMap.cameraPosition.target
                                    if (target != null) {
                                        coordinates?.text = "%.5f, %.5f · © OpenStreetMap contributors".format(
                                            Locale.US,
                                            target.latitude,
                                            target.longitude,
                                        )
                                        onCenterSelected?.invoke(target)
                                    }
                                }
                                coordinates?.text = "Подвези · Карта офлайн · © OpenStreetMap contributors"
                                // Falls back to the default target if the camera has none.
                                onCenterSelected?.invoke(loadedMap.cameraPosition.target ?: LatLng(47.7094622, 40.2154859))
                                refreshPositions()
                                // Replays a focus requested before the map was ready; it animates
                                // to zoom 17 over the initial camera.
                                pendingFocus?.let(::focus)
                                if (routePoints.isNotEmpty()) {
                                    drawRoute(routePoints)
                                }
                                onMapReady?.invoke()
                                val passenger = viewFinder?.passengerPosition()
                                val destination = destinationPosition
                                // Frames passenger and destination with 80 px padding, skipped
                                // when the two are equal. It runs last, so when it applies its
                                // framing wins over the initial camera.
                                if (fitTrip && passenger != null && destination != null && passenger != destination) {
                                    loadedMap.moveCamera(
                                        CameraUpdateFactory.newLatLngBounds(
                                            LatLngBounds.Builder().include(passenger).include(destination).build(),
                                            80,
                                        )
                                    )
                                }
                            }
                        }
                    }
                }
            } catch (error: Exception) {
                activityContext.runOnUiThread {
                    // On failure only the status text changes, and only while no newer view has
                    // replaced this one.
                    if (generation == requestId) coordinates?.text = "Не удалось открыть локальную карту: ${error.message}"
                }
            }
        }
        return root
    }

    fun refreshPositions() {
        // Throws IllegalStateException off the main thread.
        check(Looper.myLooper() == Looper.getMainLooper())
        // Does nothing before the map is ready; the style callback calls it again once it is.
        val ready = map ?: return
        destinationMarker = ready.updateMarker(destinationMarker, destinationPosition, "destination", "Б · Назначение")
        driverMarker = ready.updateMarker(driverMarker, viewFinder?.driverPosition(), "driver", "Водитель")
        passengerMarker = ready.updateMarker(passengerMarker, viewFinder?.passengerPosition(), "passenger", "Пассажир")
    }

    /**
     * A null location removes any existing marker and returns null. An existing marker is moved in
     * place. Otherwise the icon maps/icons/<iconName>.png is decoded and a new marker is added.
     * Callers must store the returned marker.
     */
    private fun MapLibreMap.updateMarker(current: Marker?, location: LatLng?, iconName: String, title: String): Marker? {
        if (location == null) {
            current?.let(::removeMarker)
            return null
        }
        // An out-of-range coordinate, such as latitude 95.0, throws IllegalArgumentException.
        require(location.latitude in -90.0..90.0 && location.longitude in -180.0..180.0)
        if (current != null) {
            current.position = location
            return current
        }
        val icon = activity.assets.open("maps/icons/$iconName.png").use { BitmapFactory.decodeStream(it) }
        return addMarker(
            MarkerOptions()
                .position(location)
                .title(title)
                .icon(IconFactory.getInstance(activity).fromBitmap(icon)),
        )
    }

    /**
     * Recurses through the asset tree: a path with listed children is a directory and is mirrored
     * with mkdirs, and a path with none is copied as a file.
     */
    private fun copyAssets(context: Context, source: String, destination: File) {
        val children = context.assets.list(source) ?: emptyArray()
        if (children.isNotEmpty()) {
            destination.mkdirs()
            children.forEach { copyAssets(context, "$source/$it", File(destination, it)) }
        } else if (!destination.exists()) {
            // Writes to a .part file and renames it, so an interrupted copy never leaves a
            // truncated file under the final name, which the exists check would then skip forever.
            val partial = File(destination.parentFile, destination.name + ".part")
            context.assets.open(source).use { input -> partial.outputStream().use { output -> input.copyTo(output) } }
            // A failed rename throws, and the catch in onCreateView shows the message in the
            // status bar.
            check(partial.renameTo(destination)) { "Не удалось сохранить ${destination.name}" }
        }
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        // Teardown forwards to MapView before super, the reverse of onStart and onResume.
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    override fun onDestroyView() {
        // Bumping the counter makes any load still in flight for this view drop its result.
        generation += 1
        mapView?.onDestroy()
        mapView = null
        map = null
        driverMarker = null
        passengerMarker = null
        destinationMarker = null
        coordinates = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Interrupts a copy in progress and discards queued loads.
        io.shutdownNow()
        super.onDestroy()
    }

    /**
     * Draws a ring of radius 9 px at the view centre plus four ticks from 12 to 20 px out. It
     * fills the same frame as the MapView, so its centre matches the camera target.
     */
    private class CoordinateCrosshair(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(225, 189, 114)
            strokeWidth = 2.5f
            style = Paint.Style.STROKE
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            val cx = width / 2f
            val cy = height / 2f
            canvas.drawCircle(cx, cy, 9f, paint)
            canvas.drawLine(cx - 20f, cy, cx - 12f, cy, paint)
            canvas.drawLine(cx + 12f, cy, cx + 20f, cy, paint)
            canvas.drawLine(cx, cy - 20f, cx, cy - 12f, paint)
            canvas.drawLine(cx, cy + 12f, cx, cy + 20f, paint)
        }
    }

    /**
     * Stores the point so it is replayed when a style loads. The field is never cleared here, so a
     * recreated view also returns to the last focus.
     */
    fun focus(point: LatLng) {
        pendingFocus = point
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 17.0))
    }

    /**
     * Empties the stored route and, if the source exists, replaces its data with an empty
     * FeatureCollection; the line layer stays.
     */
    fun clearRoute() {
        routePoints = emptyList()
        map?.style?.getSourceAs<GeoJsonSource>("taxi-route")?.setGeoJson("""{"type":"FeatureCollection","features":[]}""")
    }

    /**
     * Stores the points first so a call made before the style loads is drawn by the style
     * callback.
     */
    fun drawRoute(points: List<LatLng>) {
        routePoints = points
        val ready = map ?: return
        val style = ready.style ?: return
        val coordinates = JSONArray()
        // GeoJSON orders longitude before latitude, so LatLng(47.7, 40.2) becomes [40.2, 47.7].
        points.forEach { coordinates.put(JSONArray().put(it.longitude).put(it.latitude)) }
        val geojson = JSONObject()
            .put("type", "Feature")
            .put("properties", JSONObject())
            .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coordinates))
            .toString()
        val source = style.getSourceAs<GeoJsonSource>("taxi-route")
        // The first call adds the source and its line layer; later calls only replace the source
        // data.
        if (source != null) source.setGeoJson(geojson)
        else {
            style.addSource(GeoJsonSource("taxi-route", geojson))
            style.addLayer(
                LineLayer("taxi-route-line", "taxi-route").withProperties(
                    PropertyFactory.lineColor("#e1bd72"),
                    PropertyFactory.lineWidth(5f),
                    PropertyFactory.lineOpacity(0.95f),
                ),
            )
        }
        // Only two or more points are framed, with 70 px padding; a single-point route leaves the
        // camera alone.
        if (points.size > 1) {
            ready.moveCamera(
                CameraUpdateFactory.newLatLngBounds(LatLngBounds.Builder().includes(points).build(), 70),
            )
        }
    }

    /**
     * onDestroyView does not clear these fields, so they carry over into the next view.
     */
    private var pendingFocus: LatLng? = null
    private var routePoints: List<LatLng> = emptyList()
    /**
     * Setting this redraws nothing until refreshPositions runs; it is also read once when the
     * style loads.
     */
    var destinationPosition: LatLng? = null
    /**
     * Checked only once, when the style finishes loading.
     */
    var fitTrip: Boolean = false
}
