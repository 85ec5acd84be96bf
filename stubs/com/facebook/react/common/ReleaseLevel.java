// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.common;

public enum ReleaseLevel { EXPERIMENTAL, CANARY, STABLE }
