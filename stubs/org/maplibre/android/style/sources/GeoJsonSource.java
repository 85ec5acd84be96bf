// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.sources;

/** Keeps the last GeoJSON set on it. */
public class GeoJsonSource extends Source {
  private String geoJson;

  public GeoJsonSource(String id, String geoJson) {
    super(id);
    this.geoJson = geoJson;
  }

  public void setGeoJson(String geoJson) { this.geoJson = geoJson; }

  public String getGeoJson() { return geoJson; }
}
