package com.talvetor.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * A request to crop a photo into a destination Uri on the crop screen. A ratio side of 0 means no
 * ratio (the whole photo), and a size side of 0 means no limit. The screen answers request 69.
 */
public class Crop {
  public static final int REQUEST_CROP = 69;

  static final String EXTRA_DESTINATION = "com.talvetor.crop.Destination";
  static final String EXTRA_ASPECT_X = "com.talvetor.crop.AspectX";
  static final String EXTRA_ASPECT_Y = "com.talvetor.crop.AspectY";
  static final String EXTRA_MAX_WIDTH = "com.talvetor.crop.MaxWidth";
  static final String EXTRA_MAX_HEIGHT = "com.talvetor.crop.MaxHeight";
  static final String EXTRA_FREE_STYLE = "com.talvetor.crop.FreeStyle";

  private final Intent intent = new Intent();

  private Crop(Uri source, Uri destination) {
    intent.setData(source);
    intent.putExtra(EXTRA_DESTINATION, destination);
  }

  public static Crop of(Uri source, Uri destination) {
    return new Crop(source, destination);
  }

  /**
   * The frame starts at the photo's own ratio.
   */
  public Crop useSourceImageAspectRatio() {
    return withAspectRatio(0, 0);
  }

  /**
   * The frame keeps its ratio while it is moved.
   */
  public Crop withDefaultOptions() {
    intent.putExtra(EXTRA_FREE_STYLE, false);
    return this;
  }

  /**
   * A drag resizes the frame from its bottom-right corner instead of moving it.
   */
  public Crop withFreeStyleCrop() {
    intent.putExtra(EXTRA_FREE_STYLE, true);
    return this;
  }

  public Crop withAspectRatio(int x, int y) {
    intent.putExtra(EXTRA_ASPECT_X, x);
    intent.putExtra(EXTRA_ASPECT_Y, y);
    return this;
  }

  public Crop withMaxResultSize(int width, int height) {
    intent.putExtra(EXTRA_MAX_WIDTH, width);
    intent.putExtra(EXTRA_MAX_HEIGHT, height);
    return this;
  }

  public void start(Activity activity) {
    intent.setClass(activity, CropActivity.class);
    activity.startActivityForResult(intent, REQUEST_CROP);
  }
}
