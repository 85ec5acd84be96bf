// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a module method that JavaScript may call. */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {}
