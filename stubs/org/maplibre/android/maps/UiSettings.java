// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.maps;

public final class UiSettings {
  public void setAttributionEnabled(boolean enabled) {}

  public void setLogoEnabled(boolean enabled) {}

  public void setRotateGesturesEnabled(boolean enabled) {}

  public void setTiltGesturesEnabled(boolean enabled) {}
}
