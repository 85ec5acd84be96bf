// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.layers;

public class LineLayer extends Layer {
  public LineLayer(String id, String sourceId) { super(id, sourceId); }
}
