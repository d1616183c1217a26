/*
 * Connects a filter task to BlendLayerActivity: a chosen filter is applied to the layer view by
 * filename and the tools panel is hidden. The start callback refreshes the activity on the UI
 * thread, and the finish callback marks a filter as applied, toggles the tools panel and calls
 * release on the UI thread.
 */
package com.talvetor.blender;

import com.talvetor.filters.Filter;

class BlendLayerFilterListener implements FilterTask.FilterListener {
  final BlendLayerActivity activity;

  BlendLayerFilterListener(BlendLayerActivity activity) {
    this.activity = activity;
  }

  @Override public void applyFilter(Filter filter) {
    activity.layerView.applyFilter(filter.getFilename());
    activity.hideToolsPanel();
  }

  @Override public void onProcessFinished() {
    activity.filterApplied = true;
    activity.toggleToolsPanel();
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        activity.release();
      }
    });
  }

  @Override public void onProcessStarted() {
    activity.runOnUiThread(new Runnable() {
      @Override public void run() {
        activity.refresh();
      }
    });
  }
}
