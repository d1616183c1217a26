package com.talvetor.blender;

import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlendLayerActivityTest {
  /** The free art's own photo, the base. */
  private static final int BASE = Color.rgb(30, 90, 200);

  private BlendLayerActivity activity;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    TestDevice.workspacePhoto(Color.rgb(250, 250, 50), 360, 480);
    activity = Robolectric.buildActivity(BlendLayerActivity.class, new Intent().putExtra("ART", "free")).setup().get();
    TestDevice.settle();
  }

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
    TestDevice.assertNear(BASE, saved[1]);
    // The photo is a half see-through layer at the top left, centred on its own size.
    TestDevice.assertNear(Color.rgb(140, 170, 125), saved[0]);
    drag(50, 250);
    TestDevice.assertNear(saved[0], pixels()[2]);
  }

  @Test
  public void aFilterChangesOnlyTheLayerAndNoneRestoresIt() throws Exception {
    int[] before = pixels();
    activity.findViewById(R.id.filter_image_button).performClick();
    TestDevice.settle();
    LinearLayout previews = activity.findViewById(R.id.tools_panel);
    previews.getChildAt(2).performClick();
    int[] inverted = pixels();
    assertNotEquals(before[0], inverted[0]);
    TestDevice.assertNear(BASE, inverted[1]);
    previews.getChildAt(0).performClick();
    TestDevice.assertNear(before[0], pixels()[0]);
  }

  /** Saved pixels in the layer, on the base alone, and 200 to the right of the first. */
  private int[] pixels() throws Exception {
    android.graphics.Bitmap saved = TestDevice.save(activity);
    return new int[] {saved.getPixel(180, 240), saved.getPixel(600, 500), saved.getPixel(380, 240)};
  }
}
