/*
 * Runs the photo blending screen: a base photo goes into a BlendView, other pictures are stacked
 * on it as BlendLayer objects, and the result can be filtered, saved or shared. onCreate reads an
 * optional stored art preset for filter, opacity, blend mode and overlay photo, wires the toolbar,
 * the bottom buttons and three slide-up panels, and takes the base photo either from an incoming
 * image share or from the workspace temp file through LoadPhotoTask. The pick button leads through
 * the gallery and the crop screen, and the cropped image replaces the view's layers. The view
 * reports long work through onProcessStarted and onProcessFinished, which show and dismiss the one
 * shared progress dialog. shareBlend turns a pending preset photo into a layer and hands a saved
 * copy to the share menu provider.
 */
package com.talvetor.blender;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.MenuItemCompat;
import androidx.preference.PreferenceManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.talvetor.arts.FitBlend;
import com.talvetor.crop.Crop;
import com.talvetor.filters.Filter;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import app.blend.Listener;
import app.blend.layer.BlendLayer;
import app.blend.layer.Layer;
import app.blend.layer.LayerAction;
import app.photo.PhotoManager;
import app.blend.util.BitmapLoader;
import app.blend.util.DeviceUtil;
import app.blend.util.IntentFileResolver;
import app.blend.util.ShareHelper;
import app.icons.drawable.IconDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Besides being the screen, the activity is registered on blendView in onCreate as its process,
 * layer-change and edit listener, and as the listener of each BlendLayer it creates.
 */
