/*
 * Runs a photo blending screen: a BlendLayerView shows a photo with image layers over it, while
 * slide-up panels and the toolbar menu drive opacity, filter previews, saving and sharing. A photo
 * comes from a saved art entry, from an image shared into the app, or from a gallery pick followed
 * by a crop that writes into a temp file in the workspace directory. If that temp file already
 * exists when the screen opens without a share, ImageLoadTask reads it back, adds it as a blend
 * layer and rebuilds the share intent while a progress dialog is shown. All panels share one
 * animation field and change visibility only when their slide animation ends. The exitPending flag
 * turns back into a two-press exit that is rearmed by edits.
 */
package com.talvetor.blender;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.ads.NativeBannerAd;
import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.talvetor.arts.FreeBlend;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import app.blend.layer.Layer;
import app.blend.util.IntentFileResolver;
import app.icons.drawable.IconDrawable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.UUID;

public class BlendLayerActivity extends AppCompatActivity implements app.blend.layer.LayerAction,
        app.blend.Listener, EditListener {
    /**
     * Holds the activity through a WeakReference so the running task does not keep a destroyed
     * activity alive; both callbacks return early once the reference is cleared.
     */
    private static class ImageLoadTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<BlendLayerActivity> activityReference;

        ImageLoadTask(BlendLayerActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            BlendLayerActivity blendLayerActivity = activityReference.get();
            // The activity may be gone by now; then there is nothing to load into.
            if (blendLayerActivity == null) {
                return null;
            }
            // Decoded on the worker thread into sourceBitmap, which the filter button later scales
            // for previews; the posted block below decodes the file a second time for the layer
            // instead of reusing sourceBitmap.
            blendLayerActivity.sourceBitmap = app.blend.util.DeviceUtil.loadScaledBitmap(blendLayerActivity.tempPhotoFile, blendLayerActivity.maxPhotoSize);
            // Creating the layer and calling addLayer touch the view, so this part is posted to
            // the UI thread rather than run in doInBackground.
            blendLayerActivity.runOnUiThread(() -> {
                Bitmap tempBitmap = app.blend.util.DeviceUtil.loadScaledBitmap(blendLayerActivity.tempPhotoFile, blendLayerActivity.maxPhotoSize);
                // The second argument, 128, is the same value the opacity seek bar's listener
                // starts from.
                app.blend.layer.Layer layer = new app.blend.layer.BlendLayer(tempBitmap, 128, true);
                layer.setListener(blendLayerActivity);
                // x and y are set to half the bitmap's size, so a 720x960 bitmap gets (360, 480).
                layer.setX(tempBitmap.getWidth() / 2);
                layer.setY(tempBitmap.getHeight() / 2);
                blendLayerActivity.layerView.addLayer(layer);
            });
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            BlendLayerActivity blendLayerActivity = activityReference.get();
            if (blendLayerActivity == null) {
                return;
            }
            // shareBlend reads shareProvider, which is assigned only in onCreateOptionsMenu, so
            // this relies on the menu having been created before the load finishes.
            blendLayerActivity.shareBlend();
            // onPostExecute already runs on the UI thread, so this block runs at once; nulling the
            // field lets a later release or refresh see that no dialog is open.
            blendLayerActivity.runOnUiThread(() -> {
                if (blendLayerActivity.progressDialog != null) {
                    blendLayerActivity.progressDialog.dismiss();
                    blendLayerActivity.progressDialog = null;
                }

            });
        }
    }

    BlendLayerView layerView;
    private LinearLayout toolsContainer, toolsPanel, opacityPanel, filterPanel, filterPanelContainer;
    /**
     * Size limit passed to every loadScaledBitmap call; onCreate sets it to the screen width but
     * never below 720.
     */
    private int maxPhotoSize;
    /**
     * One file in the workspace directory, shared by the crop output, the copy of a shared image
     * and ImageLoadTask; finding it at startup without a share intent triggers a reload.
     */
    private File tempPhotoFile;
    /**
     * Replaced by the path that saveToFile returns each time the save action runs.
     */
    private String sharedFilePath = "shared.png";
    private Art art;
    private FreeBlend freeBlend;
    boolean filterApplied;
    private ShareActionProvider shareProvider;
    /**
     * Photo the filter previews are scaled from; while it is null, the filter button only toggles
     * the tools panel.
     */
    private Bitmap sourceBitmap;
    /**
     * Any code that opens a new dialog first dismisses the one held here, so at most one is kept.
     */
    private MaterialDialog progressDialog;
    private RelativeLayout rootLayout;
    /**
     * Shared by every show and hide method; each call overwrites it with a freshly loaded
     * animation.
     */
    private Animation panelAnimation;
    private NativeBannerAd nativeBannerAd;
    /**
     * Starts true, so the very first back press only shows the exit prompt.
     */
    private boolean exitPending = true;
    final int bg_color = Color.argb(150, 255, 255, 255);


    /**
     * Decides by toolsPanel's current visibility; because that changes only when a slide animation
     * ends, a tap during an animation acts on the state from before it.
     */
    final void toggleToolsPanel() {
        if (this.toolsPanel.getVisibility() == LinearLayout.VISIBLE) {
            hideToolsPanel();
        } else {
            showToolsPanel();
        }
    }

    private void toggleOpacityPanel() {
        if (this.opacityPanel.getVisibility() == View.VISIBLE) {
            hideOpacityPanel();
        } else {
            showOpacityPanel();
        }
    }

    /**
     * The animation runs on toolsContainer, but visibility is switched on toolsPanel and only at
     * animation end; INVISIBLE keeps the panel's layout space, unlike the opacity panel, which
     * becomes GONE.
     */
    final void hideToolsPanel() {
        if (toolsPanel.getVisibility() == LinearLayout.VISIBLE) {
            panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_normal);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After hiding make panel invisible
                    toolsPanel.setVisibility(LinearLayout.INVISIBLE);
                    // Puts layerView back on top of the z-order, undoing the raise that
                    // showToolsPanel does.
                    layerView.bringToFront();
                }
            });
            toolsContainer.startAnimation(this.panelAnimation);
        }
    }

    /**
     * Same slide-down pattern as the tools panel, animating filterPanelContainer, but the z-order
     * is left unchanged.
     */
    private void hideFilterPanel() {
        if (filterPanel.getVisibility() == LinearLayout.VISIBLE) {
            panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_normal);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    filterPanel.setVisibility(LinearLayout.INVISIBLE);
                }
            });
            filterPanelContainer.startAnimation(this.panelAnimation);
        }
    }

    private void hideOpacityPanel() {
        if (this.opacityPanel.getVisibility() == LinearLayout.VISIBLE) {
            panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down_normal);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After hiding make panel invisible
                    opacityPanel.setVisibility(View.GONE);
                    layerView.bringToFront();
                }
            });
            opacityPanel.startAnimation(this.panelAnimation);
        }

    }

    /**
     * Renders the current result with getSaveBitmap and hands it to ShareHelper; the callback gets
     * the helper's Uri and installs a new ACTION_SEND intent on the toolbar provider, so sharing
     * uses the render from the latest call.
     */
    private void shareBlend() {
        app.blend.util.ShareHelper shareHelper = new app.blend.util.ShareHelper(this, uri -> {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            shareProvider.setShareIntent(intent);
        });
        shareHelper.share("photoblender", "share", layerView.getSaveBitmap());
    }

    /**
     * Closes the filter panel first so the two do not overlap; the opacity panel is left as it is.
     */
    private void showToolsPanel() {
        hideFilterPanel();
        if (toolsPanel.getVisibility() != LinearLayout.VISIBLE) {
            panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_normal);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After showing make panel visible
                    toolsPanel.setVisibility(LinearLayout.VISIBLE);
                    // The container and then rootLayout are raised after the panel becomes visible
                    // so they draw above layerView.
                    toolsContainer.bringToFront();
                    rootLayout.bringToFront();
                }
            });
            toolsContainer.startAnimation(this.panelAnimation);

        }
    }

    /**
     * Closes the tools and filter panels before opening; each hide returns at once if its panel is
     * not visible.
     */
    private void showOpacityPanel() {
        hideToolsPanel();
        hideFilterPanel();

        if (opacityPanel.getVisibility() != View.VISIBLE) {
            panelAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up_normal);
            panelAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // After showing make panel visible
                    opacityPanel.setVisibility(View.VISIBLE);
                    opacityPanel.bringToFront();
                    rootLayout.bringToFront();
                }
            });
            opacityPanel.startAnimation(this.panelAnimation);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    try {
                        // Any failure while resolving the pick or starting the crop is only
                        // logged, and no crop screen opens.
                        startCrop(IntentFileResolver.resolve(this, resultCode, data));
                    } catch (Exception e) {
                        Log.e("BlendLayerActivity", "Error while creating temp file", e);
                    }
                    break;
                case com.talvetor.crop.Crop.REQUEST_CROP:
                    try {
                        // Cropped photo was written to the temp file
                        Bitmap b = app.blend.util.DeviceUtil.loadScaledBitmap(tempPhotoFile, maxPhotoSize);
                        // The filter previews are made from this photo from now on.
                        sourceBitmap = b;
                        layerView.setPhoto(b);
                    } catch (Exception e) {
                        Log.e("BlendLayerActivity", "crop", e);
                    }
                    break;

            }
        }
    }

    @Override
    public void onBackPressed() {
        if (exitPending) {
            exitPending = false;
            Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
        } else {
            finish();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ART extra carries a slug that ArtManager resolves; without the extra, art stays null
        // and nothing from it is applied.
        if (getIntent().hasExtra("ART")) {
            String slug = getIntent().getStringExtra("ART");
            art = ArtManager.getInstance(this).loadArt(slug);
        }

        setContentView(R.layout.activity_blender_layer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        // Instantiate an NativeBannerAd object.
        nativeBannerAd = new com.facebook.ads.NativeBannerAd(this, "YOUR_PLACEMENT_ID");
        // Each callback only writes to the log; none of them changes the screen.
        nativeBannerAd.setAdListener(new com.facebook.ads.NativeAdListener() {

            @Override
            public void onMediaDownloaded(com.facebook.ads.Ad ad) {
                // Native ad finished downloading all assets
                Log.e("BlendLayerActivity", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(com.facebook.ads.Ad ad, com.facebook.ads.AdError adError) {
                // Native ad failed to load
                Log.e("BlendLayerActivity", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(com.facebook.ads.Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("BlendLayerActivity", "Native ad is loaded and ready to be displayed!");
            }

            @Override
            public void onAdClicked(com.facebook.ads.Ad ad) {
                // Native ad clicked
                Log.d("BlendLayerActivity", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(com.facebook.ads.Ad ad) {
                // Native ad impression
                Log.d("BlendLayerActivity", "Native ad impression logged!");
            }


        });

        // Request an ad
        nativeBannerAd.loadAd();

        // The activity answers layerView as process, layer-change and edit listener through
        // refresh, release, apply and onEdit below.
        layerView = findViewById(R.id.layer_view);
        layerView.setProcessListener(this);
        layerView.setOnLayerChangeListener(this);
        layerView.setOnEditListener(this);

        // Only a FreeBlend value is applied: its opacity and its photo, loaded through
        // BitmapLoader, are passed to layerView.
        if (art != null && art.getValue() != null)
            if (art.getValue() instanceof FreeBlend) {
                freeBlend = (FreeBlend) art.getValue();
                layerView.setOpacity(freeBlend.getOpacity());
                freeBlend.getOpacity();
                Bitmap bitmap = app.blend.util.BitmapLoader.load(this, freeBlend.getPhoto());
                layerView.setPhoto(bitmap);
            }


        rootLayout = findViewById(R.id.root_layout);
        toolsContainer = findViewById(R.id.tools_container);
        toolsPanel = findViewById(R.id.tools_panel);
        opacityPanel = findViewById(R.id.opacity_panel);
        filterPanelContainer = findViewById(R.id.filter_panel_container);
        filterPanel = findViewById(R.id.filter_panel);

        SeekBar seekBar = findViewById(R.id.opacity_seekbar);
        // Stores the latest value in progress and applies it to layerView only when the finger
        // lifts, not on every step of a drag; if tracking stops before any change is reported, the
        // starting 128 is applied.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            int progress = 128;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                exitPending = true;
                layerView.setOpacity(progress);
                layerView.invalidate();

            }
        });

        ImageButton addImageButton = findViewById(R.id.add_image_button);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.icon(GoogleMaterial.Icon.gmd_image);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(24);
        addImageButton.setImageDrawable(iconDrawable);
        // Starts the gallery pick with request code 0, handled in onActivityResult; if no app can
        // handle ACTION_GET_CONTENT, the exception is printed and nothing else happens.
        addImageButton.setOnClickListener(v -> {
            exitPending = true;
            try {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, 0);
            } catch (ActivityNotFoundException anfe) {
                anfe.printStackTrace();
            }

        });

        ImageButton opacityImageButton = findViewById(R.id.opacity_image_button);
        iconDrawable = new IconDrawable(this);
        iconDrawable.icon(GoogleMaterial.Icon.gmd_opacity);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(24);
        opacityImageButton.setImageDrawable(iconDrawable);
        opacityImageButton.setOnClickListener(v -> toggleOpacityPanel());

        ImageButton filterImageButton = findViewById(R.id.filter_image_button);
        iconDrawable = new IconDrawable(this);
        iconDrawable.icon(GoogleMaterial.Icon.gmd_photo_filter);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(24);
        filterImageButton.setImageDrawable(iconDrawable);
        filterImageButton.setOnClickListener(v -> {
            exitPending = true;
            // Once filterApplied is set, the button only toggles the tools panel instead of
            // running the filters again. With no photo there is nothing to preview.
            if (!filterApplied && sourceBitmap != null) {
                DisplayMetrics displaymetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                // Previews are a sixth of the screen width and keep the photo's aspect ratio: on a
                // 1080-pixel-wide screen size is 180, and a 1440x1080 sourceBitmap gives height
                // 180*1080/1440 = 135, with integer division dropping any fraction.
                int size = displaymetrics.widthPixels / 6;
                int height = size * sourceBitmap.getHeight() / sourceBitmap.getWidth();
                // FilterTask gets the tools panel and a BlendLayerFilterListener and works only on
                // the small scaled copy, never on sourceBitmap itself.
                FilterTask filterTask = new FilterTask(BlendLayerActivity.this, toolsPanel);
                filterTask.setListener(new BlendLayerFilterListener(BlendLayerActivity.this));
                filterTask.execute(app.blend.util.DeviceUtil.scaleBitmap(sourceBitmap, size, height));
            } else {
                toggleToolsPanel();
            }
        });

        // Set the maximum photo size we will work with
        // to the screen width
        maxPhotoSize = app.blend.util.DeviceUtil.getScreenWidth(this);
        // A 480-pixel-wide screen is raised to 720, while a 1080-pixel one keeps 1080.
        if (maxPhotoSize <= 720) maxPhotoSize = 720;

        tempPhotoFile = new File(getWorkspaceDir(), "temp_photo.jpg");

        // Share to this application handling
        // Get intent, action and MIME type
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // An image shared into the app is copied into tempPhotoFile and decoded from there as both
        // sourceBitmap and the photo; an IOException is only printed and leaves the photo unset.
        // ACTION_SEND with a type not under image/ is ignored.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                try (InputStream inputStream = getContentResolver().openInputStream(imageUri);
                     FileOutputStream output = new FileOutputStream(tempPhotoFile)) {
                    app.blend.util.DeviceUtil.copyStream(inputStream, output);
                    sourceBitmap = app.blend.util.DeviceUtil.loadScaledBitmap(tempPhotoFile, maxPhotoSize);
                    layerView.setPhoto(sourceBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } else if (tempPhotoFile.exists()) {
            // Without a share intent, a temp file left by an earlier crop or share is reloaded:
            // the dialog is shown here and ImageLoadTask dismisses it. onCreate runs on the UI
            // thread, so this block runs at once, before the task starts.
            runOnUiThread(() -> {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(
                        BlendLayerActivity.this);
                dialogBuilder.title(R.string.processing);
                dialogBuilder.content(R.string.loading);
                dialogBuilder.progress(true, 0);
                progressDialog = dialogBuilder.build();
                progressDialog.show();

            });
            new ImageLoadTask(BlendLayerActivity.this).execute();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.blender_layer, menu);
        MenuItem item = menu.findItem(R.id.action_save);
        IconDrawable iconDrawable = new IconDrawable(this);
        iconDrawable.icon(GoogleMaterial.Icon.gmd_save);
        iconDrawable.color(Color.WHITE);
        iconDrawable.sizeDp(24);
        item.setIcon(iconDrawable);

        MenuItem shareItem = menu.findItem(R.id.action_share);
        // This is the only place shareProvider is assigned; shareBlend uses it and assumes this
        // has run.
        shareProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(shareItem);
        shareProvider.setShareHistoryFileName("share_history.xml");
        // Picking a share target runs shareBlend again, which renders the current result and
        // installs a new share intent.
        shareProvider.setOnShareTargetSelectedListener(new ShareActionProvider.OnShareTargetSelectedListener() {
            @Override
            public boolean onShareTargetSelected(ShareActionProvider shareActionProvider, Intent intent) {
                shareBlend();
                return false;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the bitmaps layerView holds once the activity is being destroyed.
        layerView.recycleBitmaps();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.action_save:
                // A random UUID gives each save a new file name; the returned path goes to the
                // media scanner as a PNG so other apps can find the file.
                String fileName = UUID.randomUUID().toString();
                sharedFilePath = layerView.saveToFile(fileName);
                MediaScannerConnection.scanFile(this, new String[]{sharedFilePath},
                        new String[]{"image/png"}, null);
                Toast.makeText(this, "File saved " + sharedFilePath, Toast.LENGTH_SHORT).show();
                return true;
            // Sharing is handled by the action provider, so the click only needs to be reported as
            // consumed; other ids fall through and are also reported as consumed.
            case R.id.action_share:
                return true;
        }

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
     * Working directory for temp files. It sits under Android/data/<package>/workspace on external
     * storage when that is available, and in the app's files directory otherwise. It is created on
     * demand so callers can write into it straight away.
     */
    public File getWorkspaceDir() {
        File workSpace;
        if (app.blend.util.DeviceUtil.isExternalStorageAvailable()) {
            workSpace = new File(android.os.Environment.getExternalStorageDirectory()
                    + File.separator + "Android" + File.separator + "data"
                    + File.separator + getPackageName() + File.separator + "workspace");
        } else {
            workSpace = new File(getFilesDir().getPath() + File.separator + "workspace");
        }
        // Make sure the workspace directory exists
        if (!workSpace.exists()) {
            workSpace.mkdirs();
        }
        return workSpace;
    }

    @Override
    public void apply(Layer layer, int position) {

    }

    @Override
    public void onEdit() {
        // Any edit in layerView rearms the back-press prompt.
        exitPending = true;
    }

    @Override
    public void release() {
        // Clears the field after dismissing, so a later check sees that no dialog is open.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void refresh() {
        // Dismisses any open dialog before building the please_wait one, so two never stack on
        // screen.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(
                BlendLayerActivity.this);
        dialogBuilder.title(R.string.please_wait);
        dialogBuilder.content(R.string.loading);
        dialogBuilder.progress(true, 0);
        progressDialog = dialogBuilder.build();
        progressDialog.show();
    }

    /**
     * The crop output always goes to tempPhotoFile, which the REQUEST_CROP branch of
     * onActivityResult then decodes.
     */
    private void startCrop(Uri source) {
        Uri destination;
        // From Android N on, a file Uri handed to another app throws FileUriExposedException, so a
        // FileProvider content Uri with authority package name plus ".provider" is used there;
        // older versions take the plain file Uri.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            destination = androidx.core.content.FileProvider.getUriForFile(BlendLayerActivity.this, getPackageName() + ".provider", tempPhotoFile);
        } else {
            destination = Uri.fromFile(tempPhotoFile);
        }

        com.talvetor.crop.Crop cp = com.talvetor.crop.Crop.of(source, destination);
        cp.useSourceImageAspectRatio();
        cp.withDefaultOptions();
        cp.withAspectRatio(0, 0);
        cp.withMaxResultSize(0, 0);
        // The crop screen reports back through onActivityResult with REQUEST_CROP.
        cp.start(BlendLayerActivity.this);
    }

}
