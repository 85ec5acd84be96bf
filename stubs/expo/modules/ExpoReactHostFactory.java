// Stand-in for Expo (part of the JavaScript host; its runtime is native code that cannot run on the JVM).
package expo.modules;

import android.content.Context;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import java.util.List;

public final class ExpoReactHostFactory {
  private ExpoReactHostFactory() {}

  public static ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList) {
    return new ReactHost(context, packageList);
  }
}
