/*
 * Registers the native TaxiMapView as a React Native view component named "TaxiMapView". React
 * Native calls createViewInstance for each mounted component and onDropViewInstance when it
 * unmounts. Between those two calls, each @ReactProp setter passes its JS prop value straight to
 * the matching TaxiMapView method. The exported event table maps the native "top…" event names the
 * view emits to the JS callback props that receive them.
 */
package ru.syrenia.maps

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.common.MapBuilder
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

import org.json.JSONException

/**
 * Фабрика для нативного вида [TaxiMapView].
 */
class TaxiMapViewManager(
  private val reactContext: ReactApplicationContext,
) : SimpleViewManager<TaxiMapView>() {

  /**
   * This string must match the component name the JavaScript side requests, or React Native cannot
   * find the view.
   */
  override fun getName() = "TaxiMapView"

  override fun createViewInstance(context: ThemedReactContext): TaxiMapView {
    return TaxiMapView(context)
  }

  override fun onDropViewInstance(view: TaxiMapView) {
    super.onDropViewInstance(view)
    // destroy runs after the base class has finished its own teardown, once for each unmounted
    // instance.
    view.destroy()
  }

  /* ---------------- Пропсы ---------------- */

  @ReactProp(name = "pickup")
  fun setPickup(view: TaxiMapView, pickup: ReadableMap?) = view.setPickup(pickup)

  /**
   * As with the other object and array props, a removed or unset prop arrives here as null and is
   * passed to the view unchanged.
   */
  @ReactProp(name = "destination")
  fun setDestination(view: TaxiMapView, dest: ReadableMap?) = view.setDestination(dest)

  @ReactProp(name = "waypoint")
  fun setWaypoint(view: TaxiMapView, wp: ReadableMap?) = view.setWaypoint(wp)

  @ReactProp(name = "driver")
  fun setDriver(view: TaxiMapView, driver: ReadableMap?) = view.setDriver(driver)

  @ReactProp(name = "nearbyVehicles")
  @Throws(JSONException::class)
  fun setNearbyVehicles(view: TaxiMapView, vehicles: ReadableArray?) =
    view.setNearbyVehicles(vehicles)

  @ReactProp(name = "routePoints")
  fun setRoutePoints(view: TaxiMapView, route: ReadableArray?) =
    view.setRoutePoints(route)

  @ReactProp(name = "routePhase")
  fun setRoutePhase(view: TaxiMapView, phase: String?) =
    view.setRoutePhase(phase)

  @ReactProp(name = "mode")
  fun setMode(view: TaxiMapView, mode: String?) =
    view.setMode(mode)

  /**
   * Because of defaultFloat, clearing the tilt prop calls this setter with 0 instead of leaving
   * the previous tilt in place.
   */
  @ReactProp(name = "tilt", defaultFloat = 0f)
  fun setTilt(view: TaxiMapView, tilt: Float) =
    view.setTilt(tilt)

  @ReactProp(name = "userLocation")
  fun setUserLocation(view: TaxiMapView, loc: ReadableMap?) =
    view.setUserLocation(loc)

  @ReactProp(name = "center")
  fun setCenter(view: TaxiMapView, center: ReadableMap?) =
    view.setCenter(center)

  /* ------------ Публикуем события ------------ */

  /** Обязательно вернуть события то же имя, что слушаешь в RN */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    hashMapOf(
      "topMapMoving"   to MapBuilder.of("registrationName", "onMapMoving"),
      "topCenterChange" to MapBuilder.of("registrationName", "onCenterChange"),
      "topMapReady"    to MapBuilder.of("registrationName", "onMapReady"),
      "topMapClick"    to MapBuilder.of("registrationName", "onMapClick"),
    )
}
