// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react

/** The application that holds the React host; the activity's delegate takes the host from it. */
interface ReactApplication {
  val reactHost: ReactHost
}
