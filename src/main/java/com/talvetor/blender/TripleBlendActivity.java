/*
 * Hosts the triple blend editor. onCreate wires the view, seek bar and panel buttons and applies
 * any TripleBlend art settings. If the crop left a temp photo, onCreate then decodes it in
 * PhotoLoadTask and gives it to the view. The filter button builds previews once with FilterTask
 * from a small copy of that photo; as FilterListener the activity shows progress meanwhile and
 * sends a tapped filter to the view. The progress dialog is shown by showProgress and dismissed by
 * release, and onEdit re-arms the back-press warning.
 */
package com.talvetor.blender;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.typeface.IIcon;
import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.talvetor.arts.TripleBlend;
import com.talvetor.filters.Filter;

import app.blend.Listener;
import app.blend.util.DeviceUtil;
import app.blend.util.ShareHelper;
import app.icons.drawable.IconDrawable;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * The triple blend screen: the photo drawn three times, offset and see-through, with opacity,
 * filters, save and share. The TripleBlend art named by the "ART" extra gives its settings.
 */
public class TripleBlendActivity
  extends AppCompatActivity
  implements Listener, FilterTask.FilterListener, EditListener
{
  /**
   * Set in onCreateOptionsMenu; the share callback sets each new share intent on it.
   */
  private ShareActionProvider shareProvider;
  /**
   * True means the next back press only warns; every edit sets it again.
   */
  private boolean backPressArmed = true;
  /**
   * Set once the previews exist; from then on the filter button only shows or hides them.
   */
  private boolean filterEnabled;
  /**
   * True while FilterTask runs, so taps during that time only toggle the panel and start no second
   * task.
   */
  private boolean processing;
  private MaterialDialog progressDialog;
  TripleBlendView blendView;
  private LinearLayout opacityPanel;
  private LinearLayout filterPanel;
  /**
   * The cropped photo in the workspace folder, which PhotoLoadTask decodes.
   */
  private File tempPhotoFile;
  private Bitmap sourceBitmap;
  /**
   * Width limit for decoding the photo.
   */
  private int photoSize;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Art art = null;
    if (getIntent().hasExtra("ART")) {
      // loadArt gives null for a missing art, which leaves the view's own defaults in place.
      art = ArtManager.getInstance(this).loadArt(getIntent().getStringExtra("ART"));
    }
    setContentView(R.layout.activity_triple_blend);
    setSupportActionBar(findViewById(R.id.toolbar));
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    blendView = findViewById(R.id.triple_blend_view);
    blendView.setProcessListener(this);
    blendView.setOnEditListener(this);
    opacityPanel = findViewById(R.id.opacity_panel);
    filterPanel = findViewById(R.id.panel_filters);

    // The instanceof test is false for a null value, so arts with any other value class are
    // ignored.
    if (art != null && art.getValue() instanceof TripleBlend) {
      TripleBlend blend = (TripleBlend) art.getValue();
      blendView.setFilter(blend.getFilter());
      blendView.setOpacity(blend.getOpacity());
      blendView.setOffsetX(blend.getOffsetX());
    }

    SeekBar opacitySeek = findViewById(R.id.seek_opacity);
    opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      // Applied only when the touch ends, so the blend is drawn once per drag.
      int progress = 128;

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        // An opacity change counts as an edit, so the back-press warning returns.
        backPressArmed = true;
        blendView.setOpacity(progress);
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The parameter shadows the field, so this.progress names the listener's stored value.
        this.progress = progress;
      }
    });

    ImageButton filterButton = findViewById(R.id.button_filter);
    filterButton.setImageDrawable(icon(GoogleMaterial.Icon.gmd_photo_filter));
    filterButton.setOnClickListener(v -> {
      backPressArmed = true;
      // The previews are built on the first tap only; later taps show or hide them.
      if (filterEnabled || processing) {
        togglePanel(filterPanel, opacityPanel);
      } else if (sourceBitmap != null) {
        processing = true;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int w = metrics.widthPixels / 6;
        // The thumbnail is a sixth of the screen wide and keeps the photo's ratio: a 1080 px
        // screen and a 2000x1500 photo give 180 and 180*1500/2000 = 135.
        int h = w * sourceBitmap.getHeight() / sourceBitmap.getWidth();
        FilterTask task = new FilterTask(this, filterPanel);
        task.setListener(this);
        task.execute(DeviceUtil.scaleBitmap(sourceBitmap, w, h));
      }
    });

    ImageButton opacityButton = findViewById(R.id.button_opacity);
    opacityButton.setImageDrawable(icon(GoogleMaterial.Icon.gmd_opacity));
    opacityButton.setOnClickListener(v -> togglePanel(opacityPanel, filterPanel));

    // The limit never falls below 720: a 1080 px screen gives 1080, and a 480 px screen gives 720.
    photoSize = Math.max(720, DeviceUtil.getScreenWidth(this));
    // The crop leaves the photo here.
    tempPhotoFile = new File(getWorkspaceDir(), "temp_photo.jpg");
    // Without a temp photo, no task starts and the view gets no photo.
    if (tempPhotoFile.exists()) {
      // PhotoLoadTask dismisses this dialog through release once the photo is set.
      showProgress(R.string.creating_preview);
      new PhotoLoadTask(this).execute();
    }
  }

  private IconDrawable icon(IIcon icon) {
    IconDrawable drawable = new IconDrawable(this, icon);
    drawable.setColor(Color.WHITE);
    drawable.setSizeDp(24);
    return drawable;
  }

  /**
   * Shows or hides one panel, and hides the other.
   */
  private void togglePanel(View panel, View other) {
    // The other panel is hidden first, so at most one panel is visible.
    other.setVisibility(View.GONE);
    if (panel.getVisibility() == View.VISIBLE) {
      panel.setVisibility(View.GONE);
    } else {
      panel.setVisibility(View.VISIBLE);
      panel.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pop_left_in));
    }
  }

  private void showProgress(int title) {
    // The field holds the only reference, so any earlier dialog is dismissed before it is
    // replaced.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title(title);
    builder.content(R.string.title_loading);
    // Shows an indeterminate spinner instead of a bar.
    builder.progress(true, 0);
    progressDialog = builder.build();
    progressDialog.show();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_activity_double_blend, menu);
    menu.findItem(R.id.action_save).setIcon(icon(GoogleMaterial.Icon.gmd_save));
    shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
    shareProvider.setShareHistoryFileName("share_history.xml");
    shareProvider.setOnShareTargetSelectedListener((source, intent) -> {
      // On each chosen target, the current blend is written out again and a new intent is set on
      // the provider.
      shareImage();
      return false;
    });
    return true;
  }

  private void shareImage() {
    // The share file is always cache/photoblender/share.png, so each call overwrites the previous
    // one.
    new ShareHelper(this, uri -> {
      Intent share = new Intent(Intent.ACTION_SEND);
      share.setType("image/*");
      share.putExtra(Intent.EXTRA_STREAM, uri);
      shareProvider.setShareIntent(share);
    }).share("photoblender", "share", blendView.getSaveBitmap());
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
    } else if (item.getItemId() == R.id.action_save) {
      // A random UUID name keeps each save from overwriting an earlier one.
      String savedFileName = blendView.saveToFile(UUID.randomUUID().toString());
      // Scanning the saved path as image/png makes the media store list the file.
      MediaScannerConnection.scanFile(this, new String[]{savedFileName}, new String[]{"image/png"}, null);
      Toast.makeText(this, "File saved " + savedFileName, Toast.LENGTH_SHORT).show();
    }
    return true;
  }

  @Override
  public void onBackPressed() {
    // The first back press shows a toast and disarms; a second one finishes. Any edit in between
    // re-arms, so the warning shows again.
    if (backPressArmed) {
      backPressArmed = false;
      Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
    } else {
      finish();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    blendView.recycleBitmaps();
  }

  public File getWorkspaceDir() {
    // With external storage mounted, the folder is Android/data/<package>/workspace there;
    // otherwise it is workspace under the app's internal files directory.
    File root = DeviceUtil.isExternalStorageAvailable()
        ? new File(Environment.getExternalStorageDirectory(), "Android/data/" + getPackageName() + "/workspace")
        : new File(getFilesDir(), "workspace");
    root.mkdirs();
    return root;
  }

  @Override
  public void applyFilter(Filter filter) {
    // The panel is visible at this point, so the toggle closes it after the tap.
    blendView.applyFilterAsync(filter.getFilename());
    togglePanel(filterPanel, opacityPanel);
  }

  @Override
  public void onProcessStarted() {
    showProgress(R.string.creating_filter);
  }

  @Override
  public void onProcessFinished() {
    // Clearing processing and setting filterEnabled switches the filter button to toggling; the
    // panel, hidden while building, is then shown.
    processing = false;
    filterEnabled = true;
    togglePanel(filterPanel, opacityPanel);
    release();
  }

  @Override
  public void onEdit() {
    backPressArmed = true;
  }

  @Override
  public void release() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void refresh() {
    // The view, which has this activity as its process listener, brings up this dialog, and
    // release takes it down.
    showProgress(R.string.processing_text);
  }

  /**
   * Decodes the photo off the UI thread and hands it to the view on it; the activity is held
   * weakly so the task does not keep it alive.
   */
  private static class PhotoLoadTask extends AsyncTask<Void, Void, Bitmap> {
    /**
     * A weak reference keeps the task from holding the activity alive.
     */
    private final WeakReference<TripleBlendActivity> activityRef;

    PhotoLoadTask(TripleBlendActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
      TripleBlendActivity activity = activityRef.get();
      // Runs off the UI thread; the file and width limit are read from the activity.
      return DeviceUtil.loadScaledBitmap(activity.tempPhotoFile, activity.photoSize);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
      TripleBlendActivity activity = activityRef.get();
      // Once sourceBitmap is set, the filter button can start building previews.
      activity.sourceBitmap = bitmap;
      activity.blendView.setPhoto(bitmap);
      // Writing the share file now gives the share provider an intent before the first share.
      activity.shareImage();
      activity.release();
    }
  }
}
