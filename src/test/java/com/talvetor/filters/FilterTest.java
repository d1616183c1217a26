/*
 * Loads filter templates with Filter.loadTemplate and applies them to small single-colour bitmaps,
 * checking the resulting colours. It also checks the filter's name, that the source bitmap is left
 * unchanged, and that having no template keeps the colours.
 */
package com.talvetor.filters;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterTest {
  private final Context context = RuntimeEnvironment.getApplication();

  private static Bitmap solid(int color) {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(color);
    return bitmap;
  }

  @Test
  public void aTemplateGivesTheColoursThatItsNumbersSay() {
    Bitmap source = solid(Color.rgb(100, 150, 200));
    Filter sepia = Filter.loadTemplate(context, "sepia.json");
    // The name is the template's file name without ".json".
    assertEquals("sepia", sepia.getFilename());
    // 0.393 r + 0.769 g + 0.189 b, and so on, held to 255.
    assertEquals(Color.rgb(255, 241, 187), sepia.apply(solid(Color.rgb(200, 200, 200))).getPixel(1, 1));
    assertEquals(Color.rgb(155, 105, 55), Filter.loadTemplate(context, "invert.json").apply(source).getPixel(1, 1));
    // The source is kept.
    assertEquals(Color.rgb(100, 150, 200), source.getPixel(1, 1));
  }

  @Test
  public void noTemplateKeepsTheColours() {
    Bitmap source = solid(Color.rgb(100, 150, 200));
    // A null template keeps the colours unchanged.
    assertEquals(Color.rgb(100, 150, 200), new Filter("none", null).apply(source).getPixel(1, 1));
    // The null.json template keeps them too.
    assertEquals(Color.rgb(100, 150, 200), Filter.loadTemplate(context, "null.json").apply(source).getPixel(1, 1));
  }
}
