// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
  void onMapReady(MapLibreMap map);
}
