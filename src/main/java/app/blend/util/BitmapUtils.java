package app.blend.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public final class BitmapUtils {
  private BitmapUtils() {
  }

  /**
   * A mirrored copy of the bitmap, across the vertical axis when horizontal is set and across the
   * horizontal axis when vertical is set.
   */
  public static Bitmap flip(Bitmap bitmap, boolean horizontal, boolean vertical) {
    Matrix matrix = new Matrix();
    matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
  }
}
