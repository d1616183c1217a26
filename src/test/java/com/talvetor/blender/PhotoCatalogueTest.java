/*
 * Checks how PhotoManager gets each category's photo list, using a PhotoServer on port 80 that
 * serves two folders of PNGs. A list is fetched into a JSON file under the app's folder, read from
 * that file while it is fresh, and fetched again once it is older than a week. An error answer
 * writes no file. Starting BlendActivity makes the catalogue load. newCatalogue resets the
 * catalogue's static state between steps so each start builds a new one.
 */
package com.talvetor.blender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.Environment;

import app.photo.PhotoManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import photoserver.PhotoServer;

/**
 * Runs against the photo server's stand-in on port 80, photos.example pointing at this machine
 * through the hosts file that the tests' JVM is given.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCatalogueTest {
  /**
   * One day in milliseconds, 86,400,000.
   */
  private static final long DAY = 24L * 60 * 60 * 1000;

  @Rule
  public TemporaryFolder folders = new TemporaryFolder();

  private PhotoServer server;
  private File appFolder;

  @Before
  public void setUp() throws Exception {
    TestDevice.start();
    File travel = folders.newFolder("travel");
    File nature = folders.newFolder("nature");
    // Two photos per category; one name holds a space, so names must pass through the server
    // unchanged.
    for (String name : new String[] {"travel/beach.png", "travel/old town.png", "nature/lake.png", "nature/woods.jpg"}) {
      TestDevice.writePng(TestDevice.solid(Color.GRAY, 8, 8), new File(folders.getRoot(), name));
    }
    // Each category name maps to the folder whose files it lists.
    server = new PhotoServer(80, Map.of("travel", travel, "nature", nature));
    appFolder = new File(Environment.getExternalStorageDirectory(), "Android/data/com.talvetor.blender");
    appFolder.mkdirs();
    // A new catalogue per test keeps lists loaded by an earlier test out of this one.
    newCatalogue();
  }

  /** The catalogue is kept for the process; each start here begins a new one. */
  private static void newCatalogue() throws Exception {
    // Clearing the instance makes the next getInstance build a new catalogue.
    Field instance = PhotoManager.class.getDeclaredField("sInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    // The cache is cleared as well, so the new catalogue reads the list files again.
    Field cache = PhotoManager.class.getDeclaredField("sPhotoCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void tearDown() {
    // Stopping the server frees port 80 for the next test's server.
    server.stop();
  }

  private JSONArray startAndRead(String category, long since) throws Exception {
    Robolectric.buildActivity(BlendActivity.class).setup();
    File file = new File(appFolder, category + ".json");
    // Up to 20 settles, each about 1.5 s, run until the file has been written at or after since. A
    // since of 1 accepts any existing file, and a missing file makes the read below throw.
    for (int i = 0; i < 20 && file.lastModified() < since; i++) {
      TestDevice.settle();
    }
    return new JSONArray(new String(Files.readAllBytes(file.toPath())));
  }

  @Test
  public void theListsComeFromTheServerAndThenFromTheirFiles() throws Exception {
    JSONArray travel = startAndRead("travel", 1);
    assertEquals(2, travel.length());
    // Index 1 holds the later name of each pair, so entry 0 is beach.png.
    assertEquals("old town.png", travel.getJSONObject(1).getString("file"));
    assertEquals("woods.jpg", startAndRead("nature", 1).getJSONObject(1).getString("file"));

    // Fresh files are read again, and no server is asked: an answer would write the file again.
    File travelFile = new File(appFolder, "travel.json");
    long anHourAgo = System.currentTimeMillis() - DAY / 24;
    assertTrue(travelFile.setLastModified(anHourAgo));
    newCatalogue();
    PhotoManager catalogue = PhotoManager.getInstance(RuntimeEnvironment.getApplication());
    TestDevice.settle();
    // Times are compared in whole seconds; an unchanged time shows that the fresh file was read
    // and nothing was fetched.
    assertEquals(anHourAgo / 1000, travelFile.lastModified() / 1000);

    File photos = new File(appFolder, "photos");
    photos.mkdirs();
    assertTrue(new File(photos, "beach.png").createNewFile());
    // A path with a leading slash counts as available once the file of that name is in the photos
    // folder.
    assertTrue(catalogue.isPhotoAvailable("/beach.png"));
    assertFalse(catalogue.isPhotoAvailable("/nowhere.png"));
  }

  @Test
  public void aListOlderThanAWeekIsFetchedAgain() throws Exception {
    File travelFile = new File(appFolder, "travel.json");
    Files.write(travelFile.toPath(), "[]".getBytes());
    // Eight days old is past the week, and the file holds an empty list.
    assertTrue(travelFile.setLastModified(System.currentTimeMillis() - 8 * DAY));
    // now is taken after the file is made old, so startAndRead waits for a newer write.
    long now = System.currentTimeMillis();
    // Two entries mean the empty list was replaced by the server's.
    assertEquals(2, startAndRead("travel", now).length());
  }

  @Test
  public void anErrorAnswerIsNotKeptAsAList() throws Exception {
    server.stop();
    // The new server knows only travel, so the nature request gets an error answer.
    server = new PhotoServer(80, Map.of("travel", new File(folders.getRoot(), "travel")));
    startAndRead("travel", 1);
    // An extra settle lets the nature request finish before the check.
    TestDevice.settle();
    assertFalse(new File(appFolder, "nature.json").exists());
  }
}
