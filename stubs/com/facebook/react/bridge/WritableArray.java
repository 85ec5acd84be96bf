// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
  void pushMap(ReadableMap value);
}
