package com.talvetor.blender;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;

import com.talvetor.crop.CropActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

/**
 * Makes the Robolectric device a phone's: external storage mounted, and the content providers of
 * the app's manifest running, as the system starts them with the app. Also what a user sees and
 * leaves behind: the screen drawn, the photo in the workspace, the picture that Save writes.
 */
final class TestDevice {
  /**
   * Background tasks wait here until settle runs them, after the first frames: a photo takes longer
   * to decode than the screen takes to show.
   */
  private static PausedExecutorService background;

  private TestDevice() {
  }

  @SuppressWarnings("unchecked")
  static void start() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    background = new PausedExecutorService();
    ShadowPausedAsyncTask.overrideExecutor(background);
    // FileProvider keeps the folders of the first test's device; each test has its own.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
    Context context = RuntimeEnvironment.getApplication();
    ProviderInfo[] providers = context.getPackageManager()
        .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers;
    for (ProviderInfo info : providers) {
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
    }
  }

  /**
   * Lets the main looper and background work run for a while, frames included.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      background.runAll();
      Thread.sleep(50);
    }
  }

  /**
   * Draws the activity's window, as the display does.
   */
  static Bitmap screen(Activity activity) throws InterruptedException {
    settle();
    View decor = activity.getWindow().getDecorView();
    Bitmap picture = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(picture));
    return picture;
  }

  static File workspaceFile(String name) {
    File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvetor.blender/workspace");
    dir.mkdirs();
    return new File(dir, name);
  }

  /**
   * A photo of one colour, where the crop leaves it.
   */
  static File workspacePhoto(int color, int width, int height) throws IOException {
    return writePng(solid(color, width, height), workspaceFile("temp_photo.jpg"));
  }

  /**
   * A 360x480 photo in the workspace, red (200, 0, 0) on its left half and blue (0, 0, 200) on its
   * right.
   */
  static void redAndBluePhoto() throws IOException {
    Bitmap photo = solid(Color.rgb(0, 0, 200), 360, 480);
    Paint red = new Paint();
    red.setColor(Color.rgb(200, 0, 0));
    new Canvas(photo).drawRect(0, 0, 180, 480, red);
    writePng(photo, workspaceFile("temp_photo.jpg"));
  }

  static Bitmap solid(int color, int width, int height) {
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  static File writePng(Bitmap bitmap, File file) throws IOException {
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file;
  }

  /**
   * Colours within a few steps on each channel: the picture passes through 16-bit copies.
   */
  static void assertNear(int expected, int actual) {
    int[] shifts = {24, 16, 8, 0};
    for (int shift : shifts) {
      if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) > 6) {
        throw new AssertionError("expected " + Integer.toHexString(expected) + " but was " + Integer.toHexString(actual));
      }
    }
  }

  /**
   * Presses the activity's button that picks a photo, picks this one and takes the crop as it comes.
   */
  static void pickAndCrop(Activity activity, int button, File photo) {
    activity.findViewById(button).performClick();
    ShadowActivity shadow = shadowOf(activity);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    Intent cropIntent = shadow.getNextStartedActivityForResult().intent;
    CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
    crop.findViewById(R.id.crop_confirm).performClick();
    shadow.receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
  }

  /**
   * Two fingers on the view, each at its points in turn: down at the first, moved through the rest,
   * then lifted.
   */
  static void twoFingers(View view, float[][] first, float[][] second) {
    long t = SystemClock.uptimeMillis();
    int last = first.length - 1;
    view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, first[0][0], first[0][1], 0));
    int secondFinger = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (int i = 0; i <= last; i++) {
      int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | secondFinger : MotionEvent.ACTION_MOVE;
      view.dispatchTouchEvent(fingers(t, t + 20 * (i + 1), action, first[i], second[i]));
    }
    view.dispatchTouchEvent(fingers(t, t + 20 * (last + 2), MotionEvent.ACTION_POINTER_UP | secondFinger, first[last], second[last]));
    view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (last + 3), MotionEvent.ACTION_UP, first[last][0], first[last][1], 0));
  }

  private static MotionEvent fingers(long down, long time, int action, float[] first, float[] second) {
    float[][] points = {first, second};
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
    for (int i = 0; i < 2; i++) {
      properties[i] = new MotionEvent.PointerProperties();
      properties[i].id = i;
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
      coords[i].pressure = 1;
      coords[i].size = 1;
    }
    return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }

  /**
   * Presses Save, draws the screen first as the display would have, and reads the PNG back from the
   * path that the toast gives, under Pictures/photoblender.
   */
  static Bitmap save(Activity activity) throws InterruptedException {
    screen(activity);
    shadowOf(activity).clickMenuItem(R.id.action_save);
    String text = ShadowToast.getTextOfLatestToast();
    File file = new File(text.substring("File saved ".length()));
    if (!file.getParentFile().equals(new File(Environment.getExternalStorageDirectory(), "Pictures/photoblender"))) {
      throw new AssertionError("saved to " + file);
    }
    return BitmapFactory.decodeFile(file.getPath());
  }
}
