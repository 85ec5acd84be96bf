// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.sources;

public abstract class Source {
  private final String id;

  protected Source(String id) { this.id = id; }

  public String getId() { return id; }
}
