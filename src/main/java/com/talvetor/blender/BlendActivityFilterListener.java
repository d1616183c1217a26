/*
 * Connects a filter task to BlendActivity: choosing a filter starts the view's background
 * filtering and hides the panel. When the task finishes, it updates the activity's flags, shows
 * the panel again and dismisses any progress dialog on the UI thread.
 */
package com.talvetor.blender;

import com.talvetor.filters.Filter;

class BlendActivityFilterListener implements FilterTask.FilterListener {
  final BlendActivity activity;

  BlendActivityFilterListener(BlendActivity activity) {
    this.activity = activity;
  }

  @Override public void onProcessFinished() {
    activity.isFiltering = false;
    activity.isBusy = true;
    activity.showFilterPanel();
    activity.runOnUiThread(() -> {
      if (activity.progressDialog != null) {
        activity.progressDialog.dismiss();
        activity.progressDialog = null;
      }
    });
  }

  @Override public void onProcessStarted() {

  }

  @Override public void applyFilter(Filter filter) {
    activity.blendView.applyFilterAsync(filter.getFilename());
    activity.hideFilterPanel();
  }
}
