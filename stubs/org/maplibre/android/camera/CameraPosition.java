// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.camera;

import org.maplibre.android.geometry.LatLng;

public final class CameraPosition {
  public final LatLng target;
  public final double zoom;
  public final double tilt;
  public final double bearing;
  /** Left, top, right and bottom, in pixels, of the last bounds fit. */
  public final double[] padding;

  CameraPosition(LatLng target, double zoom, double tilt, double bearing, double[] padding) {
    this.target = target;
    this.zoom = zoom;
    this.tilt = tilt;
    this.bearing = bearing;
    this.padding = padding;
  }

  public static final class Builder {
    private LatLng target;
    private double zoom, tilt, bearing;
    private double[] padding = new double[4];

    public Builder() {}

    public Builder(CameraPosition position) {
      if (position == null) return;
      target = position.target;
      zoom = position.zoom;
      tilt = position.tilt;
      bearing = position.bearing;
      padding = position.padding;
    }

    public Builder target(LatLng target) { this.target = target; return this; }

    public Builder zoom(double zoom) { this.zoom = zoom; return this; }

    public Builder tilt(double tilt) { this.tilt = tilt; return this; }

    public Builder bearing(double bearing) { this.bearing = bearing; return this; }

    Builder padding(double... padding) { this.padding = padding; return this; }

    public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing, padding); }
  }
}