public class BlendActivity extends AppCompatActivity implements LayerAction, Listener, FilterTask.FilterListener, EditListener {
    /**
     * Loads the workspace temp file as the base photo off the main thread, then prepares sharing.
     * Being a static class that holds the activity only through a WeakReference, the running task
     * does not keep a finished activity in memory.
     */
    private static final class LoadPhotoTask extends AsyncTask<Void, Void, Void> {private WeakReference<BlendActivity> activityRef;
        LoadPhotoTask(BlendActivity activity) {
            activityRef = new WeakReference<>(activity);
        }
        @Override
        protected Void doInBackground(Void... params) {
            BlendActivity activity = activityRef.get();
            // The activity may be gone by now; then there is nothing to load into.
            if (activity == null) {
                return null;
            }
            // Runs on the worker thread and decodes the temp file scaled to targetWidth. Views may
            // only be touched on the UI thread, so handing the bitmap to blendView and redrawing
            // are posted there.
            activity.sourceBitmap = DeviceUtil.loadScaledBitmap(activity.tempFile, activity.targetWidth);
            activity.runOnUiThread(() -> {
                activity.blendView.setPhoto(activity.sourceBitmap);
                activity.blendView.invalidate();
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            BlendActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // onPostExecute runs on the main thread after loading, so sourceBitmap is set here and
            // shareBlend can derive targetHeight from the photo's aspect ratio before it adds any
            // pending preset layer.
            activity.shareBlend();
            activity.runOnUiThread(() -> {
                // Closes the loading dialog opened in onCreate before this task was started.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
            });
        }
    }

    private NativeBannerAd nativeBannerAd;
    /**
     * Width in pixels used to decode the base photo, cropped images and layers. onCreate sets it
     * to the screen width, raised to at least 720.
     */
    private int targetWidth;
    /**
     * Height that keeps the base photo's aspect ratio at targetWidth. It is only derived in
     * shareBlend and is also used as crop aspect and size limit.
     */
    private int targetHeight;
    private String lastSavedPath = "shared.png";
    /**
     * Two-step exit guard: true means the next back press only warns. Most user actions set it
     * back to true, so leaving takes two back presses with no editing in between.
     */
    private boolean backPressPending = true;
    /**
     * Overlay photo loaded from the art preset. It stays here until shareBlend scales it into a
     * layer, then it is recycled and cleared so it is added only once.
     */
    private Bitmap layerBitmap;
    /**
     * Base photo shown by blendView; its size gives targetHeight and the filter preview size, and
     * the filter button does nothing new while it is null.
     */
    private Bitmap sourceBitmap;
    private FitBlend fitBlend;
    /**
     * Shared by all panel show and hide calls; each call replaces it with a fresh animation.
     */
    private Animation anim;
    BlendView blendView;
    /**
     * Once set, the filter button toggles the filter panel instead of starting another preview
     * run.
     */
    boolean isFiltering;
    private int blendMode;
    private ShareActionProvider shareActionProvider;
    private LinearLayout layersPanel;
    private LinearLayout opacityPanel;
    private LinearLayout filterPanelWrapper;
    private LinearLayout filterPanel;
    private LinearLayout layersPanelWrapper;
    /**
     * Opacity taken from the art preset; it is the start value of the seek bar and the opacity of
     * every layer this activity creates.
     */
    private int opacity;
    private Art art;
    private File tempFile;
    boolean isBusy;
    /**
     * The one progress dialog on screen. Each method that opens a dialog dismisses the current one
     * first, so dialogs are never stacked.
     */
    MaterialDialog progressDialog = null;
    private RelativeLayout overlayLayout;

    public BlendActivity() {
        Color.argb(150, 255, 255, 255);
    }

    /**
     * Slides the filter panel up after closing the other two. The panel only becomes VISIBLE when
     * the animation ends, so taps during the slide still see it hidden.
     */
    final void showFilterPanel() {
        hideLayersPanel();
        hideOpacityPanel();
        if (filterPanel.getVisibility() != View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slideup_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    filterPanel.setVisibility(View.VISIBLE);
                    // The wrapper comes forward first and the overlay after it, so the overlay
                    // layout stays above the panel.
                    filterPanelWrapper.bringToFront();
                    overlayLayout.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            filterPanelWrapper.startAnimation(anim);
        }
    }

    /**
     * Same sequence as showFilterPanel for the blend mode panel, animating its wrapper.
     */
    private void showLayersPanel() {
        hideFilterPanel();
        hideOpacityPanel();
        if (layersPanel.getVisibility() != View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slideup_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    layersPanel.setVisibility(View.VISIBLE);
                    layersPanelWrapper.bringToFront();
                    overlayLayout.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            layersPanelWrapper.startAnimation(anim);
        }
    }
    /**
     * Unlike the other two panels, the opacity panel is animated and raised itself, not through a
     * wrapper.
     */
    private void showOpacityPanel() {
        hideFilterPanel();
        hideLayersPanel();
        if (opacityPanel.getVisibility() != View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slideup_in);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    opacityPanel.setVisibility(View.VISIBLE);
                    opacityPanel.bringToFront();
                    overlayLayout.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            opacityPanel.startAnimation(anim);
        }
    }

