/*
 * Opens the double-blend screen on a plain 360x480 photo of colour (100, 150, 200) and checks the
 * filter panel. It checks that the panel holds one preview per filter and that tapping a preview
 * filters the saved picture.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Color;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FiltersTest {
  @Test
  public void aPreviewPerFilterAndATapFiltersThePicture() throws Exception {
    TestDevice.start();
    TestDevice.workspacePhoto(Color.rgb(100, 150, 200), 360, 480);
    DoubleBlendActivity activity =
        Robolectric.buildActivity(DoubleBlendActivity.class, new Intent().putExtra("ART", "double")).setup().get();
    TestDevice.settle();
    activity.findViewById(R.id.button_filter).performClick();
    // The panel is only read after settle has run the looper and the background work.
    TestDevice.settle();
    LinearLayout previews = activity.findViewById(R.id.panel_filters);
    // "none" and the three shipped templates, in name order.
    assertEquals(4, previews.getChildCount());
    assertEquals("invert", previews.getChildAt(2).getContentDescription());

    previews.getChildAt(2).performClick();
    // Invert takes each channel from 255: 255 − 100 = 155, 255 − 150 = 105 and 255 − 200 = 55.
    TestDevice.assertNear(Color.rgb(155, 105, 55), TestDevice.save(activity).getPixel(100, 100));
    previews.getChildAt(0).performClick();
    // The first preview brings back the unfiltered colours.
    TestDevice.assertNear(Color.rgb(100, 150, 200), TestDevice.save(activity).getPixel(100, 100));
  }
}
