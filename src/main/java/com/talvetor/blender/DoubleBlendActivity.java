/*
 * Shows a photo in a DoubleBlendView and lets the user change its opacity, flip mode and filter,
 * then save it or share it, with a native banner ad shown alongside. onCreate builds the views,
 * presets them from a saved Art when one is passed, and takes the photo either from an image
 * shared in with ACTION_SEND or from the temp file left in the workspace folder. Filter thumbnails
 * are made by a FilterTask from a small copy of sourceBitmap. Loading, filtering and view
 * processing each show one progress dialog held in progressDialog, and each code path dismisses
 * the old dialog before showing a new one. Back needs two presses in a row to leave, and any edit
 * in between resets that.
 */
package com.talvetor.blender;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.talvetor.arts.DoubleBlend;
import com.talvetor.filters.Filter;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import app.blend.Listener;
import app.blend.util.DeviceUtil;
import app.blend.util.ShareHelper;
import app.icons.drawable.IconDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class DoubleBlendActivity
  extends AppCompatActivity
  implements Listener, FilterTask.FilterListener, EditListener
{
  /**
   * Log tag used only by the ad listener callbacks.
   */
  private static final String TAG = "DoubleBlendActivity";
  private ShareActionProvider shareProvider;
  /**
   * Replaced by the path that saveToFile returns on each save; that path is then passed to the
   * media scanner and shown in the toast.
   */
  private String savedFileName = "shared.png";
  /**
   * Holds the animation most recently started by the show and hide panel methods; each call loads
   * a fresh one and replaces it.
   */
  private Animation panelAnimation;
  /**
   * Two-press exit flag: when true, a back press only shows a hint and clears it; when false, the
   * next back press finishes. The seek bar, the filter button and onEdit set it true again.
   */
  private boolean backPressArmed = true;
  /**
   * Shared by every dialog path; code that shows a new dialog first dismisses this one, and
   * release sets it to null.
   */
  MaterialDialog progressDialog;
  
  @Override
  public void onBackPressed() {
    if (backPressArmed) {
      backPressArmed = false;
      Toast.makeText(DoubleBlendActivity.this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
    } else {
      finish();
    }
  }

  /**
   * Stays null unless the intent carries an "ART" extra; when its value is a DoubleBlend, its
   * filter, opacity and flip mode preset the view.
   */
  private Art art;


  DoubleBlendView blendView;

  private LinearLayout bottomBar;
  private RelativeLayout photoContainer;
  private LinearLayout toolPanel;
  LinearLayout opacityPanel;

  private LinearLayout filterPanel;


  private NativeBannerAd bannerAd;
  private NativeAdLayout adContainer;
  private LinearLayout adView;
  private int whiteSemi = Color.argb(150, 255, 255, 255);

  /**
   * While true, the filter button only shows or hides the panel and never starts a FilterTask.
   */
  boolean filterEnabled = false;
  /**
   * Set when a FilterTask is started, so later presses of the filter button toggle the panel
   * instead of starting another task.
   */
  boolean processing = false;

  /**
   * temp_photo.jpg in the workspace folder: a shared image is copied here before decoding, and on
   * a plain launch its existence decides whether a photo is loaded.
   */
  private File tempPhotoFile;
  /**
   * The decoded photo, scaled with photoSize as the limit; filter thumbnails are made from it.
   */
  private Bitmap sourceBitmap;
  /**
   * Screen width in pixels, raised to at least 720.
   */
  private int photoSize;



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (getIntent().hasExtra("ART")) {
      String artId = getIntent().getStringExtra("ART");
      art = ArtManager.getInstance(DoubleBlendActivity.this).loadArt(artId);
    }

    setContentView(R.layout.activity_double_blend);
    Toolbar toolbar = findViewById(R.id.top_bar);
    setSupportActionBar(toolbar);
    ActionBar actionBar = getSupportActionBar();
    if (null != actionBar) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    androidx.preference.PreferenceManager.getDefaultSharedPreferences(getBaseContext());

    
    
    bannerAd = new NativeBannerAd(this, "YOUR_PLACEMENT_ID");
    bannerAd.setAdListener(new NativeAdListener() {
          @Override
          public void onMediaDownloaded(Ad ad) {
            // Native ad finished downloading all assets
            Log.e(TAG, "Native ad finished downloading all assets.");
          }

          @Override
          public void onError(Ad ad, AdError adError) {
            // Native ad failed to load
            Log.e(TAG, "Native ad failed to load: " + adError.getErrorMessage());
          }

          @Override
          public void onAdLoaded(Ad ad) {
            // Native ad is loaded and ready to be displayed
            if (bannerAd == null || bannerAd != ad) {
              return;
            }
            // Inflate Native Banner Ad into Container
            bindAdView(bannerAd);
            Log.d(TAG, "Native ad is loaded and ready to be displayed!");
          }

          @Override
          public void onAdClicked(Ad ad) {
            // Native ad clicked
            Log.d(TAG, "Native ad clicked!");
          }

          @Override
          public void onLoggingImpression(Ad ad) {
            // Native ad impression
            Log.d(TAG, "Native ad impression logged!");
          }
        });

    // Request an ad
    bannerAd.loadAd();

    blendView = findViewById(R.id.snapshot_view);
    // The view reports processing start and finish through onProcessStarted and onProcessFinished,
    // which show and dismiss the progress dialog.
    blendView.setProcessListener(this);
    // Edits in the view call onEdit, which sets the back press flag again.
    blendView.setOnEditListener(this);

    photoContainer = findViewById(R.id.photo_container);
    toolPanel = findViewById(R.id.tool_panel);
    bottomBar = findViewById(R.id.bottom_bar);
    filterPanel = findViewById(R.id.panel_filters);
    opacityPanel = findViewById(R.id.opacity_panel);

    SeekBar opacitySeek = findViewById(R.id.seek_opacity);
    opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

      // Last position seen during a drag; it starts at 128, so a touch that never moves the thumb
      // applies 128.
      int progress = 128;
      
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        backPressArmed = true;
    
        // Opacity is applied once, when the finger lifts, rather than on each progress change, so
        // the view redraws once per gesture.
        blendView.setOpacity(progress);
        blendView.invalidate();
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progress = progress;
      }
    });


    ImageButton filterButton = findViewById(R.id.button_filter);
    filterButton.setImageDrawable(new IconDrawable(this, GoogleMaterial.Icon.gmd_photo_filter));
    IconDrawable filterDrawable = new IconDrawable(this);
    filterDrawable.setIcon(GoogleMaterial.Icon.gmd_photo_filter);
    filterDrawable.setColor(Color.WHITE);
    filterDrawable.setSizeDp(24);
    filterButton.setImageDrawable(filterDrawable);


    filterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        backPressArmed = true;

        // Once thumbnails exist or a task is already running, a press only toggles the panel.
        if (filterEnabled) {
          toggleFilterPanel();
        } else if (processing) {
          toggleFilterPanel();
        } else {
          // With no photo loaded the button does nothing apart from setting the back press flag.
          if (sourceBitmap != null) {
            processing = true;
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                if (progressDialog != null) {
                  progressDialog.dismiss();
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(DoubleBlendActivity.this);
                builder.title(R.string.creating_filter);
                builder.content(R.string.title_loading);
                builder.progress(true, 0);
                progressDialog = builder.build();
                progressDialog.show();
              }
            });
            DisplayMetrics metrics = new DisplayMetrics();
            DoubleBlendActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Thumbnails are one sixth of the screen width and keep the photo's aspect ratio: on a
            // 1080 pixel wide screen with a 4000x3000 photo, w = 180 and h = 180 * 3000 / 4000 =
            // 135, using integer division.
            int w = metrics.widthPixels / 6;
            int h = w * sourceBitmap.getHeight() / sourceBitmap.getWidth();
            // The task fills filterPanel with previews made from the scaled copy; its results come
            // back through DoubleBlendFilterListener.
            FilterTask ft = new FilterTask(DoubleBlendActivity.this, filterPanel);
            ft.setListener(new DoubleBlendFilterListener(DoubleBlendActivity.this));
            ft.execute(DeviceUtil.scaleBitmap(sourceBitmap, w, h));
          }
        }


      }
    });


    ImageButton opacityButton = findViewById(R.id.button_opacity);
    IconDrawable opacityDrawable = new IconDrawable(this);
    opacityDrawable.setIcon(GoogleMaterial.Icon.gmd_opacity);
    opacityDrawable.setColor(Color.WHITE);
    opacityDrawable.setSizeDp(24);
    opacityButton.setImageDrawable(opacityDrawable);

    opacityButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        toggleOpacityPanel();
      }
    });

    ImageButton flipButton = findViewById(R.id.button_flip);
    IconDrawable flipDrawable = new IconDrawable(this, GoogleMaterial.Icon.gmd_flip);
    flipDrawable.setIcon(GoogleMaterial.Icon.gmd_flip);
    flipDrawable.setColor(Color.WHITE);
    flipDrawable.setSizeDp(24);
    flipButton.setImageDrawable(flipDrawable);

    flipButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        // Each press moves the view to its next flip mode; invalidate redraws it.
        blendView.cycleFlipMode();
        blendView.invalidate();

      }
    });


    Intent i = getIntent();
    String action = i.getAction();
    String type = i.getType();
    String state = Environment.getExternalStorageState();

    photoSize = DeviceUtil.getScreenWidth(this);
    // A 480 pixel wide screen gives 720, while a 1080 pixel wide screen keeps 1080.
    if (photoSize <= 720) photoSize = 720;

    
    if (art != null && art.getValue() != null) {
      if (art.getValue() instanceof DoubleBlend) {
        DoubleBlend blend = (DoubleBlend) art.getValue();
        blendView.setFilter(blend.getFilter());
        blendView.setOpacity(blend.getOpacity());
        blendView.setFlipMode(blend.getFlipMode());
      }
    }

    // The temp file path is fixed, so each shared image overwrites the previous one, and a later
    // plain launch loads that last copy.
    tempPhotoFile = new File(getWorkspaceDir(), "temp_photo.jpg");
    // Only ACTION_SEND with an image MIME type loads the stream; any other action falls through to
    // the temp file check.
    if (Intent.ACTION_SEND.equals(action) && type != null) {
      if (type.startsWith("image/")) {
        Uri imageUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
        try {

          // Both streams are closed before the file is decoded, so the copy is complete when
          // loadScaledBitmap reads it.
          try (InputStream in = getContentResolver().openInputStream(imageUri);
               FileOutputStream out = new FileOutputStream(tempPhotoFile)) {
            DeviceUtil.copyStream(in, out);
          }

          sourceBitmap = DeviceUtil.loadScaledBitmap(tempPhotoFile, photoSize);
          blendView.setPhoto(sourceBitmap);

        } catch (IOException e) {
          // On a read or copy failure the error is only printed and the view is left without a
          // photo.
          e.printStackTrace();
        }
      }
    } else {
      // Without a shared image, a photo is loaded in the background only if an earlier copy
      // exists; otherwise the view starts empty.
      if (tempPhotoFile.exists()) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            MaterialDialog.Builder builder = new MaterialDialog.Builder(DoubleBlendActivity.this);
            builder.title(R.string.creating_preview);
            builder.content(R.string.title_loading);
            builder.progress(true, 0);
            progressDialog = builder.build();
            progressDialog.show();
          }
        });

        new PhotoLoadTask(DoubleBlendActivity.this).execute();
      }

    }



  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_activity_double_blend, menu);

    MenuItem saveMenu = menu.findItem(R.id.action_save);
    IconDrawable saveDrawable = new IconDrawable(this);
    saveDrawable.setIcon(GoogleMaterial.Icon.gmd_save);
    saveDrawable.setColor(Color.WHITE);
    saveDrawable.setSizeDp(24);
    saveMenu.setIcon(saveDrawable);


    MenuItem shareItem = menu.findItem(R.id.action_share);
    // The provider is kept in a field because shareImage's callback sets the share intent on it.
    shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
    shareProvider.setShareHistoryFileName("share_history.xml");
    shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
      @Override
      public boolean onShareTargetSelected(ShareActionProvider source, Intent intent) {
        // Each chosen target renders the current blend again through shareImage, so the provider's
        // intent gets a fresh image URI.
        shareImage();
        return false;
      }
    });

    return true;
  }

  private void shareImage() {
    ShareHelper shareHelper = new ShareHelper(this, new ShareHelper.ShareCallback() {
      @Override
      public void onUriReady(Uri body) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, body);
        shareProvider.setShareIntent(share);
      }
    });
    shareHelper.share("photoblender", "share", blendView.getSaveBitmap());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();


    // Frees the view's bitmaps when the activity is destroyed.
    blendView.recycleBitmaps();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == android.R.id.home) {
      finish();
      return true;
    } else if (id == R.id.action_save) {
      // A random UUID serves as the file name key, so each save makes a new file rather than
      // overwriting.
      String shortId = UUID.randomUUID().toString();
      savedFileName = blendView.saveToFile(shortId);
      // Scanning the saved path as image/png lets gallery apps index the new file.
      MediaScannerConnection.scanFile(this, new String[]{savedFileName}, new String[]{
              "image/png"}, null);
      Toast.makeText(DoubleBlendActivity.this, "File saved " + savedFileName, Toast.LENGTH_SHORT).show();
    }

    // Returns true for every item, including ones not handled above.
    return true;
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Hides the filter panel first so at most one panel is open. Visibility changes only when the
   * animation ends, so a second call during the animation starts it again.
   */
  private void showOpacityPanel() {
    hideFilterPanel();

    if (opacityPanel.getVisibility() != View.VISIBLE) {
      panelAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_left_in);

      panelAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
          
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          opacityPanel.setVisibility(View.VISIBLE);
          // Putting the photo container in front keeps the photo above the panel once it is shown.
          photoContainer.bringToFront();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      opacityPanel.startAnimation(panelAnimation);
    }
  }

  private void hideOpacityPanel() {

    // Skips the animation when the panel is already hidden, so hiding twice is harmless.
    if (opacityPanel.getVisibility() == View.VISIBLE) {
      panelAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_left_out);
      panelAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // GONE frees the opacity panel's space in the layout, unlike the filter panel, which
          // uses INVISIBLE.
          opacityPanel.setVisibility(View.GONE);
          blendView.bringToFront();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      opacityPanel.startAnimation(panelAnimation);
    }
  }

  /**
   * Closes the opacity panel first. The animation runs on bottomBar, not on filterPanel, and
   * filterPanel becomes visible when it ends.
   */
  private void showFilterPanel() {
    hideOpacityPanel();

    if (filterPanel.getVisibility() != View.VISIBLE) {
      panelAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_left_in);
      panelAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          filterPanel.setVisibility(View.VISIBLE);
          photoContainer.bringToFront();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      bottomBar.startAnimation(panelAnimation);
    }
  }

  final void hideFilterPanel() {

    if (filterPanel.getVisibility() == View.VISIBLE) {
      panelAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_left_out);
      panelAnimation.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // INVISIBLE keeps the filter panel's space in the layout and its thumbnails in place for
          // the next time it is shown.
          filterPanel.setVisibility(View.INVISIBLE);
          blendView.bringToFront();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
      });
      bottomBar.startAnimation(panelAnimation);
    }
  }

  /**
   * Package-visible so helpers outside this class, such as the filter listener, can call it.
   */
  final void toggleFilterPanel() {
    if (filterPanel.getVisibility() == View.VISIBLE) {
      hideFilterPanel();
    } else {
      showFilterPanel();
    }
  }

  private void toggleOpacityPanel() {
    if (opacityPanel.getVisibility() == View.VISIBLE) {
      hideOpacityPanel();
    } else {
      showOpacityPanel();
    }
  }

  /**
   * Uses the app folder on external storage when it is available, otherwise a folder in the app's
   * files directory. The folder is created if it is missing.
   */
  public File getWorkspaceDir() {
    File root;

    if (DeviceUtil.isExternalStorageAvailable()) {
      root = new File(Environment.getExternalStorageDirectory() +
            File.separator + "Android" + File.separator +
            "data" +  File.separator +
            getPackageName() + File.separator +
            "workspace");
    } else {
      root = new File(getFilesDir().getPath() +
            File.separator + "workspace");
    }

    if (!root.exists()) {
      root.mkdirs();
    }

    return root;
  }

  @Override
  public void onProcessFinished() {
    // Posted to the UI thread so the dialog is touched only there, whichever thread reports the
    // end of processing.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        release();
      }
    });
  }

  @Override
  public void onProcessStarted() {
    // Posted to the UI thread for the same reason as onProcessFinished.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        refresh();
      }
    });
  }

  @Override
  public void onEdit() {
    // Any edit cancels a pending exit, so the next back press only shows the hint again.
    backPressArmed = true;
  }

  @Override
  public void release() {
    // handle when the task released
    if (progressDialog != null) {
      progressDialog.dismiss();
      // Setting the field to null makes later release calls do nothing.
      progressDialog = null;
    }
  }

  @Override
  public void refresh() {
    // handle when task running
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    // Replaces any current dialog with a "processing" dialog that has an indeterminate spinner.
    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
    builder.title(R.string.processing_text);
    builder.content(R.string.title_loading);
    builder.progress(true, 0);
    progressDialog = builder.build();
    progressDialog.show();
  }
  
  /**
   * Each loaded ad inflates a new banner layout and adds it to the container. An AdOptionsView
   * goes into the choices slot, and the ad's text fills the labels. Only the title and the
   * call-to-action button are registered for clicks.
   */
  private void bindAdView(NativeBannerAd ad) {
    // Unregister last ad
    ad.unregisterView();

    // Setup the Native Ad View
    adContainer = findViewById(R.id.native_ad_container);

    // Add the AdOptionsView
    LayoutInflater inflater = LayoutInflater.from(this);
    adView = (LinearLayout) inflater.inflate(R.layout.layout_native_banner_ad,
          adContainer, false);
    adContainer.addView(adView);
    RelativeLayout adChoicesContainer = adView.findViewById(R.id
          .ad_choices_container);
    AdOptionsView adOptionsView = new AdOptionsView(this, ad, adContainer);
    adChoicesContainer.removeAllViews();
    adChoicesContainer.addView(adOptionsView, 0);

    // Create native UI using the ad metadata.
    TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
    TextView nativeAdSocialContext =
          adView.findViewById(R.id.native_ad_social_context);
    TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
    AdIconView nativeAdIconView = adView.findViewById(R.id.native_icon_view);
    Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

    // Set the Text.
    nativeAdCallToAction.setText(ad.getAdCallToAction());
    nativeAdCallToAction.setVisibility(
          ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
    nativeAdTitle.setText(ad.getAdvertiserName());
    nativeAdSocialContext.setText(ad.getAdSocialContext());
    sponsoredLabel.setText(ad.getSponsoredTranslation());

    // Register the Title and CTA button to listen for clicks.
    List<View> clickableViews = new ArrayList<>();
    clickableViews.add(nativeAdTitle);
    clickableViews.add(nativeAdCallToAction);
    ad.registerViewForInteraction(
          adView,
          nativeAdIconView,
          clickableViews);
  }

  @Override
  public void applyFilter(Filter filter) {
    // The view applies the filter from its file name in the background; its process callbacks show
    // and dismiss the progress dialog while the panel closes at once.
    blendView.setFilterAsync(filter.getFilename());
    hideFilterPanel();
  }

  /**
   * Decodes the temp file off the UI thread, hands the bitmap to the view on the UI thread, then
   * prepares the share intent and dismisses the loading dialog. The weak reference keeps a running
   * task from holding on to a finished activity.
   */
  private static class PhotoLoadTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<DoubleBlendActivity> activityRef;

    PhotoLoadTask(DoubleBlendActivity activity) {
      activityRef = new WeakReference<>(activity);
    }

    @Override
    protected Void doInBackground(Void... params) {
      final DoubleBlendActivity activity = activityRef.get();
      // The activity may be gone by now; then there is nothing to load into.
      if (activity == null) {
        return null;
      }
      // The decode runs here, on the background thread; only the view update below is posted to
      // the UI thread.
      activity.sourceBitmap = DeviceUtil.loadScaledBitmap(activity.tempPhotoFile, activity.photoSize);
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          activity.blendView.setPhoto(activity.sourceBitmap);
          activity.blendView.invalidate();
        }
      });

      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      final DoubleBlendActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }
      // Prepares the share intent from the freshly loaded photo, so sharing works before any edit.
      activity.shareImage();
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
          }
        }
      });
    }

  }

}