    /**
     * Toggles by current visibility; a panel that is still sliding in counts as hidden and gets
     * shown again.
     */
    private void toggleFilterPanel() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            hideFilterPanel();
        } else {
            showFilterPanel();
        }
    }

    private void toggleLayersPanel() {
        if (layersPanel.getVisibility() == View.VISIBLE) {
            hideLayersPanel();
        } else {
            showLayersPanel();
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
     * The filter panel ends INVISIBLE, keeping its layout space and the previews built in it,
     * while the other two panels end GONE.
     */
    final void hideFilterPanel() {
        if (filterPanel.getVisibility() == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slidedown_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    filterPanel.setVisibility(View.INVISIBLE);
                    // Raising blendView after the slide-down puts the photo back above the closed
                    // panel.
                    blendView.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            filterPanelWrapper.startAnimation(anim);
        }
    }

    /**
     * Slides the blend mode panel down; it is removed from layout when the animation ends.
     */
    private void hideLayersPanel() {
        if (layersPanel.getVisibility() == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slidedown_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layersPanel.setVisibility(View.GONE);
                    blendView.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            layersPanelWrapper.startAnimation(anim);
        }
    }
    /**
     * Slides the opacity panel down and removes it from layout at the end.
     */
    private void hideOpacityPanel() {
        if (opacityPanel.getVisibility() == View.VISIBLE) {
            anim = AnimationUtils.loadAnimation(this, R.anim.panel_slidedown_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    opacityPanel.setVisibility(View.GONE);
                    blendView.bringToFront();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            opacityPanel.startAnimation(anim);
        }
    }

    /**
     * Rebuilds the blend mode panel with one frame per name in BlendLayer.BLEND_MODE_NAMES, an
     * icon over a small label. BLEND_ICONS is read at the same index, so it must have at least as
     * many entries.
     */
    private void populateBlendModes() {
        layersPanel.removeAllViews();
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Icons are sized to a quarter of the screen width; for example 1080 px gives 270 px, and
        // a 200x100 icon would then be 135 px high.
        final int iconWidth = metrics.widthPixels / 4;

        for (int i = 0; i < BlendLayer.BLEND_MODE_NAMES.length; i++) {
            final ImageView modeIcon = new ImageView(this);
            modeIcon.setBackgroundResource(R.drawable.transparent_border);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), BlendLayer.BLEND_ICONS[i]);
            final LinearLayout frame = new LinearLayout(this);
            frame.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // An icon that fails to decode still gets its frame and label but has no click action.
            if (bm != null) {
                modeIcon.setImageBitmap(bm);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconWidth, (iconWidth * bm.getHeight()) / bm.getWidth());
                modeIcon.setLayoutParams(layoutParams);
                // A per-iteration copy, since the lambda can only capture an effectively final
                // value; clicking frame i sets blend mode i.
                final int index = i;
                modeIcon.setOnClickListener(v -> {
                    blendView.setMode(index);
                    blendView.invalidate();
                    hideLayersPanel();
                });
            }
            LinearLayout.LayoutParams lpm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lpm.gravity = Gravity.NO_GRAVITY;
            modeIcon.setLayoutParams(lpm);
            frame.addView(modeIcon);
            TextView label = new TextView(this);
            label.setText(BlendLayer.BLEND_MODE_NAMES[i]);
            label.setTextSize(8);
            LinearLayout.LayoutParams labelLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            labelLayout.gravity = Gravity.CENTER_HORIZONTAL;
            label.setLayoutParams(labelLayout);
            frame.addView(label);
            layersPanel.addView(frame);
        }
    }

    /**
     * Prepares the share menu: derives targetHeight, adds a pending preset photo as a layer, then
     * saves the current blend through ShareHelper. It runs after LoadPhotoTask and again whenever
     * a share target is chosen.
     */
    private void shareBlend() {
        if (sourceBitmap != null) {
            // Keeps the base aspect ratio at targetWidth; for example 1080 wide and a 1200x1600
            // photo give 1080 * 1600 / 1200 = 1440.
            targetHeight = (targetWidth * sourceBitmap.getHeight()) / sourceBitmap.getWidth();
        }
        if (layerBitmap != null) {
            Bitmap backLayer = DeviceUtil.scaleBitmap(layerBitmap, targetWidth, targetHeight);
            // The scaled copy is what the layer keeps, so the preset bitmap is freed and cleared;
            // later calls skip this block.
            layerBitmap.recycle();
            layerBitmap = null;
            final BlendLayer layer = new BlendLayer(backLayer, opacity, false);
            layer.setListener(this);
            layer.setBlendMode(blendMode);
            // The layer position is set to the middle of its own bitmap, e.g. 540, 720 for a
            // 1080x1440 layer.
            layer.setX(backLayer.getWidth() / 2);
            layer.setY(backLayer.getHeight() / 2);
            blendView.addLayer(layer);
        }
        new ShareHelper(this,uri -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareActionProvider.setShareIntent(shareIntent);
        }).share("photoblender", "share", blendView.getSaveBitmap());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 0 comes from the pick button; the chosen image is cropped into the temp
            // file before use.
            if (requestCode == 0) {
                try {
                    final Uri source = IntentFileResolver.resolve(this, resultCode, data);
                    startCrop(source);
                } catch (Exception e) {
                    Log.e("BlendActivity", "Error while creating temp file", e);
                }
            } else if (requestCode == Crop.REQUEST_CROP) {
                try {
                    Bitmap cropped = DeviceUtil.loadScaledBitmap(tempFile, targetWidth);
                    final Layer layer = new BlendLayer(cropped, opacity, false);
                    layer.setListener(this);
                    layer.setX(cropped.getWidth() / 2);
                    layer.setY(cropped.getHeight() / 2);
                    blendView.clearLayers();
                    blendView.addLayer(layer);
                    blendView.invalidate();
                } catch (Exception e) {
                    Log.e("BlendActivity", "crop error", e);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The first press only warns and arms the exit; the next one closes the screen unless an
        // action resets the flag in between.
        if (this.backPressPending) {
            backPressPending = false;
            Toast.makeText(this, R.string.press_again_to_exit, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An art id in the "ART" extra selects a stored preset; without it the screen starts with
        // default opacity and mode and no overlay photo.
        if (getIntent().hasExtra("ART")) {
            String id = getIntent().getStringExtra("ART");
            this.art = ArtManager.getInstance(this).loadArt(id);
        }
        setContentView(R.layout.activity_blend);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }
        PhotoManager.getInstance(this);
        Context context = getBaseContext();
        PreferenceManager.getDefaultSharedPreferences(context);
        // Native banner ad; the listener only logs its lifecycle events.
        nativeBannerAd = new NativeBannerAd(this, "YOUR_PLACEMENT_ID");
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                    // Native ad finished downloading all assets
                Log.e("BlendActivity", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("BlendActivity", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("BlendActivity", "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("BlendActivity", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("BlendActivity", "Native ad impression logged!");
            }
        });
        nativeBannerAd.loadAd();
        this.blendView = findViewById(R.id.fit_blend_view);
        // Registers this activity for process, layer and edit callbacks before any photo is
        // loaded, so the first load already reports back.
        blendView.setProcessListener(this);
        blendView.setOnLayerChangeListener(this);
        blendView.setOnEditListener(this);
        // Only a FitBlend preset supplies filter, opacity, blend mode and an overlay photo; other
        // preset types leave the defaults.
        if (art != null && art.getValue() != null && art.getValue() instanceof FitBlend) {
            fitBlend = (FitBlend) art.getValue();
            blendView.setFilter(fitBlend.getFilter());
            blendView.setOpacity(fitBlend.getOpacity());
            opacity = fitBlend.getOpacity();
            blendMode = fitBlend.getMode();
            // Held until shareBlend, which needs targetHeight from the base photo to scale it.
            layerBitmap = BitmapLoader.load(this, this.fitBlend.getPhoto());
        }
        overlayLayout = findViewById(R.id.overlayLayout);
        filterPanelWrapper = findViewById(R.id.filterMainWrapper);
        filterPanel = findViewById(R.id.filterpanel);
        opacityPanel = findViewById(R.id.opacitypanel);
        layersPanelWrapper = findViewById(R.id.layerMainWrapper);
        layersPanel = findViewById(R.id.layerspanel);
        SeekBar opacitySeek = findViewById(R.id.seekBarOpacity);
        // The listener keeps its own copy of the progress, starting at the preset opacity.
        opacitySeek.setProgress(opacity);
        opacitySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = opacity;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progess, boolean fromUser) {
                progress = progess;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Opacity is applied once when the drag ends rather than on each step, so the view
                // redraws once per drag.
                backPressPending = true;
                blendView.setOpacity(progress);
                blendView.invalidate();
            }
        });
        ImageButton pickButton = findViewById(R.id.pickButton);
        IconDrawable pickDrawable = new IconDrawable(this);
        pickDrawable.setIcon(GoogleMaterial.Icon.gmd_image);
        pickDrawable.setColor(0xFFFFFFFF);
        pickDrawable.setSizeDp(24);
        pickButton.setImageDrawable(pickDrawable);
        // Opens the system image picker; its result arrives in onActivityResult with request code
        // 0. A missing picker app is only logged.
        pickButton.setOnClickListener(v -> {
            backPressPending = true;
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });
        ImageButton opacityButton = findViewById(R.id.opacityButton);
        IconDrawable opacityDrawable = new IconDrawable(this);
        opacityDrawable.setIcon(GoogleMaterial.Icon.gmd_opacity);
        opacityDrawable.setColor(0xFFFFFFFF);
        opacityDrawable.setSizeDp(24);
        opacityButton.setImageDrawable(opacityDrawable);
        // Only toggles the panel; unlike the other buttons it does not reset the back-press guard.
        opacityButton.setOnClickListener(v -> toggleOpacityPanel());

        ImageButton filterButton = findViewById(R.id.filterButton);
        IconDrawable filterDrawable = new IconDrawable(this);
        filterDrawable.setIcon(GoogleMaterial.Icon.gmd_photo_filter);
        filterDrawable.setColor(0xFFFFFFFF);
        filterDrawable.setSizeDp(24);
        filterButton.setImageDrawable(filterDrawable);
        filterButton.setOnClickListener(v -> {
            backPressPending = true;
            // The first press while idle starts building previews. While filtering or busy,
            // presses toggle the panel instead. With no photo there is nothing to preview.
            if (!isBusy && !isFiltering && sourceBitmap != null) {
                isFiltering = true;
                runOnUiThread(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(BlendActivity.this);
                    builder.title(R.string.applying);
                    builder.content(R.string.please_wait);
                    builder.progress(true, 0);
                    progressDialog = builder.build();
                    progressDialog.show();
                });
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Filter previews are rendered at one sixth of the screen width. For example, 1080
                // px gives 180 px wide, and a 1200x1600 source gives 240 px high.
                int targetWidth = metrics.widthPixels / 6;
                int targetHeight = (targetWidth * sourceBitmap.getHeight()) / sourceBitmap.getWidth();
                FilterTask filterTask = new FilterTask(this, filterPanel);
                filterTask.setListener(new BlendActivityFilterListener(this));
                // FilterTask receives a small scaled copy of the base photo and builds the
                // previews into filterPanel, so the full-size bitmap is never filtered here.
                filterTask.execute(DeviceUtil.scaleBitmap(BlendActivity.this.sourceBitmap, targetWidth, targetHeight));
            } else {
                toggleFilterPanel();
            }
        });
        // Built once here; the panel stays hidden until the layers button is pressed.
        populateBlendModes();
        ImageButton layersButton = findViewById(R.id.layersButton);
        IconDrawable layersDrawable = new IconDrawable(this);
        layersDrawable.setIcon(GoogleMaterial.Icon.gmd_layers);
        layersDrawable.setColor(0xFFFFFFFF);
        layersDrawable.setSizeDp(24);
        layersButton.setImageDrawable(layersDrawable);
        layersButton.setOnClickListener(v -> {
            backPressPending = true;
            toggleLayersPanel();
        });
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // Raised to at least 720: a 480 px screen gives 720, while 1080 stays 1080.
        targetWidth = DeviceUtil.getScreenWidth(this);
        if (targetWidth <= 720) {
            targetWidth = 720;
        }
        // The same temp file holds shared images, crop results and the photo reloaded on the next
        // start.
        tempFile = new File(getWorkspaceDir(), "temp_photo.jpg");
        // An incoming image share is copied into the temp file and decoded at once on the main
        // thread; try-with-resources closes both streams even when the copy fails.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri sourceUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                try (InputStream inputStream = getContentResolver().openInputStream(sourceUri);
                     FileOutputStream os = new FileOutputStream(tempFile)) {
                    DeviceUtil.copyStream(inputStream, os);
                    sourceBitmap = DeviceUtil.loadScaledBitmap(tempFile, this.targetWidth);
                    blendView.setPhoto(sourceBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // Without an earlier temp photo there is nothing to load, and onCreate ends here.
            if (!tempFile.exists())
                return;
            this.runOnUiThread(() -> {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                builder.title(R.string.loading);
                builder.content(R.string.please_wait);
                builder.progress(true, 0);
                progressDialog = builder.build();
                progressDialog.show();
            });
            // Loading and the follow-up shareBlend run through LoadPhotoTask, which also closes
            // the loading dialog.
            new LoadPhotoTask(this).execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.fit_blend, menu);
        MenuItem saveButton = menu.findItem(R.id.action_save);
        IconDrawable saveDrawable = new IconDrawable(this);
        saveDrawable.setIcon(GoogleMaterial.Icon.gmd_save);
        saveDrawable.setColor(0xFFFFFFFF);
        saveDrawable.setSizeDp(24);
        saveButton.setIcon(saveDrawable);
        MenuItem shareItem = menu.findItem(R.id.action_share);
        // Stored for shareBlend, whose ShareHelper callback sets the share intent on it; the
        // history file keeps the targets chosen before.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        shareActionProvider.setShareHistoryFileName("share_history.xml");
        // Each time a share target is chosen the blend is saved again, so the shared image matches
        // the current edit.
        shareActionProvider.setOnShareTargetSelectedListener((provider, intent) -> {
            shareBlend();
            return false;
        });
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmaps held by the view once the screen is destroyed.
        blendView.releaseBitmaps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_save) {
            // A random UUID names each save, so saving twice makes two files rather than
            // overwriting one.
            String filename = UUID.randomUUID().toString();
            lastSavedPath = blendView.saveToFile(filename);
            // Media scanning registers the new PNG so gallery apps can list it.
            MediaScannerConnection.scanFile(this, new String[]{lastSavedPath}, new String[]{"image/png"}, null);
            Toast.makeText(this, "File saved " + lastSavedPath, Toast.LENGTH_SHORT).show();
        }
        // Returns true for every item, including ones other than save.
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
    public void apply(Layer layer, int index) {
    }
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Returns the workspace folder for temp files; for example the external case yields the
     * storage root plus /Android/data/, the package name and /workspace.
     */
    public File getWorkspaceDir() {
        File workspaceDir = null;
        // Uses the app folder on external storage when it is available, otherwise a folder in the
        // app's own files directory. It is created on first use.
        if (DeviceUtil.isExternalStorageAvailable()) {
            workspaceDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + getPackageName() + File.separator + "workspace");
        } else {
            workspaceDir = new File(getFilesDir().getPath() + File.separator + "workspace");
        }
        if (!workspaceDir.exists()) {
            workspaceDir.mkdirs();
        }
        return workspaceDir;
    }
    /**
     * The view may report from a worker thread, so closing the dialog is posted to the UI thread.
     */
    @Override
    public void onProcessFinished() {
        runOnUiThread(new Runnable() {
            public void run() {
                release();
            }
        });
    }

    /**
     * Posted to the UI thread because dialogs must be shown there; refresh opens the saving
     * dialog.
     */
    @Override
    public void onProcessStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    @Override
    public void onEdit() {
        this.backPressPending = true;
    }

    /**
     * Dismisses and clears the shared dialog; calling it with no dialog open does nothing.
     */
    @Override
    public void release() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Replaces any open dialog with an indeterminate saving dialog, which stays until release
     * runs.
     */
    @Override
    public void refresh() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(BlendActivity.this);
        builder.title(R.string.saving);
        builder.content(R.string.please_wait);
        builder.progress(true, 0);
        progressDialog = builder.build();
        progressDialog.show();
    }

    /**
     * Sends the picked image to the crop screen with the temp file as output. From Android N on,
     * file URIs may not be passed to other apps, so a FileProvider content URI with the package
     * name plus ".provider" as authority is used there.
     */
    private void startCrop(Uri source) {
        Uri destination = null;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N)
            destination = FileProvider.getUriForFile(this,getPackageName() + ".provider", tempFile);
        else
            destination = Uri.fromFile(tempFile);
        Crop crop =Crop.of(source, destination);
        crop.useSourceImageAspectRatio();
        crop.withDefaultOptions();
        // Aspect ratio and largest result size are both targetWidth by targetHeight, with
        // targetHeight as last derived in shareBlend.
        crop.withAspectRatio(targetWidth,targetHeight);
        crop.withMaxResultSize(targetWidth,targetHeight);
        crop.start(BlendActivity.this);
    }

    /**
     * Starts the filter on the view by its file name without waiting for it, then closes the
     * filter panel.
     */
    @Override
    public void applyFilter(Filter filter) {
        blendView.applyFilterAsync(filter.getFilename());
        hideFilterPanel();
    }
}
