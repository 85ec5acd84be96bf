// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.defaults;

import com.facebook.react.common.ReleaseLevel;

public final class DefaultNewArchitectureEntryPoint {
  private DefaultNewArchitectureEntryPoint() {}

  public static ReleaseLevel releaseLevel = ReleaseLevel.STABLE;
  public static boolean fabricEnabled = true;
}
