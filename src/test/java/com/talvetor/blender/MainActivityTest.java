/*
 * Drives MainActivity under Robolectric: the grid of arts with their thumbnails, the ad, the
 * drawer, the exit dialog and the rating prompt. Launches within one test share the app's stored
 * state, so the launch count that drives the rating prompt builds up across calls to launch.
 * Dialog answers go through press, which clears the recorded dialog afterwards. A later
 * getLatestAlertDialog returning null therefore means that no new dialog was shown.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.talvetor.arts.ArtManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Before
  public void setUp() throws Exception {
    TestDevice.start();
  }

  /** Presses a dialog button; its answer arrives through the main looper. */
  private static void press(int button) {
    // Only the latest dialog is pressed, so each call must follow the dialog it answers.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Resetting lets a later null check see only dialogs shown after this press.
    ShadowAlertDialog.reset();
  }

  private MainActivity launch() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    TestDevice.settle();
    return activity;
  }

  @Test
  public void showsTheShippedArtsAndTheAd() throws Exception {
    MainActivity activity = launch();
    RecyclerView arts = activity.findViewById(R.id.arts);
    // One child per art means the list shows every art that ArtManager lists, none held back off
    // screen.
    assertEquals(ArtManager.getInstance(activity).listArts().size(), arts.getChildCount());
    for (int i = 0; i < arts.getChildCount(); i++) {
      assertTrue(((ImageView) arts.getChildAt(i).findViewById(R.id.thumbnailImv)).getDrawable() != null);
    }
    assertEquals(1, ((ViewGroup) activity.findViewById(R.id.native_ad_container)).getChildCount());
  }

  @Test
  public void drawerItemsStartTheirIntentsAfterTheDrawerCloses() throws Exception {
    MainActivity activity = launch();
    DrawerLayout drawer = activity.findViewById(R.id.drawer);
    // The home item opens the drawer.
    shadowOf(activity).clickMenuItem(android.R.id.home);
    // The drawer slides as the screen is drawn.
    TestDevice.screen(activity);
    // The drawer only moves while frames are drawn, so two draws are needed before it reads as
    // visible.
    TestDevice.screen(activity);
    assertTrue(drawer.isDrawerVisible(GravityCompat.START));

    NavigationView nav = activity.findViewById(R.id.nav_view);
    int[] items = {R.id.nav_rateme, R.id.nav_share_app, R.id.nav_more_apps, R.id.nav_term_conditions};
    String[] expected = {
        "null market://details?id=com.talvetor.blender",
        Intent.ACTION_SEND + " null",
        Intent.ACTION_VIEW + " market://search?q=pub:\"Sample Apps\"",
        Intent.ACTION_VIEW + " http://apps.example/privacy/sample/Blender.html"};
    for (int i = 0; i < items.length; i++) {
      // Each item is run through the menu as a tap on it would be.
      nav.getMenu().performIdentifierAction(items[i], 0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
      // At 200 ms no activity has started yet, because the intent waits for the drawer to close.
      assertNull(shadowOf(activity).getNextStartedActivity());
      // Another 60 ms, 260 in all, is enough for the intent to go out.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
      Intent started = shadowOf(activity).getNextStartedActivity();
      // The action and data are compared as one string, so a missing part shows as "null".
      assertEquals(expected[i], started.getAction() + " " + started.getData());
    }
    TestDevice.screen(activity);
    TestDevice.screen(activity);
    assertFalse(drawer.isDrawerVisible(GravityCompat.START));
  }

  @Test
  public void backAsksBeforeItExits() throws Exception {
    MainActivity activity = launch();
    activity.onBackPressed();
    // The negative button keeps the app open.
    press(DialogInterface.BUTTON_NEGATIVE);
    assertFalse(activity.isFinishing());
    activity.onBackPressed();
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(activity.isFinishing());
  }

  @Test
  public void ratingIsAskedOnTheFifthLaunchUntilNever() throws Exception {
    // Launches one to four show no rating prompt.
    for (int i = 0; i < 4; i++) {
      launch();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
    MainActivity fifth = launch();
    AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(fifth.getString(R.string.rateme_title), shadowOf(prompt).getTitle());
    // The negative answer stops the prompt for good: eleven more launches show none.
    press(DialogInterface.BUTTON_NEGATIVE);
    for (int i = 0; i < 11; i++) {
      launch();
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
  }

  @Test
  public void laterAsksAgainAfterTenMoreLaunches() throws Exception {
    for (int i = 0; i < 5; i++) {
      launch();
    }
    // The neutral answer puts the prompt off.
    press(DialogInterface.BUTTON_NEUTRAL);
    for (int i = 0; i < 9; i++) {
      launch();
      // Nine launches after the neutral answer show nothing; the tenth asks again.
      assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
    MainActivity tenth = launch();
    // The positive answer opens the app's store page.
    press(DialogInterface.BUTTON_POSITIVE);
    Intent store = shadowOf(tenth).getNextStartedActivity();
    assertEquals("market://details?id=com.talvetor.blender", store.getDataString());
  }
}
