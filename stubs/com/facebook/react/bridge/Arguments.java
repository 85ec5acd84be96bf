// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() { return new JavaOnlyMap(); }

  public static WritableArray createArray() { return new JavaOnlyArray(); }
}
