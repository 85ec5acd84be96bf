// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.annotations;

import android.content.Context;
import android.graphics.Bitmap;

public final class IconFactory {
  private static final IconFactory instance = new IconFactory();

  public static IconFactory getInstance(Context context) { return instance; }

  public Icon fromBitmap(Bitmap bitmap) { return new Icon(bitmap); }
}
