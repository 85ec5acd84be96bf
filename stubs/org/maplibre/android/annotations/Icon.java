// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.annotations;

import android.graphics.Bitmap;

public class Icon {
  private final Bitmap bitmap;

  Icon(Bitmap bitmap) { this.bitmap = bitmap; }

  public Bitmap getBitmap() { return bitmap; }
}
