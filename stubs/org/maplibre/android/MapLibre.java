// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
  private static MapLibre instance;

  private MapLibre() {}

  public static synchronized MapLibre getInstance(Context context) {
    if (instance == null) instance = new MapLibre();
    return instance;
  }
}
