/*
 * Checks the triple-blend screen, which stacks three copies of the half-red, half-blue photo
 * through the art's sepia filter. The copies sit at the art's offset and opacity. The tests check
 * the saved pixels and width, the effect of the opacity slider and a drag, and where the picture
 * is saved when external storage is unmounted.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TripleBlendActivityTest {
  /** Red and blue through the triple art's sepia filter. */
  private static final int RED = Color.rgb(79, 70, 54);
  /**
   * For example, 0.393 × 200 = 78.6 gives red's 79, and 0.189 × 200 = 37.8 gives blue's 38.
   */
  private static final int BLUE = Color.rgb(38, 34, 26);

  private TripleBlendActivity activity;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    TestDevice.redAndBluePhoto();
    Intent intent = new Intent().putExtra("ART", "triple").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    activity = Robolectric.buildActivity(TripleBlendActivity.class, intent).setup().get();
    TestDevice.settle();
  }

  @Test
  public void savesThreeCopiesAtTheArtsOpacityAndOffset() throws Exception {
    Bitmap saved = TestDevice.save(activity);
    // The 720x960 picture less the art's offset, 240.
    assertEquals(480, saved.getWidth());
    assertEquals(960, saved.getHeight());
    TestDevice.assertNear(RED, saved.getPixel(10, 500));
    // The third copy, blue at opacity 80, over the first two, red.
    TestDevice.assertNear(Color.rgb(66, 59, 45), saved.getPixel(200, 500));
    // Blue, then red and blue again at opacity 80.
    TestDevice.assertNear(Color.rgb(47, 42, 32), saved.getPixel(300, 500));
  }

  @Test
  public void theOpacitySliderAndADragChangeThePicture() throws Exception {
    SeekBar slider = activity.findViewById(R.id.seek_opacity);
    slider.setProgress(255);
    // setProgress alone does not call onStopTrackingTouch, so the test calls it to make the
    // picture take the new value.
    shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    // At opacity 255, the third copy hides the two below it.
    TestDevice.assertNear(BLUE, TestDevice.save(activity).getPixel(200, 500));

    long t = SystemClock.uptimeMillis();
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 300, 0));
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 51, 300, 0));
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 110, 300, 0));
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 110, 300, 0));
    // A 60-point drag widens the offset from 240 to 300, and 720 − 300 = 420.
    assertEquals(420, TestDevice.save(activity).getWidth());
  }

  @Test
  public void withNoExternalStorageThePictureIsSavedInTheAppsOwnFiles() throws Exception {
    // The screen is drawn while storage is still mounted; the state changes just before Save.
    TestDevice.screen(activity);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
    shadowOf(activity).clickMenuItem(R.id.action_save);
    String path = ShadowToast.getTextOfLatestToast().substring("File saved ".length());
    assertTrue(path.startsWith(activity.getFilesDir().getPath()));
    // The picture keeps its 480 width wherever it is saved.
    assertEquals(480, BitmapFactory.decodeFile(path).getWidth());
  }
}
