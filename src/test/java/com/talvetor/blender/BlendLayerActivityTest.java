/*
 * Drives BlendLayerActivity with the "free" art, whose own photo is the base, over a yellow
 * workspace photo that becomes a layer. pixels() samples three points of the saved picture. From
 * those the tests check composition, dragging, filters, a two-finger twist, and picking and
 * cropping a new layer photo.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlendLayerActivityTest {
  /** The free art's own photo, the base. */
  private static final int BASE = Color.rgb(30, 90, 200);

  private BlendLayerActivity activity;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    // Layer colour rgb(250, 250, 50). Every test in the class builds on this workspace photo.
    TestDevice.workspacePhoto(Color.rgb(250, 250, 50), 360, 480);
    activity = Robolectric.buildActivity(BlendLayerActivity.class, new Intent().putExtra("ART", "free")).setup().get();
    TestDevice.settle();
  }

  /**
   * The first move is 10 pixels past the start. The second jumps to toX, and UP happens there, all
   * at y 100.
   */
  private void drag(float fromX, float toX) {
    long t = SystemClock.uptimeMillis();
    int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
    float[] xs = {fromX, fromX + 10, toX, toX};
    for (int i = 0; i < actions.length; i++) {
      activity.layerView.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, actions[i], xs[i], 100, 0));
    }
  }

  @Test
  public void savesTheLayerOverTheArtPhotoAndADragMovesIt() throws Exception {
    int[] saved = pixels();
    // The point at (600, 500) lies on the base only.
    TestDevice.assertNear(BASE, saved[1]);
    // The photo is a half see-through layer at the top left, centred on its own size.
    TestDevice.assertNear(Color.rgb(140, 170, 125), saved[0]);
    // A net drag of 200 pixels to the right. The old layer pixel at x 180 should then appear at x
    // 380.
    drag(50, 250);
    TestDevice.assertNear(saved[0], pixels()[2]);
  }

  @Test
  public void aFilterChangesOnlyTheLayerAndNoneRestoresIt() throws Exception {
    int[] before = pixels();
    activity.findViewById(R.id.filter_image_button).performClick();
    TestDevice.settle();
    LinearLayout previews = activity.findViewById(R.id.tools_panel);
    // The third preview is the one the test expects to invert the layer. The base point must stay
    // at BASE.
    previews.getChildAt(2).performClick();
    int[] inverted = pixels();
    assertNotEquals(before[0], inverted[0]);
    TestDevice.assertNear(BASE, inverted[1]);
    // The first preview is the no-filter choice, and it must bring back the layer's original
    // pixel.
    previews.getChildAt(0).performClick();
    TestDevice.assertNear(before[0], pixels()[0]);
  }

  /** Saved pixels in the layer, on the base alone, and 200 to the right of the first. */
  private int[] pixels() throws Exception {
    android.graphics.Bitmap saved = TestDevice.save(activity);
    return new int[] {saved.getPixel(180, 240), saved.getPixel(600, 500), saved.getPixel(380, 240)};
  }

  @Test
  public void aSmallTwistWithTheSecondFingerOnTheLeftTurnsTheLayerALittle() throws Exception {
    // The line between the fingers points left and dips from just below to just above it.
    TestDevice.twoFingers(activity.layerView, new float[][] {{200, 150}, {200, 150}, {200, 150}},
        new float[][] {{100, 152}, {100, 148}, {100, 148}});
    // The first finger stays at (200, 150) while the second moves from 2 pixels below to 2 pixels
    // above it, 100 pixels away. Both directions lie near 180 degrees, on opposite sides of it, so
    // the real turn is about 2.3 degrees, well under the 10 allowed.
    assertTrue(Math.abs(activity.layerView.getActiveLayer().getAngle()) < 10);
  }

  /** Picks a photo of one colour with the add button. */
  private void pickAndCrop(int color, int width, int height) throws Exception {
    File photo = TestDevice.writePng(TestDevice.solid(color, width, height), TestDevice.workspaceFile("picked.png"));
    TestDevice.pickAndCrop(activity, R.id.add_image_button, photo);
  }

  @Test
  public void aPickedPhotoNarrowerThanTheScreenFitsIt() throws Exception {
    pickAndCrop(Color.GREEN, 360, 380);
    TestDevice.screen(activity);
    // The layer view must not be wider than its parent, even for a 360x380 photo.
    assertTrue(activity.layerView.getWidth() <= ((View) activity.layerView.getParent()).getWidth());
  }

  @Test
  public void theFiltersPreviewThePickedPhoto() throws Exception {
    pickAndCrop(Color.GREEN, 400, 300);
    activity.findViewById(R.id.filter_image_button).performClick();
    TestDevice.settle();
    ImageView none = (ImageView) ((LinearLayout) activity.findViewById(R.id.tools_panel)).getChildAt(0);
    // The no-filter preview must show the newly picked green photo, not the yellow one from setUp.
    TestDevice.assertNear(Color.GREEN, ((BitmapDrawable) none.getDrawable()).getBitmap().getPixel(5, 5));
  }

  @Test
  public void theFilterButtonWithNoPhotoMakesNoPreviews() throws Exception {
    // Without the workspace photo, the freshly built activity has no layer photo. It replaces the
    // one from setUp.
    TestDevice.workspaceFile("temp_photo.jpg").delete();
    activity = Robolectric.buildActivity(BlendLayerActivity.class, new Intent().putExtra("ART", "free")).setup().get();
    activity.findViewById(R.id.filter_image_button).performClick();
    TestDevice.settle();
    // Even after settling, no previews appear.
    assertEquals(0, ((LinearLayout) activity.findViewById(R.id.tools_panel)).getChildCount());
  }
}
