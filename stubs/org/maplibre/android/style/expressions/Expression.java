// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.expressions;

/** A style expression, kept as its JSON text. */
public class Expression {
  private final String json;

  private Expression(String json) { this.json = json; }

  public static Expression get(String key) { return new Expression("[\"get\",\"" + key + "\"]"); }

  @Override
  public String toString() { return json; }
}
