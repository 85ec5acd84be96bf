// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.geometry;

import java.util.Objects;

/** A point in degrees; equal coordinates make equal points. */
public class LatLng {
  private final double latitude;
  private final double longitude;

  public LatLng(double latitude, double longitude) {
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getLatitude() { return latitude; }

  public double getLongitude() { return longitude; }

  @Override
  public boolean equals(Object other) {
    return other instanceof LatLng && ((LatLng) other).latitude == latitude && ((LatLng) other).longitude == longitude;
  }

  @Override
  public int hashCode() { return Objects.hash(latitude, longitude); }

  @Override
  public String toString() { return "LatLng(" + latitude + ", " + longitude + ")"; }
}
