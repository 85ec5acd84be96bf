// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

/** A style layer: its id, its source and the properties set on it. */
public abstract class Layer {
  private final String id;
  private final String sourceId;
  private final Map<String, Object> properties = new LinkedHashMap<>();

  protected Layer(String id, String sourceId) {
    this.id = id;
    this.sourceId = sourceId;
  }

  public String getId() { return id; }

  public Object getProperty(String name) { return properties.get(name); }

  public void setProperties(PropertyValue<?>... values) {
    for (PropertyValue<?> value : values) properties.put(value.name, value.value);
  }

  public Layer withProperties(PropertyValue<?>... values) {
    setProperties(values);
    return this;
  }
}
