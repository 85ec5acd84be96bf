// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.maps;

import android.graphics.Bitmap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.Source;

/** A loaded style: its JSON, and the sources, layers and images added to it. */
public class Style {
  private final String json;
  private final Map<String, Source> sources = new LinkedHashMap<>();
  private final Map<String, Layer> layers = new LinkedHashMap<>();
  private final Map<String, Bitmap> images = new LinkedHashMap<>();

  Style(String json) { this.json = json; }

  public String getJson() { return json; }

  public void addSource(Source source) { sources.put(source.getId(), source); }

  public void addLayer(Layer layer) { layers.put(layer.getId(), layer); }

  public void addImage(String name, Bitmap image) { images.put(name, image); }

  @SuppressWarnings("unchecked")
  public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

  @SuppressWarnings("unchecked")
  public <T extends Layer> T getLayerAs(String id) { return (T) layers.get(id); }

  public interface OnStyleLoaded {
    void onStyleLoaded(Style style);
  }

  public static class Builder {
    private String json;

    public Builder fromJson(String json) { this.json = json; return this; }

    Style build() { return new Style(json); }
  }
}
