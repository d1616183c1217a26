/*
 * AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order, so the listener
 * hears onProcessStarted, then the panel fills, then onProcessFinished. The filters list is filled
 * only in the background step and read only afterwards on the UI thread, where position i of the
 * previews is paired with position i of the filters. Every listener call is skipped while no
 * listener is set.
 */
package com.talvetor.blender;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talvetor.filters.Filter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a preview of every shipped filter, and "none", from a small bitmap off the UI thread,
 * then fills the panel with them. A tap on a preview hands its filter to the listener.
 */
public class FilterTask extends AsyncTask<Bitmap, Void, List<Bitmap>> {

  public interface FilterListener {
    void applyFilter(Filter filter);

    void onProcessStarted();

    void onProcessFinished();
  }

  private final Activity activity;
  private final LinearLayout panel;
  private final List<Filter> filters = new ArrayList<>();
  private FilterListener listener;

  public FilterTask(Activity activity, LinearLayout panel) {
    this.activity = activity;
    this.panel = panel;
  }

  public void setListener(FilterListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onPreExecute() {
    if (listener != null) {
      listener.onProcessStarted();
    }
  }

  @Override
  protected List<Bitmap> doInBackground(Bitmap... thumbnails) {
    // The "none" entry goes in first, so the first preview always belongs to it.
    filters.add(new Filter("none", null));
    try {
      // If listing the folder fails, the error is logged and previews are still built for the
      // filters added so far.
      for (String fileName : activity.getAssets().list("filters")) {
        filters.add(Filter.loadTemplate(activity, fileName));
      }
    } catch (IOException e) {
      Log.e("FilterTask", "filters", e);
    }
    List<Bitmap> previews = new ArrayList<>();
    for (Filter filter : filters) {
      // Only the first argument is used, so execute must be given at least one bitmap.
      previews.add(filter.apply(thumbnails[0]));
    }
    return previews;
  }

  @Override
  protected void onPostExecute(List<Bitmap> previews) {
    panel.removeAllViews();
    for (int i = 0; i < previews.size(); i++) {
      // This final copy is what the click lambda captures, so each preview applies its own filter.
      final Filter filter = filters.get(i);
      ImageView preview = new ImageView(activity);
      preview.setImageBitmap(previews.get(i));
      preview.setContentDescription(filter.getFilename());
      preview.setPadding(4, 4, 4, 4);
      preview.setOnClickListener(v -> {
        if (listener != null) {
          listener.applyFilter(filter);
        }
      });
      panel.addView(preview);
    }
    if (listener != null) {
      listener.onProcessFinished();
    }
  }
}
