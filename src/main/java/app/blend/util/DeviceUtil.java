package app.blend.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Device facts and the bitmap and stream helpers that every screen shares.
 */
public final class DeviceUtil {
  /**
   * The screen width read by init, or 0 before it runs.
   */
  private static int screenWidth;

  private DeviceUtil() {
  }

  public static void init(Context context) {
    screenWidth = context.getResources().getDisplayMetrics().widthPixels;
  }

  public static boolean isExternalStorageAvailable() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  public static int getScreenWidth(Context context) {
    return screenWidth > 0 ? screenWidth : context.getResources().getDisplayMetrics().widthPixels;
  }

  /**
   * Decodes a photo no wider than maxSize, keeping its aspect ratio; null when the file does not
   * decode.
   */
  public static Bitmap loadScaledBitmap(File file, int maxSize) {
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    int sampleSize = 1;
    while (options.outWidth / (sampleSize * 2) >= maxSize) {
      sampleSize *= 2;
    }
    options.inJustDecodeBounds = false;
    options.inSampleSize = sampleSize;
    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    if (bitmap == null || bitmap.getWidth() <= maxSize) {
      return bitmap;
    }
    return scaleBitmap(bitmap, maxSize, bitmap.getHeight() * maxSize / bitmap.getWidth());
  }

  public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
    return Bitmap.createScaledBitmap(bitmap, width, height, true);
  }

  public static void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) {
      out.write(buffer, 0, read);
    }
  }
}
