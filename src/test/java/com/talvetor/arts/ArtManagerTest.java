/*
 * Loads arts by name from the shared ArtManager under Robolectric. It checks that each art decodes
 * into the class for its type with the expected fields, and that an unknown name yields null.
 */
package com.talvetor.arts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtManagerTest {
  /**
   * A single manager from getInstance serves both tests.
   */
  private final ArtManager manager = ArtManager.getInstance(RuntimeEnvironment.getApplication());

  @Test
  public void eachArtDecodesIntoItsTypesClass() {
    FitBlend fit = (FitBlend) manager.loadArt("fit").getValue();
    assertEquals("fit.png", fit.getPhoto());
    assertEquals(160, fit.getOpacity());
    assertEquals(1, fit.getMode());
    assertEquals(Integer.valueOf(3), fit.getWidth());
    assertEquals(Integer.valueOf(4), fit.getHeight());

    DoubleBlend doubleBlend = (DoubleBlend) manager.loadArt("double").getValue();
    assertEquals(2, doubleBlend.getFlipMode());
    // Width is an Integer, so an art that sets no width returns null rather than 0.
    assertNull(doubleBlend.getWidth());

    TripleBlend triple = (TripleBlend) manager.loadArt("triple").getValue();
    assertEquals("sepia", triple.getFilter());
    assertEquals(240, triple.getOffsetX());

    Art free = manager.loadArt("free");
    assertEquals("icon.png", free.getIcon());
    assertEquals("free.png", ((FreeBlend) free.getValue()).getPhoto());
  }

  @Test
  public void anUnknownPathHasNoArt() {
    // A name with no art returns null rather than throwing.
    assertNull(manager.loadArt("nowhere"));
  }
}
