// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

public final class CameraUpdateFactory {
  private CameraUpdateFactory() {}

  public static CameraUpdate newCameraPosition(CameraPosition position) { return current -> position; }

  public static CameraUpdate newLatLngZoom(LatLng target, double zoom) {
    return current -> new CameraPosition.Builder(current).target(target).zoom(zoom).build();
  }

  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
    return newLatLngBounds(bounds, padding, padding, padding, padding);
  }

  /** Centres the camera on the bounds and keeps the padding. */
  public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int left, int top, int right, int bottom) {
    return current -> new CameraPosition.Builder(current).target(bounds.getCenter()).padding(left, top, right, bottom).build();
  }
}
