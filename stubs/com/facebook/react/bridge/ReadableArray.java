// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

public interface ReadableArray {
  int size();

  ReadableMap getMap(int index);
}
