/*
 * Shows a map screen configured by a JSON "options" extra. It runs in one of two modes: a
 * selection mode that returns the point at the map centre, or a trip mode that draws road routes
 * computed on a background worker. Typed queries are debounced and sent to an offline search, and
 * a picked suggestion moves the map and becomes the selection. Worker results return through
 * runOnUiThread and are applied only while the activity is alive and the matching generation
 * counter is unchanged. In driver mode, location updates between onStart and onStop fill
 * ownPosition, which route starts and the driver marker prefer over the supplied driver point.
 */
package ru.syrenia.maps

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.util.Locale
import org.json.JSONObject
import org.maplibre.android.geometry.LatLng

class OfflineMapActivity : Activity(), LocationListener {
    /**
     * Set by the map's centre callback and by picking a suggestion. While it is null the confirm
     * button does nothing, and search gets no reference point.
     */
    private var selected: LatLng? = null
    /**
     * Set only by picking a search suggestion. Confirming then uses its label directly instead of
     * a nearest-address lookup.
     */
    private var selectedAddress: NavigationData.Address? = null
    /**
     * Kept so onLocationChanged can ask the map to refresh markers.
     */
    private var mapFragment: MapViewFragment? = null
    // Generation counters let background results that are no longer current be dropped.
    private var routeGeneration = 0
    private var searchGeneration = 0
    /**
     * Main-thread handler for the debounced search posts; onDestroy drops everything still queued
     * on it.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var gps: LocationManager? = null
    private var driverMode = false
    /**
     * Latest location fix. It stays null until a fix arrives, and listeners are only registered in
     * driver mode.
     */
    private var ownPosition: LatLng? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra parses as an empty object, so every opt call below falls back to its
        // default.
        val options = JSONObject(intent.getStringExtra("options") ?: "{}")
        driverMode = options.optBoolean("driverMode", false)
        val selection = options.optBoolean("select", false)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xff1a1a1a.toInt())
            fitsSystemWindows = true
        }
        root.addView(Button(this).apply {
            text = "← Вернуться"
            setOnClickListener { finish() }
        })
        // Insets become padding so the back button and the bottom rows stay clear of system bars;
        // the insets are returned unchanged.
        root.setOnApplyWindowInsetsListener { view, insets ->
            view.setPadding(
                insets.systemWindowInsetLeft,
                insets.systemWindowInsetTop,
                insets.systemWindowInsetRight,
                insets.systemWindowInsetBottom,
            )
            insets
        }
        // The same id is used for the fragment transaction and for finding the restored fragment
        // after recreation.
        val container = FrameLayout(this).apply { id = 7642 }
        // A height of 0 with weight 1 gives the map container all vertical space left after the
        // other rows.
        root.addView(container, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ))
        setContentView(root)
        // After recreation the framework restores the fragment itself, so that instance is reused
        // and the callbacks below attach to the visible map.
        val map = if (savedInstanceState == null) {
            MapViewFragment()
        } else {
            fragmentManager.findFragmentById(7642) as? MapViewFragment ?: MapViewFragment()
        }
        mapFragment = map
        // If the centre drifts more than 5 (in RoutingGraph.distance units) from the chosen
        // address, the address is dropped. Confirm then falls back to the nearest-name lookup.
        map.onCenterSelected = { point ->
            selected = point
            selectedAddress?.let {
                if (RoutingGraph.distance(it.point(), RoutingGraph.Point(point.latitude, point.longitude)) > 5.0) {
                    selectedAddress = null
                }
            }
        }
        val query = EditText(this).apply {
            hint = "Поиск: улица и дом"
            isSingleLine = true
            setTextColor(Color.WHITE)
            setHintTextColor(0xffb5b8ad.toInt())
            setPadding(20, 8, 20, 8)
            setText(options.optString("query", ""))
        }
        val suggestions = ListView(this).apply {
            visibility = View.GONE
            setBackgroundColor(0xff26342f.toInt())
        }
        val search = TextView(this).apply {
            text = "Офлайн-поиск по данным OpenStreetMap"
            setTextColor(0xffe1bd72.toInt())
            setPadding(18, 8, 18, 8)
        }
        // Insert indexes come after the back button at 0: query 1, suggestions 2, hint 3, actions
        // 4. The map container ends up last.
        root.addView(query, 1)
        // The suggestion list is a fixed 160 dp tall, for example 480 px at density 3.
        root.addView(suggestions, 2, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (160 * resources.displayMetrics.density).toInt(),
        ))
        root.addView(search, 3)
        var pendingSearch: Runnable? = null
        query.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun afterTextChanged(editable: Editable?) = Unit
            // Each change bumps searchGeneration, which voids any result still in flight, and
            // replaces the pending post. So only the query 250 ms after the last keystroke is
            // searched.
            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                searchGeneration++
                pendingSearch?.let(ui::removeCallbacks)
                val work = Runnable { runSearch(query, suggestions, search, map) }
                ui.postDelayed(work, 250)
                pendingSearch = work
            }
        })
        // setText above ran before the watcher was attached, so a preloaded query of 2 or more
        // characters is searched once here.
        if (query.text.length >= 2) ui.post { runSearch(query, suggestions, search, map) }
        // Reads an object with latitude and longitude fields. A missing object, or a missing or
        // non-numeric field, becomes NaN and then null. It is re-read on every call.
        fun point(name: String): LatLng? = options.optJSONObject(name)?.let {
            val latitude = it.optDouble("latitude", Double.NaN)
            val longitude = it.optDouble("longitude", Double.NaN)
            if (latitude.isFinite() && longitude.isFinite()) LatLng(latitude, longitude) else null
        }
        // The map fits the whole trip only outside selection mode.
        map.fitTrip = !selection
        // The map starts at the explicit centre if one is given, otherwise at pickup.
        map.initialPoint = point("center") ?: point("pickup")
        map.destinationPosition = point("destination")
        map.viewFinder = object : MapViewFragment.ViewFinder {
            // Driver mode prefers the live fix and falls back to the supplied driver point.
            override fun driverPosition(): LatLng? = if (driverMode) ownPosition ?: point("driver") else point("driver")
            override fun passengerPosition(): LatLng? = point("pickup")
        }

        val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        fun route(start: LatLng?, finish: LatLng?) {
            if (start == null || finish == null) {
                search.text = "Для маршрута выберите обе точки А и Б"
                return
            }
            // The counter is bumped before the worker starts, so a later route call or onDestroy
            // makes this result stale.
            val generation = ++routeGeneration
            search.text = "Строим автомобильный маршрут…"
            // The old line is removed at once, so a previous route never shows while the new one
            // is computed.
            map.clearRoute()
            NavigationData.worker.execute {
                try {
                    val value = NavigationData.route(
                        applicationContext,
                        RoutingGraph.Point(start.latitude, start.longitude),
                        RoutingGraph.Point(finish.latitude, finish.longitude),
                    )
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed && routeGeneration == generation) {
                            map.drawRoute(value.points.map { LatLng(it.latitude, it.longitude) })
                            // The Russian locale uses a comma separator. For example, 2345 m
                            // formats as 2,35 км, and offsets are rounded to whole metres.
                            search.text = String.format(
                                Locale("ru"),
                                "По дорогам: %.2f км · до дороги: %.0f / %.0f м",
                                value.meters / 1_000,
                                value.startOffset,
                                value.endOffset,
                            )
                        }
                    }
                } catch (error: Exception) {
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed && routeGeneration == generation) {
                            // The error's own message is shown, with a fixed text when it has
                            // none.
                            search.text = error.message ?: "Маршрут не найден"
                        }
                    }
                }
            }
        }
        actions.addView(Button(this).apply {
            text = "Маршрут А → Б"
            setOnClickListener { route(point("pickup"), point("destination")) }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // This button appears only for drivers. In the riding phase it targets the destination, in
        // any other phase the pickup.
        if (driverMode) actions.addView(Button(this).apply {
            text = if (options.optString("phase") == "riding") "К назначению" else "К подаче"
            setOnClickListener {
                val start = ownPosition ?: point("driver")
                val finish = if (options.optString("phase") == "riding") point("destination") else point("pickup")
                route(start, finish)
            }
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        root.addView(actions, 4)
        // Once the map is ready, a route is built automatically unless in selection mode. A driver
        // with a known start routes to the phase target; otherwise A → B runs only when both
        // points exist.
        map.onMapReady = setOnMapReady@{
            if (selection) return@setOnMapReady
            val start = ownPosition ?: point("driver")
            if (driverMode && start != null) route(start, if (options.optString("phase") == "riding") point("destination") else point("pickup"))
            else if (point("pickup") != null && point("destination") != null) {
                route(point("pickup"), point("destination"))
            }
        }

        if (selection) {
            root.addView(Button(this).apply {
                text = "Подтвердить точку в центре карты"
                setOnClickListener {
                    // Clicks are ignored until the centre or a suggestion has set a point.
                    val point = selected ?: return@setOnClickListener
                    // A point outside the downloaded map coverage is rejected before any result is
                    // produced.
                    if (!NavigationData.covered(applicationContext, RoutingGraph.Point(point.latitude, point.longitude))) {
                        Toast.makeText(this@OfflineMapActivity, "Выберите точку в области загруженных карт", Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    val graphPoint = RoutingGraph.Point(point.latitude, point.longitude)
                    val address = selectedAddress
                    NavigationData.worker.execute {
                        // The nearest lookup runs only when no search address is held. If it
                        // throws, the label is null instead of blocking the result.
                        val resolved = if (address == null) {
                            try { NavigationData.nearest(applicationContext, graphPoint) } catch (_: Exception) { null }
                        } else null
                        // When both sources are null, the label extra is null.
                        val label = address?.label ?: resolved?.let { "Рядом с: ${it.label}" }
                        runOnUiThread {
                            // The result is set only if the activity is still alive when the
                            // worker finishes.
                            if (!isFinishing && !isDestroyed) {
                                setResult(RESULT_OK, Intent()
                                    .putExtra("latitude", point.latitude)
                                    .putExtra("longitude", point.longitude)
                                    .putExtra("label", label))
                                finish()
                            }
                        }
                    }
                }
            })
        }
        // Only a fresh start adds the fragment; on recreation it is already restored into the
        // container.
        if (savedInstanceState == null) fragmentManager.beginTransaction().replace(7642, map).commit()
    }

    override fun onDestroy() {
        // Bumping both counters makes late worker results fail their generation checks. Clearing
        // the handler cancels a pending debounced search.
        searchGeneration++
        routeGeneration++
        ui.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun runSearch(query: EditText, suggestions: ListView, search: TextView, map: MapViewFragment) {
        val text = query.text.toString()
        // The generation is taken before the length check, so shortening the query below 2
        // characters still voids an earlier search in flight.
        val generation = ++searchGeneration
        // Queries shorter than 2 characters hide the list and skip the search.
        if (text.length < 2) {
            suggestions.visibility = View.GONE
            return
        }
        search.text = "Ищем адрес…"
        NavigationData.worker.execute {
            try {
                // The current selection, if any, is passed as the reference point.
                val results = NavigationData.search(
                    applicationContext,
                    text,
                    selected?.let { RoutingGraph.Point(it.latitude, it.longitude) },
                )
                runOnUiThread {
                    if (isFinishing || isDestroyed || searchGeneration != generation) return@runOnUiThread
                    suggestions.adapter = ArrayAdapter(
                        this,
                        android.R.layout.simple_list_item_1,
                        results.map { it.label },
                    )
                    suggestions.visibility = if (results.isEmpty()) View.GONE else View.VISIBLE
                    search.text = if (results.isEmpty()) "Адрес не найден в OSM. Выберите точку на карте." else "Нажмите подходящий адрес"
                    // The listener captures this exact results list, so the clicked index matches
                    // the labels the adapter shows.
                    suggestions.setOnItemClickListener { _, _, index, _ ->
                        val address = results[index]
                        selectedAddress = address
                        selected = LatLng(address.latitude, address.longitude)
                        map.focus(LatLng(address.latitude, address.longitude))
                        suggestions.visibility = View.GONE
                        search.text = address.label
                        // Picking an address hides the keyboard and clears focus, so the map is
                        // visible again.
                        val input = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                        input.hideSoftInputFromWindow(query.windowToken, 0)
                        query.clearFocus()
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // Only an unchanged generation shows the failure text, so a newer query is not
                    // overwritten.
                    if (!isFinishing && searchGeneration == generation) {
                        search.text = "Не удалось открыть локальный поиск. Выберите точку на карте."
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Listening happens only in driver mode with fine location granted. Otherwise gps stays
        // null and onStop has nothing to remove.
        if (!driverMode || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        gps = getSystemService(LocationManager::class.java)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            try {
                // A last known fix is used only if it is under 90 s old, giving a position before
                // the first update.
                gps?.getLastKnownLocation(provider)?.let { if (System.currentTimeMillis() - it.time < 90_000) onLocationChanged(it) }
                // Updates arrive at most every 3 s or 5 m. Each provider's exceptions are
                // swallowed, so one unavailable provider does not stop the other.
                gps?.requestLocationUpdates(provider, 3_000L, 5f, this)
            } catch (_: Exception) {
            }
        }
    }

    override fun onStop() {
        // Updates are removed and gps is cleared, so onStart re-registers from scratch.
        gps?.removeUpdates(this)
        gps = null
        super.onStop()
    }

    override fun onLocationChanged(location: Location) {
        ownPosition = LatLng(location.latitude, location.longitude)
        // The fragment refreshes its markers, and in driver mode the view finder now returns this
        // fix.
        mapFragment?.refreshPositions()
    }

    /**
     * Required by the listener interface; status changes are ignored, as are provider enable and
     * disable events below.
     */
    @Deprecated("Android legacy callback")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    override fun onProviderEnabled(provider: String) = Unit
    override fun onProviderDisabled(provider: String) = Unit
}
