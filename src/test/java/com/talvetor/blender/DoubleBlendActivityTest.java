/*
 * Checks the double-blend screen, which lays the workspace photo over an offset copy of itself, by
 * saving the picture and reading pixels and sizes back. Every test opens the activity on the same
 * 360x480 half-red, half-blue photo. Drags, two-finger moves, the flip button and taps are sent
 * straight to blendView, and TestDevice.save reads the result back after each change.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DoubleBlendActivityTest {
  private static final int RED = Color.rgb(200, 0, 0);
  /** Blue at the art's opacity, 140, over red, and the reverse. */
  private static final int BLUE_OVER_RED = Color.rgb(90, 0, 110);
  private static final int RED_OVER_BLUE = Color.rgb(110, 0, 90);

  private DoubleBlendActivity activity;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    // The view scales the photo to 720x960.
    TestDevice.redAndBluePhoto();
    activity = Robolectric.buildActivity(DoubleBlendActivity.class, new Intent().putExtra("ART", "double")).setup().get();
    TestDevice.settle();
  }

  /**
   * When the ends differ, a one-point move goes out before the jump to toX. When they match, only
   * down and up are sent, which the tap test relies on.
   */
  private void touch(float fromX, float toX, float y) {
    long t = SystemClock.uptimeMillis();
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
    if (fromX != toX) {
      activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, fromX + 1, y, 0));
      activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, toX, y, 0));
    }
    activity.blendView.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
  }

  @Test
  public void savesThePhotoOverItsOffsetCopy() throws Exception {
    Bitmap saved = TestDevice.save(activity);
    // The offset, 200, is cut off the picture; the art's flip mode 2 mirrors the top copy.
    assertEquals(520, saved.getWidth());
    assertEquals(960, saved.getHeight());
    TestDevice.assertNear(BLUE_OVER_RED, saved.getPixel(10, 500));
    assertEquals(1, ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildCount());

    // A drag of 60 points widens the offset by as much, up to half the picture.
    touch(50, 110, 300);
    // The offset grows from 200 to 260, so the width drops to 720 − 260 = 460.
    assertEquals(460, TestDevice.save(activity).getWidth());
    touch(50, 250, 300);
    // A further 200 would make the offset 460, past half of 720. The width stays 460, so the
    // offset stays at 260 rather than stopping at 360.
    assertEquals(460, TestDevice.save(activity).getWidth());
  }

  @Test
  public void aDragPastTheStartCutsThePictureAsTheScreenShowsIt() throws Exception {
    // From 200 the offset goes 250 the other way, to -50.
    touch(300, 50, 300);
    Bitmap saved = TestDevice.save(activity);
    // 720 − 50 = 670; the last column is fully opaque, so the narrowed picture has no transparent
    // edge.
    assertEquals(720 - 50, saved.getWidth());
    assertEquals(255, Color.alpha(saved.getPixel(saved.getWidth() - 1, 500)));
  }

  @Test
  public void twoFingersShovedDownChangeTheOpacity() throws Exception {
    int before = TestDevice.save(activity).getPixel(10, 500);
    // Both fingers move down together by 60 points, from y 100 to 160 and from 102 to 162.
    TestDevice.twoFingers(activity.blendView, new float[][] {{60, 100}, {60, 130}, {60, 160}},
        new float[][] {{160, 102}, {160, 132}, {160, 162}});
    assertNotEquals(before, TestDevice.save(activity).getPixel(10, 500));
  }

  @Test
  public void theFlipButtonStepsThroughTheMirrorModes() throws Exception {
    activity.findViewById(R.id.button_flip).performClick();
    // Mode 3 mirrors the offset copy instead of the top one.
    TestDevice.assertNear(RED_OVER_BLUE, TestDevice.save(activity).getPixel(10, 500));
    activity.findViewById(R.id.button_flip).performClick();
    // Mode 0 mirrors neither: red lies over red.
    TestDevice.assertNear(RED, TestDevice.save(activity).getPixel(10, 500));
  }

  @Test
  public void aTapErasesASpotOfTheTopCopy() throws Exception {
    // Drawing the screen first lays out blendView, so its width and height are known below.
    TestDevice.screen(activity);
    int viewWidth = activity.blendView.getWidth();
    int viewHeight = activity.blendView.getHeight();
    // The photo point (100, 500) is scaled into view coordinates, since the view need not be
    // 720x960 on screen.
    touch(100f * viewWidth / 720, 100f * viewWidth / 720, 500f * viewHeight / 960);
    Bitmap saved = TestDevice.save(activity);
    // The erased spot shows the red copy beneath alone, while a point far from the tap is still
    // blended.
    TestDevice.assertNear(RED, saved.getPixel(100, 500));
    TestDevice.assertNear(BLUE_OVER_RED, saved.getPixel(10, 900));
  }

  @Test
  public void theFirstBackPressShowsTheNumberedWarning() throws Exception {
    activity.onBackPressed();
    // The first press only shows a toast with this string and keeps the activity; the second press
    // finishes it.
    assertEquals(activity.getString(2131689693), ShadowToast.getTextOfLatestToast());
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
