// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.camera;

/** Computes the camera that follows the current one. */
public interface CameraUpdate {
  CameraPosition getCameraPosition(CameraPosition current);
}
