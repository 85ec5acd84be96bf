// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.ArrayList;
import java.util.List;

/** Joins the packages to one ReactApplicationContext, as React Native's host does. */
public class ReactHost {
  private final Context application;
  private final List<ReactPackage> packages;
  private ReactApplicationContext context;
  private final List<NativeModule> nativeModules = new ArrayList<>();
  private final List<ViewManager<?, ?>> viewManagers = new ArrayList<>();

  public ReactHost(Context application, List<ReactPackage> packages) {
    this.application = application;
    this.packages = packages;
  }

  /** Creates the context, modules and view managers once, and makes the activity current. */
  public void onHostResume(Activity activity) {
    if (context == null) {
      context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : packages) {
        nativeModules.addAll(reactPackage.createNativeModules(context));
        viewManagers.addAll(reactPackage.createViewManagers(context));
      }
    }
    context.setCurrentActivity(activity);
  }

  public void onHostDestroy(Activity activity) {
    if (context != null && context.getCurrentActivity() == activity) context.setCurrentActivity(null);
  }

  /** Invalidates every native module, as React Native does when the host is destroyed. */
  public void destroy() {
    for (NativeModule module : nativeModules) module.invalidate();
    nativeModules.clear();
    viewManagers.clear();
    context = null;
  }

  public ReactApplicationContext getCurrentReactContext() { return context; }

  public NativeModule getNativeModule(String name) {
    for (NativeModule module : nativeModules) if (module.getName().equals(name)) return module;
    return null;
  }

  public ViewManager<?, ?> getViewManager(String name) {
    for (ViewManager<?, ?> manager : viewManagers) if (manager.getName().equals(name)) return manager;
    return null;
  }
}
