// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class MarkerOptions {
  LatLng position;
  String title;
  Icon icon;

  public MarkerOptions position(LatLng position) { this.position = position; return this; }

  public MarkerOptions title(String title) { this.title = title; return this; }

  public MarkerOptions icon(Icon icon) { this.icon = icon; return this; }

  public Marker getMarker() { return new Marker(this); }
}
