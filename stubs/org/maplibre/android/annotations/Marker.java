// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.annotations;

import org.maplibre.android.geometry.LatLng;

public class Marker {
  private LatLng position;
  private final String title;
  private final Icon icon;

  Marker(MarkerOptions options) {
    position = options.position;
    title = options.title;
    icon = options.icon;
  }

  public LatLng getPosition() { return position; }

  public void setPosition(LatLng position) { this.position = position; }

  public String getTitle() { return title; }

  public Icon getIcon() { return icon; }
}
