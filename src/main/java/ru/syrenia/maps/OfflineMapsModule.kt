/*
 * Exposes offline address search, routing, reverse lookup and a map screen to JavaScript as
 * promise-based methods. The three lookups run on NavigationData.worker rather than the calling
 * thread. Each converts its results into bridge maps and arrays, and rejects with its own error
 * code on any exception. open keeps its promise in pending, starts OfflineMapActivity for a
 * result, and onActivityResult settles that promise with the chosen place or null. invalidate
 * settles any outstanding promise with null and detaches the module's activity listener.
 */
package ru.syrenia.maps

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class OfflineMapsModule(
  private val context: ReactApplicationContext,
) : ReactContextBaseJavaModule(context), ActivityEventListener {
  /**
   * Holds the promise of the one open call awaiting a result; while it is non-null, further open
   * calls are rejected, until onActivityResult, a failed launch or invalidate clears it.
   */
  private var pending: Promise? = null

  init {
    // Without this registration onActivityResult would never receive the map screen's result;
    // invalidate undoes it.
    context.addActivityEventListener(this)
  }

  override fun getName(): String = "OfflineMaps"

  @ReactMethod
  fun searchAddress(query: String, centerLat: Double, centerLon: Double, promise: Promise) {
    NavigationData.worker.execute {
      try {
        // A NaN or infinite coordinate means no search centre, so search receives null instead of
        // a point.
        val center = if (centerLat.isFinite() && centerLon.isFinite()) {
          RoutingGraph.Point(centerLat, centerLon)
        } else {
          null
        }
        val records = NavigationData.search(context.applicationContext, query, center)
        val result = Arguments.createArray()
        records.forEach { record ->
          result.pushMap(Arguments.createMap().apply {
            putString("label", record.label)
            putBoolean("alternative", record.alternative)
            putDouble("latitude", record.latitude)
            putDouble("longitude", record.longitude)
          })
        }
        // Entries keep the order search returned them in, and no matches resolve to an empty
        // array.
        promise.resolve(result)
      } catch (error: Exception) {
        promise.reject("SEARCH_ERROR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun calculateRoute(
    startLatitude: Double,
    startLongitude: Double,
    endLatitude: Double,
    endLongitude: Double,
    promise: Promise,
  ) {
    NavigationData.worker.execute {
      try {
        val route = NavigationData.route(
          context.applicationContext,
          RoutingGraph.Point(startLatitude, startLongitude),
          RoutingGraph.Point(endLatitude, endLongitude),
        )
        // Travel time estimated at an average speed of 8.5 m/s
        val seconds = route.meters / 8.5
        // For example, a 1700 m route gives 200 seconds, and both values feed the fare.
        val fare = RoutingGraph.calculateFareRubles(route.meters, seconds)
        promise.resolve(Arguments.createMap().apply {
          putDouble("meters", route.meters)
          putDouble("seconds", seconds)
          putInt("fareRubles", fare)
          putDouble("startOffset", route.startOffset)
          putDouble("endOffset", route.endOffset)
          val points = Arguments.createArray()
          route.points.forEach { point ->
            points.pushMap(Arguments.createMap().apply {
              putDouble("latitude", point.latitude)
              putDouble("longitude", point.longitude)
            })
          }
          putArray("points", points)
        })
      } catch (error: Exception) {
        promise.reject("ROUTE_ERROR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun getNearestAddress(latitude: Double, longitude: Double, promise: Promise) {
    NavigationData.worker.execute {
      try {
        val record = NavigationData.nearest(
          context.applicationContext,
          RoutingGraph.Point(latitude, longitude),
        )
        // When nothing is found the promise resolves with null instead of being rejected.
        if (record == null) {
          promise.resolve(null)
          return@execute
        }
        promise.resolve(Arguments.createMap().apply {
          putString("label", record.label)
          putDouble("latitude", record.latitude)
          putDouble("longitude", record.longitude)
        })
      } catch (error: Exception) {
        promise.reject("NEAREST_ERROR", error.message, error)
      }
    }
  }

  @ReactMethod
  fun open(options: String, promise: Promise) {
    // With no current activity there is nothing to launch the map from, so the call fails at once.
    val activity = context.currentActivity ?: run {
      promise.reject("NO_ACTIVITY", "Откройте приложение")
      return
    }
    if (pending != null) {
      promise.reject("BUSY", "Карта уже открыта")
      return
    }
    // The promise is stored before posting to the UI thread, so an open call arriving in between
    // is already rejected as busy.
    pending = promise
    activity.runOnUiThread {
      try {
        activity.startActivityForResult(
          Intent(activity, OfflineMapActivity::class.java).putExtra("options", options),
          REQUEST_CODE,
        )
      } catch (error: Exception) {
        // Clearing pending after a failed launch lets later open calls proceed.
        pending = null
        promise.reject("MAP_OPEN", error)
      }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results carrying other request codes are ignored.
    if (requestCode != REQUEST_CODE) return
    val promise = pending
    // pending is cleared before resolving so that a new open can start straight away.
    pending = null
    // A cancelled screen or missing data resolves with null rather than an error.
    if (resultCode != Activity.RESULT_OK || data == null) {
      promise?.resolve(null)
      return
    }
    promise?.resolve(Arguments.createMap().apply {
      data.getStringExtra("label")?.also { putString("label", it) }
      // Missing coordinate extras fall back to 0.0.
      putDouble("latitude", data.getDoubleExtra("latitude", 0.0))
      putDouble("longitude", data.getDoubleExtra("longitude", 0.0))
    })
  }

  override fun onNewIntent(intent: Intent) = Unit

  override fun invalidate() {
    // Teardown settles any outstanding open with null so the JavaScript caller is not left
    // waiting.
    pending?.resolve(null)
    pending = null
    context.removeActivityEventListener(this)
    super.invalidate()
  }

  companion object {
    private const val REQUEST_CODE = 7641
  }
}
