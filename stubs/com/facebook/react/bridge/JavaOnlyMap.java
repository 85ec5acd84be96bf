// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

import java.util.HashMap;

/** A plain Java map that is both writable and readable. */
public class JavaOnlyMap extends HashMap<String, Object> implements WritableMap {
  @Override public boolean hasKey(String name) { return containsKey(name); }
  @Override public boolean isNull(String name) { return get(name) == null; }
  @Override public boolean getBoolean(String name) { return (Boolean) get(name); }
  @Override public double getDouble(String name) { return ((Number) get(name)).doubleValue(); }
  @Override public void putString(String key, String value) { put(key, value); }
  @Override public void putBoolean(String key, boolean value) { put(key, value); }
  @Override public void putDouble(String key, double value) { put(key, value); }
  @Override public void putInt(String key, int value) { put(key, value); }
  @Override public void putArray(String key, ReadableArray value) { put(key, value); }
}
