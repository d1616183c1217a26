package app.blend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads the photos that arts name from the app's assets/photos.
 */
public final class BitmapLoader {
  private BitmapLoader() {
  }

  /**
   * The named photo, or null when there is none.
   */
  public static Bitmap load(Context context, String name) {
    if (name == null) {
      return null;
    }
    try (InputStream in = context.getAssets().open("photos/" + name)) {
      return BitmapFactory.decodeStream(in);
    } catch (IOException e) {
      return null;
    }
  }
}
