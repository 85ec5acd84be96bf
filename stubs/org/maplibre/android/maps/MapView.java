// Stand-in for MapLibre Native (the map renderer; native code): it keeps the map's state and draws no tiles.
package org.maplibre.android.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/** A plain background where the tiles would be; a drag moves the camera, a tap clicks the map. */
public class MapView extends FrameLayout {
  private final MapLibreMap map = new MapLibreMap(this);
  private float lastX, lastY;
  private boolean dragged, destroyed;

  public MapView(Context context) {
    super(context);
    setBackgroundColor(Color.rgb(32, 38, 42));
  }

  public void getMapAsync(OnMapReadyCallback callback) {
    new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragged = false;
        break;
      case MotionEvent.ACTION_MOVE:
        map.drag(event.getX() - lastX, event.getY() - lastY, !dragged);
        dragged = true;
        break;
      case MotionEvent.ACTION_UP:
        if (dragged) map.idle();
        else map.click(event.getX(), event.getY());
        break;
    }
    lastX = event.getX();
    lastY = event.getY();
    return true;
  }

  public void onCreate(Bundle savedInstanceState) {}

  public void onStart() {
    if (destroyed) throw new IllegalStateException("MapView started after onDestroy");
  }

  public void onResume() {}

  public void onPause() {}

  public void onStop() {}

  public void onLowMemory() {}

  public void onSaveInstanceState(Bundle outState) {}

  public void onDestroy() { destroyed = true; }
}
