package ru.syrenia;

import android.content.res.AssetManager;
import java.io.IOException;
import java.util.Arrays;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

/**
 * Plays Android's asset listing: Robolectric lists the files of a nested asset folder under its
 * parent ("icons/driver.png"), where Android lists the folder itself ("icons").
 */
@Implements(AssetManager.class)
public class ShadowAssetFolders extends ShadowArscAssetManager14 {
  @Implementation
  protected static String[] nativeList(long ptr, String path) throws IOException {
    String[] names = ShadowArscAssetManager14.nativeList(ptr, path);
    return names == null ? null : Arrays.stream(names).map(name -> name.split("/")[0]).distinct().toArray(String[]::new);
  }
}
