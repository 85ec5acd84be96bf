// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
  private ReactNativeApplicationEntryPoint() {}

  /** React Native loads its native libraries here; the stand-in has none to load. */
  public static void loadReactNative(Context context) {}
}
