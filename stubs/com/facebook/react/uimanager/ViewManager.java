// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

/** Creates native views for JavaScript components and applies their props by @ReactProp name. */
public abstract class ViewManager<T extends View, C> {
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext context);

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() { return null; }

  /** The view gets the component's tag as its id, so its events name it. */
  public T createView(int tag, ThemedReactContext context) {
    T view = createViewInstance(context);
    view.setId(tag);
    return view;
  }

  /** Called when JavaScript unmounts the view. */
  public void onDropViewInstance(T view) {}

  /** A prop that is missing or null gets null, or the annotation's default for a float. */
  public void updateProperties(T view, Map<String, Object> props) throws Exception {
    for (Method method : getClass().getMethods()) {
      ReactProp prop = method.getAnnotation(ReactProp.class);
      if (prop == null || !props.containsKey(prop.name())) continue;
      Object value = props.get(prop.name());
      if (method.getParameterTypes()[1] == float.class) {
        value = value == null ? prop.defaultFloat() : ((Number) value).floatValue();
      }
      method.invoke(this, view, value);
    }
  }
}
