// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
  public final String name;
  public final T value;

  public PropertyValue(String name, T value) {
    this.name = name;
    this.value = value;
  }
}
