// Stand-in for Expo (part of the JavaScript host; its runtime is native code that cannot run on the JVM).
package expo.modules;

import android.app.Application;
import android.content.res.Configuration;

/** Expo hands these calls to the lifecycle listeners of its linked modules; none are linked here. */
public final class ApplicationLifecycleDispatcher {
  private ApplicationLifecycleDispatcher() {}

  public static void onApplicationCreate(Application application) {}

  public static void onConfigurationChanged(Application application, Configuration newConfig) {}
}
