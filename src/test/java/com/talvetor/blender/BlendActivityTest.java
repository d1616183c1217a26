/*
 * Drives BlendActivity under Robolectric with native graphics. Most tests write a solid-colour
 * photo into the workspace, start the screen with the "fit" art, let loading finish, then save the
 * result and read its pixels. From those pixels they check the blend mode, opacity, dragging,
 * filters, back handling and shared images. setUp calls TestDevice.start before each test.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlendActivityTest {
  /**
   * Multiply must push each channel below these values, and screen must push each above them.
   */
  private static final int PHOTO = Color.rgb(100, 150, 200);

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
  }

  /**
   * The workspace photo must exist before the activity is built, and settle lets its loading
   * finish before anything is read.
   */
  private BlendActivity startWithFitArt() throws Exception {
    TestDevice.workspacePhoto(PHOTO, 360, 480);
    Intent intent = new Intent().putExtra("ART", "fit");
    BlendActivity activity = Robolectric.buildActivity(BlendActivity.class, intent).setup().get();
    TestDevice.settle();
    return activity;
  }

  @Test
  public void savesTheArtPhotoBlendedOverThePhoto() throws Exception {
    BlendActivity activity = startWithFitArt();
    // The fit art blends its photo in multiply mode: every colour channel darkens.
    int multiplied = TestDevice.save(activity).getPixel(300, 400);
    assertTrue(Color.red(multiplied) < 100 && Color.green(multiplied) < 150 && Color.blue(multiplied) < 200);
    // What the share menu sends once the photo is in: the same blend.
    Bitmap shared = BitmapFactory.decodeFile(new File(activity.getCacheDir(), "photoblender/share.png").getPath());
    // The share file must hold exactly the same blended pixel as the saved picture.
    assertEquals(multiplied, shared.getPixel(300, 400));

    // The test expects the first child of the third row in this panel to pick a mode that lightens
    // every channel.
    LinearLayout modes = activity.findViewById(R.id.layerspanel);
    ((LinearLayout) modes.getChildAt(2)).getChildAt(0).performClick();
    int screened = TestDevice.save(activity).getPixel(300, 400);
    assertTrue(Color.red(screened) > 100 && Color.green(screened) > 150 && Color.blue(screened) > 200);
  }

  @Test
  public void theOpacitySliderChangesTheBlend() throws Exception {
    BlendActivity activity = startWithFitArt();
    int before = TestDevice.save(activity).getPixel(300, 400);
    SeekBar slider = activity.findViewById(R.id.seekBarOpacity);
    slider.setProgress(20);
    // setProgress alone does not end a drag, so the test calls the stop-tracking callback itself,
    // as a real drag would on release.
    org.robolectric.Shadows.shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
    int after = TestDevice.save(activity).getPixel(300, 400);
    assertNotEquals(before, after);
  }

  @Test
  public void backWarnsBeforeItFinishes() throws Exception {
    BlendActivity activity = startWithFitArt();
    // The first back press only shows the warning toast. The second one finishes the activity.
    activity.onBackPressed();
    assertEquals(activity.getString(R.string.press_again_to_exit), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void aSharedImageIsTheOneThatLoads() throws Exception {
    // The file sits two directories above the workspace file, so it comes in from outside the
    // workspace.
    File shared = TestDevice.writePng(TestDevice.solid(Color.rgb(10, 200, 30), 300, 300),
        new File(TestDevice.workspaceFile("x").getParentFile().getParentFile(), "shared.png"));
    Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
    // The fit, free and double blend screens take a shared image.
    assertEquals(3, RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(send, 0).size());
    BlendActivity activity = Robolectric.buildActivity(BlendActivity.class, send).setup().get();
    Bitmap saved = TestDevice.save(activity);
    // No workspace photo is written here, so this colour can come only from the shared stream.
    assertEquals(Color.rgb(10, 200, 30), saved.getPixel(100, 100));
  }

  @Test
  public void aDragMovesTheArtPhoto() throws Exception {
    BlendActivity activity = startWithFitArt();
    int before = TestDevice.save(activity).getPixel(10, 10);
    long t = SystemClock.uptimeMillis();
    // DOWN at x 100, then moves to 110 and 200, then UP: a net 100-pixel drag to the right along y
    // 300.
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    float[] xs = {100, 110, 200, 200};
    for (int i = 0; i < actions.length; i++) {
      activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 300, 0));
    }
    // The art photo's see-through edge now lies over the left of the picture.
    assertNotEquals(before, TestDevice.save(activity).getPixel(10, 10));
  }

  @Test
  public void choosingNoFilterShowsThePhotoAtOnce() throws Exception {
    BlendActivity activity = startWithFitArt();
    activity.findViewById(R.id.filterButton).performClick();
    TestDevice.settle();
    LinearLayout previews = activity.findViewById(R.id.filterpanel);
    // Clearing the flag first means wasInvalidated reflects only the click. Since there is no
    // settle after the click, the redraw must be requested at once.
    shadowOf(activity.blendView).clearWasInvalidated();
    previews.getChildAt(0).performClick();
    assertTrue(shadowOf(activity.blendView).wasInvalidated());
  }

  @Test
  public void theFilterButtonWithNoPhotoMakesNoPreviews() throws Exception {
    // No workspace photo is written and nothing is settled, so the filter button has no photo to
    // build previews from.
    BlendActivity activity = Robolectric.buildActivity(BlendActivity.class, new Intent().putExtra("ART", "fit")).setup().get();
    activity.findViewById(R.id.filterButton).performClick();
    assertNull(activity.progressDialog);
    assertEquals(0, ((LinearLayout) activity.findViewById(R.id.filterpanel)).getChildCount());
  }
}
