/*
 * Connects a filter task to DoubleBlendActivity: choosing a filter hands its filename to the blend
 * view's asynchronous setter and hides the filter panel. On finish it clears the processing flag,
 * enables filtering, hides the opacity panel, toggles the filter panel and dismisses any progress
 * dialog on the UI thread; the start callback does nothing.
 */
package com.talvetor.blender;

import android.view.View;

import com.talvetor.filters.Filter;

class DoubleBlendFilterListener implements FilterTask.FilterListener {
  final DoubleBlendActivity activity;

  DoubleBlendFilterListener(DoubleBlendActivity activity) {
    this.activity = activity;
  }

  @Override public void onProcessFinished() {
    activity.processing = false;
    activity.filterEnabled = true;
    activity.opacityPanel.setVisibility(View.GONE);
    activity.toggleFilterPanel();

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
    activity.blendView.setFilterAsync(filter.getFilename());
    activity.hideFilterPanel();
  }
}
