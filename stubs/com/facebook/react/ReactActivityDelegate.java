// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Takes reactHost from the ReactApplication and joins the activity to it. */
public class ReactActivityDelegate {
  private final Activity activity;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) activity.getApplication()).getReactHost();
  }

  public void onCreate(Bundle savedInstanceState) { getReactHost().onHostResume(activity); }

  public void onResume() { getReactHost().onHostResume(activity); }

  public void onDestroy() { getReactHost().onHostDestroy(activity); }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    getReactHost().getCurrentReactContext().onActivityResult(activity, requestCode, resultCode, data);
  }
}
