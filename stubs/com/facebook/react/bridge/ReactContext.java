// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final List<ActivityEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, JavaScriptModule> jsModules = new HashMap<>();
  /**
   * Held strongly here; React Native's own ReactContext keeps the current activity behind a
   * WeakReference.
   */
  private Activity currentActivity;

  public ReactContext(Context base) { super(base); }

  public Activity getCurrentActivity() { return currentActivity; }

  public void setCurrentActivity(Activity activity) { currentActivity = activity; }

  public void addActivityEventListener(ActivityEventListener listener) { listeners.add(listener); }

  public void removeActivityEventListener(ActivityEventListener listener) { listeners.remove(listener); }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener listener : listeners) listener.onActivityResult(activity, requestCode, resultCode, data);
  }

  /** Whatever plays JavaScript registers the modules that receive native calls. */
  public <T extends JavaScriptModule> void setJSModule(Class<T> type, T module) { jsModules.put(type, module); }

  public <T extends JavaScriptModule> T getJSModule(Class<T> type) { return type.cast(jsModules.get(type)); }
}
