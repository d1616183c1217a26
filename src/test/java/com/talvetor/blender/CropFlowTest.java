/*
 * Walks the home-screen path under Robolectric: tile tap, then photo picker, then crop screen,
 * then blend screen. A 400x400 red photo is written outside the workspace, and each picker request
 * is answered with it. The crop activity is then confirmed or cancelled, and its result is handed
 * back to MainActivity. The tests check which screen opens and the size of the cropped photo
 * written to temp_photo.jpg.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.talvetor.crop.CropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropFlowTest {
  /**
   * Maps each art's type string to the screen class that type must open.
   */
  private static final Map<String, Class<?>> SCREENS = new HashMap<>();

  static {
    SCREENS.put("DoubleBlend", DoubleBlendActivity.class);
    SCREENS.put("TripleBlend", TripleBlendActivity.class);
    SCREENS.put("FitBlend", BlendActivity.class);
    SCREENS.put("FreeBlend", BlendLayerActivity.class);
  }

  private Uri picked;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    // Two directories above the workspace file, so the picked photo comes from outside the
    // workspace.
    File photo = new File(TestDevice.workspaceFile("x").getParentFile().getParentFile(), "picked.png");
    picked = Uri.fromFile(TestDevice.writePng(TestDevice.solid(Color.RED, 400, 400), photo));
  }

  /** Taps a tile and picks the photo: the crop screen's intent comes back. */
  private Intent pickForTile(MainActivity main, int tile) {
    RecyclerView arts = main.findViewById(R.id.arts);
    arts.findViewHolderForAdapterPosition(tile).itemView.performClick();
    ShadowActivity shadow = shadowOf(main);
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
    Intent crop = shadow.getNextStartedActivityForResult().intent;
    assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
    return crop;
  }

  @Test
  public void eachArtCropsThePhotoToItsRatioAndOpensItsScreen() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestDevice.settle();
    // Runs through the first four tiles, and each pass repeats the whole pick, crop and open
    // cycle.
    for (int tile = 0; tile < 4; tile++) {
      Intent cropIntent = pickForTile(main, tile);
      CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
      crop.findViewById(R.id.crop_confirm).performClick();
      assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
      // Feeds the crop screen's own result back as the answer to the intent that started it.
      shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

      Intent screen = shadowOf(main).getNextStartedActivity();
      Art art = ArtManager.getInstance(main).loadArt(screen.getStringExtra("ART"));
      assertEquals(SCREENS.get(art.getType()).getName(), screen.getComponent().getClassName());
      // A 3:4 art takes the middle 300x400; an art with no ratio keeps the whole photo.
      Bitmap cropped = BitmapFactory.decodeFile(TestDevice.workspaceFile("temp_photo.jpg").getPath());
      // A 400x400 photo at 3:4 is too wide, so its width gives way: 400*3/4 = 300, and the height
      // stays 400.
      assertEquals(art.getValue().getWidth() == null ? 400 : 300, cropped.getWidth());
      assertEquals(400, cropped.getHeight());
    }
  }

  @Test
  public void theChosenArtOpensEvenIfTheHomeScreenIsMadeAgainMeanwhile() throws Exception {
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    TestDevice.settle();
    pickForTile(home.get(), 0);
    // Recreating discards the activity instance that handled the pick. The new one gets the crop
    // result with empty data, so the chosen art must survive recreation for a screen to start.
    home.recreate();
    home.get().onActivityResult(69, Activity.RESULT_OK, new Intent());
    Intent screen = shadowOf(home.get()).getNextStartedActivity();
    assertNotNull(ArtManager.getInstance(home.get()).loadArt(screen.getStringExtra("ART")));
  }

  @Test
  public void backCancelsTheCropAndNothingOpens() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestDevice.settle();
    Intent cropIntent = pickForTile(main, 0);
    CropActivity crop = Robolectric.buildActivity(CropActivity.class, cropIntent).setup().get();
    // Back must end the crop with RESULT_CANCELED. That result is then handed back unchanged.
    crop.onBackPressed();
    assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    shadowOf(main).receiveResult(cropIntent, Activity.RESULT_CANCELED, shadowOf(crop).getResultIntent());
    // The crop screen is still the last thing started.
    assertEquals(CropActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aNewLayerPhotoIsCroppedDownToTheWorkingSize() throws Exception {
    // A blue 360x480 workspace photo with the fit art, which the new layer photo is blended over.
    TestDevice.workspacePhoto(Color.BLUE, 360, 480);
    BlendActivity blend = Robolectric.buildActivity(BlendActivity.class, new Intent().putExtra("ART", "fit")).setup().get();
    TestDevice.settle();
    File big = TestDevice.writePng(TestDevice.solid(Color.GREEN, 1440, 1920), TestDevice.workspaceFile("big.png"));
    // The 1440x1920 green photo goes through the same pick-and-crop path, started from this
    // screen's pick button.
    TestDevice.pickAndCrop(blend, R.id.pickButton, big);

    // The working size is 720 wide, and the photo's 3:4 gives 960 high.
    Bitmap cropped = BitmapFactory.decodeFile(TestDevice.workspaceFile("temp_photo.jpg").getPath());
    assertEquals(720, cropped.getWidth());
    assertEquals(960, cropped.getHeight());
    // The cropped picture is the layer now, at the art's opacity over the blue photo.
    TestDevice.assertNear(Color.rgb(0, 160, 95), TestDevice.save(blend).getPixel(300, 400));
  }
}
