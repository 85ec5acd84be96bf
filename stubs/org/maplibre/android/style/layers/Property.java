// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.layers;

public final class Property {
  private Property() {}

  public static final String LINE_JOIN_ROUND = "round";
  public static final String LINE_CAP_ROUND = "round";
  public static final String SYMBOL_PLACEMENT_LINE = "line";
  public static final String ICON_ROTATION_ALIGNMENT_MAP = "map";
  public static final String ICON_PITCH_ALIGNMENT_MAP = "map";
  public static final String ICON_ANCHOR_BOTTOM = "bottom";
}
