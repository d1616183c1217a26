/*
 * Each share call writes the bitmap as a PNG named name.png inside cacheDir/folder, replacing any
 * earlier file of that name. Only after the stream has closed does it ask FileProvider for a Uri
 * under the authority "<package>.provider". A failed write is logged, and the callback is then
 * skipped.
 */
package app.blend.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a picture to the app's cache and hands its content Uri, from the app's FileProvider, to
 * the callback.
 */
public class ShareHelper {
  public interface ShareCallback {
    void onUriReady(Uri uri);
  }

  private final Activity activity;
  private final ShareCallback callback;

  public ShareHelper(Activity activity, ShareCallback callback) {
    this.activity = activity;
    this.callback = callback;
  }

  public void share(String folder, String name, Bitmap bitmap) {
    File dir = new File(activity.getCacheDir(), folder);
    dir.mkdirs();
    File file = new File(dir, name + ".png");
    // If the folder could not be made, opening the file throws FileNotFoundException, which is an
    // IOException and so lands in the catch.
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
      Log.e("ShareHelper", "share", e);
      return;
    }
    callback.onUriReady(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file));
  }
}
