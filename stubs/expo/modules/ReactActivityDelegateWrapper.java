// Stand-in for Expo (part of the JavaScript host; its runtime is native code that cannot run on the JVM).
package expo.modules;

import android.content.Intent;
import android.os.Bundle;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

/** Wraps the app's delegate and passes every call on to it. */
public class ReactActivityDelegateWrapper extends ReactActivityDelegate {
  private final ReactActivityDelegate delegate;

  public ReactActivityDelegateWrapper(ReactActivity activity, boolean isNewArchitectureEnabled, ReactActivityDelegate delegate) {
    super(activity, null);
    this.delegate = delegate;
  }

  @Override public void onCreate(Bundle savedInstanceState) { delegate.onCreate(savedInstanceState); }
  @Override public void onResume() { delegate.onResume(); }
  @Override public void onDestroy() { delegate.onDestroy(); }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    delegate.onActivityResult(requestCode, resultCode, data);
  }
}
