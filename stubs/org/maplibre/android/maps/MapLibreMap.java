// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;

/** Keeps the camera, markers and style; camera moves call the move-started and idle listeners. */
public class MapLibreMap {
  private final MapView view;
  private final UiSettings uiSettings = new UiSettings();
  private final List<Marker> markers = new ArrayList<>();
  private final List<OnCameraMoveStartedListener> moveStartedListeners = new ArrayList<>();
  private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
  private final List<OnMapClickListener> clickListeners = new ArrayList<>();
  private CameraPosition camera = new CameraPosition.Builder().target(new LatLng(0, 0)).build();
  private Style style;

  MapLibreMap(MapView view) { this.view = view; }

  public CameraPosition getCameraPosition() { return camera; }

  public void setCameraPosition(CameraPosition position) { moveCamera(CameraUpdateFactory.newCameraPosition(position)); }

  public void moveCamera(CameraUpdate update) { move(update, OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION); }

  public void animateCamera(CameraUpdate update) { animateCamera(update, 300); }

  /**
   * The duration is ignored here: the camera jumps at once, and the move-started and idle
   * listeners both run before this returns, whereas MapLibre animates over the given time and
   * reports idle only once the animation ends.
   */
  public void animateCamera(CameraUpdate update, int durationMs) { move(update, OnCameraMoveStartedListener.REASON_API_ANIMATION); }

  private void move(CameraUpdate update, int reason) {
    camera = update.getCameraPosition(camera);
    started(reason);
    idle();
  }

  private void started(int reason) {
    for (OnCameraMoveStartedListener listener : new ArrayList<>(moveStartedListeners)) listener.onCameraMoveStarted(reason);
  }

  void idle() {
    for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
  }

  /** Degrees of longitude per pixel at the current zoom (512 px world at zoom 0). */
  private double degreesPerPixel() { return 360.0 / (512 * Math.pow(2, camera.zoom)); }

  /** The point under a pixel of the map view. */
  LatLng pointAt(float x, float y) {
    double scale = degreesPerPixel();
    LatLng target = camera.target;
    return new LatLng(
        target.getLatitude() - (y - view.getHeight() / 2f) * scale * Math.cos(Math.toRadians(target.getLatitude())),
        target.getLongitude() + (x - view.getWidth() / 2f) * scale);
  }

  /** A drag by (dx, dy) pixels moves the map with the finger: the camera goes the other way. */
  void drag(float dx, float dy, boolean first) {
    camera = CameraUpdateFactory.newLatLngZoom(pointAt(view.getWidth() / 2f - dx, view.getHeight() / 2f - dy), camera.zoom)
        .getCameraPosition(camera);
    if (first) started(OnCameraMoveStartedListener.REASON_API_GESTURE);
  }

  void click(float x, float y) {
    LatLng point = pointAt(x, y);
    for (OnMapClickListener listener : new ArrayList<>(clickListeners)) if (listener.onMapClick(point)) return;
  }

  public UiSettings getUiSettings() { return uiSettings; }

  public Style getStyle() { return style; }

  /** Loads the style and calls back on the main thread. */
  public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
    new Handler(Looper.getMainLooper()).post(() -> {
      style = builder.build();
      callback.onStyleLoaded(style);
    });
  }

  public Marker addMarker(MarkerOptions options) {
    Marker marker = options.getMarker();
    markers.add(marker);
    return marker;
  }

  public void removeMarker(Marker marker) { markers.remove(marker); }

  public List<Marker> getMarkers() { return new ArrayList<>(markers); }

  public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { moveStartedListeners.add(listener); }

  public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }

  public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }

  public interface OnCameraMoveStartedListener {
    int REASON_API_GESTURE = 1;
    int REASON_DEVELOPER_ANIMATION = 2;
    int REASON_API_ANIMATION = 3;

    void onCameraMoveStarted(int reason);
  }

  public interface OnCameraIdleListener {
    void onCameraIdle();
  }

  public interface OnMapClickListener {
    boolean onMapClick(LatLng point);
  }
}
