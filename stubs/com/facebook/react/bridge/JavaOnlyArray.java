// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.ArrayList;

/** A plain Java list that is both writable and readable. */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
  @Override public ReadableMap getMap(int index) { return get(index) instanceof ReadableMap ? (ReadableMap) get(index) : null; }
  @Override public void pushMap(ReadableMap value) { add(value); }
}
