package com.talvetor.rateme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks for a rating once the app has been used enough. setConditions(launches, days,
 * remindLaunches, remindDays): the first prompt comes on the launch that brings the count to
 * launches, at least days after the first launch; after "later" the count starts again, and the
 * prompt comes back after remindLaunches more launches and remindDays more days. OK and never stop
 * it for good.
 */
public class RateMe {
  private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
  private static final String PREFS = "rateme";
  private static final String KEY_LAUNCHES = "launches";
  private static final String KEY_SINCE = "since";
  private static final String KEY_REMIND = "remind";
  private static final String KEY_DONE = "done";

  private final Activity activity;
  private final SharedPreferences prefs;
  private int launches;
  private int days;
  private int remindLaunches;
  private int remindDays;
  private boolean cancelable;
  private String title;
  private String message;
  private String okButton;
  private String rateLaterButton;
  private String neverRateButton;

  public RateMe(Activity activity) {
    this.activity = activity;
    this.prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
  }

  public void setConditions(int launches, int days, int remindLaunches, int remindDays) {
    this.launches = launches;
    this.days = days;
    this.remindLaunches = remindLaunches;
    this.remindDays = remindDays;
  }

  public void setCancelable(boolean cancelable) {
    this.cancelable = cancelable;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setOkButton(String okButton) {
    this.okButton = okButton;
  }

  public void setRateLaterButton(String rateLaterButton) {
    this.rateLaterButton = rateLaterButton;
  }

  public void setNeverRateButton(String neverRateButton) {
    this.neverRateButton = neverRateButton;
  }

  /**
   * Counts this launch, and shows the prompt when the conditions are met.
   */
  public void start() {
    if (prefs.getBoolean(KEY_DONE, false)) {
      return;
    }
    long now = System.currentTimeMillis();
    int count = prefs.getInt(KEY_LAUNCHES, 0) + 1;
    long since = prefs.getLong(KEY_SINCE, now);
    prefs.edit().putInt(KEY_LAUNCHES, count).putLong(KEY_SINCE, since).apply();
    boolean remind = prefs.getBoolean(KEY_REMIND, false);
    if (count >= (remind ? remindLaunches : launches)
        && now - since >= (remind ? remindDays : days) * DAY_MILLIS) {
      showDialog();
    }
  }

  private void showDialog() {
    new AlertDialog.Builder(activity)
        .setTitle(title)
        .setMessage(message)
        .setCancelable(cancelable)
        .setPositiveButton(okButton, (dialog, which) -> {
          prefs.edit().putBoolean(KEY_DONE, true).apply();
          try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
          } catch (ActivityNotFoundException e) {
            // No store on this device: the prompt still stops.
          }
        })
        .setNeutralButton(rateLaterButton, (dialog, which) -> prefs.edit()
            .putInt(KEY_LAUNCHES, 0)
            .putLong(KEY_SINCE, System.currentTimeMillis())
            .putBoolean(KEY_REMIND, true)
            .apply())
        .setNegativeButton(neverRateButton, (dialog, which) ->
            prefs.edit().putBoolean(KEY_DONE, true).apply())
        .show();
  }
}
