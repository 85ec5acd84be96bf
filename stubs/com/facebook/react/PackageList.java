// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react;

import android.app.Application;
import java.util.ArrayList;

/** The autolinked packages: none are linked here. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() { return new ArrayList<>(); }
}
