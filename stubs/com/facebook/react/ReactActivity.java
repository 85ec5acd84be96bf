// Stand-in for React Native (the JavaScript host; its runtime is native code that cannot run on the JVM).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** An activity that hands its lifecycle, results and back presses to its ReactActivityDelegate. */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() { return null; }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    delegate.onActivityResult(requestCode, resultCode, data);
  }

  /** No JavaScript back handler runs here, so every back press takes the default path. */
  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
