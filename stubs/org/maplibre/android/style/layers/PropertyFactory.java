// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.style.layers;

import org.maplibre.android.style.expressions.Expression;

/** Makes the named layout and paint properties of MapLibre's style specification. */
public final class PropertyFactory {
  private PropertyFactory() {}

  public static PropertyValue<String> lineColor(String value) { return new PropertyValue<>("line-color", value); }
  /**
   * This stub stores the int unchanged as an Integer value, whereas MapLibre's version turns a
   * colour int into an rgba colour string and returns a String-typed value.
   */
  public static PropertyValue<Integer> lineColor(int value) { return new PropertyValue<>("line-color", value); }
  public static PropertyValue<Float> lineWidth(Float value) { return new PropertyValue<>("line-width", value); }
  public static PropertyValue<Float> lineOpacity(Float value) { return new PropertyValue<>("line-opacity", value); }
  public static PropertyValue<String> lineJoin(String value) { return new PropertyValue<>("line-join", value); }
  public static PropertyValue<String> lineCap(String value) { return new PropertyValue<>("line-cap", value); }
  public static PropertyValue<String> fillColor(String value) { return new PropertyValue<>("fill-color", value); }
  public static PropertyValue<Float> fillOpacity(Float value) { return new PropertyValue<>("fill-opacity", value); }
  public static PropertyValue<String> symbolPlacement(String value) { return new PropertyValue<>("symbol-placement", value); }
  public static PropertyValue<Float> symbolSpacing(Float value) { return new PropertyValue<>("symbol-spacing", value); }
  public static PropertyValue<String> iconImage(String value) { return new PropertyValue<>("icon-image", value); }
  public static PropertyValue<Float> iconSize(Float value) { return new PropertyValue<>("icon-size", value); }
  public static PropertyValue<Float> iconRotate(Float value) { return new PropertyValue<>("icon-rotate", value); }
  public static PropertyValue<Expression> iconRotate(Expression value) { return new PropertyValue<>("icon-rotate", value); }
  public static PropertyValue<String> iconRotationAlignment(String value) { return new PropertyValue<>("icon-rotation-alignment", value); }
  public static PropertyValue<String> iconPitchAlignment(String value) { return new PropertyValue<>("icon-pitch-alignment", value); }
  public static PropertyValue<Boolean> iconKeepUpright(Boolean value) { return new PropertyValue<>("icon-keep-upright", value); }
  public static PropertyValue<Boolean> iconAllowOverlap(Boolean value) { return new PropertyValue<>("icon-allow-overlap", value); }
  public static PropertyValue<Boolean> iconIgnorePlacement(Boolean value) { return new PropertyValue<>("icon-ignore-placement", value); }
  public static PropertyValue<String> iconAnchor(String value) { return new PropertyValue<>("icon-anchor", value); }
  public static PropertyValue<Float[]> iconOffset(Float[] value) { return new PropertyValue<>("icon-offset", value); }
  public static PropertyValue<Float> iconOpacity(Float value) { return new PropertyValue<>("icon-opacity", value); }
}
