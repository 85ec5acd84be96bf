// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

/** An interface whose calls go to JavaScript. */
public interface JavaScriptModule {}
