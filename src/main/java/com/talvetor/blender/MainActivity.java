/*
 * Shows a two-row, horizontally scrolling grid of arts in shuffled order and walks the chosen art
 * through three steps: an image picker, a crop screen and a blend screen. The selectedArt field
 * carries the choice across these steps. The grid click sets it and starts the picker with request
 * code 0, and onActivityResult reads it twice: once to start the crop, then on Crop.REQUEST_CROP
 * to pick the blend activity. Its path is saved in the instance state and reloaded in onCreate so
 * the steps survive a rebuilt screen. Alongside this, a side drawer opens links after a short
 * delay, and a native ad is loaded and then inflated into its container.
 */
package com.talvetor.blender;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.google.android.material.navigation.NavigationView;
import com.talvetor.arts.Art;
import com.talvetor.arts.ArtManager;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;

import app.blend.util.DeviceUtil;
import app.blend.util.IntentFileResolver;
import app.icons.drawable.IconDrawable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Output target of the crop step, inside the workspace directory; it is set at the end of
     * onCreate, so it exists before any picker result arrives.
     */
    private File tempPhotoFile;
    private DrawerLayout drawerLayout;
    /**
     * Created with the activity, so it posts to that thread's looper; it is used only to delay
     * drawer navigation.
     */
    private final Handler handler = new Handler();
    /**
     * Kept so onAdLoaded can check that a callback belongs to the current ad, and so onDestroy can
     * release it.
     */
    private NativeAd nativeAd;
    private LinearLayout nativeAdContainer;
    private NativeAdLayout adLayout;
    private int selectedItemId;
    /**
     * Written by the grid click listener and by the state restore in onCreate, then read by both
     * result branches of onActivityResult.
     */
    private Art selectedArt;
    /**
     * Typed as Object for the adapter; only Art values are added in this activity.
     */
    private List<Object> arts = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Runs before getWorkspaceDir is called at the end of onCreate, which asks DeviceUtil
        // whether external storage is available.
        DeviceUtil.init(this);

        AdSettings.addTestDevice("YOUR_PLACEMENT_ID");
        // The ad SDK is initialized here, before loadNativeAd is called further down in onCreate.
        AudienceNetworkAds.initialize(MainActivity.this);

        ActionBar actionBar = getSupportActionBar();
        // The home button shows the menu icon; pressing it reaches onOptionsItemSelected, which
        // opens the drawer.
        actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer);
        // The art chosen before the picker, when the screen was made again while it was open.
        if (savedInstanceState != null && savedInstanceState.getString("selectedArt") != null) {
            selectedArt = ArtManager.getInstance(this).loadArt(savedInstanceState.getString("selectedArt"));
        }

        NavigationView nav_view = findViewById(R.id.nav_view);
        // The drawer listener and the lock icon on the terms item are set up only when the layout
        // holds a navigation view.
        if (nav_view != null) {
            setupNavigationDrawer(nav_view);

            MenuItem item = nav_view.getMenu().findItem(R.id.nav_term_conditions);
            IconDrawable icon = new IconDrawable(this);
            icon.icon(GoogleMaterial.Icon.gmd_lock);
            item.setIcon(icon);
        }

        PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        com.talvetor.rateme.RateMe rateme = new com.talvetor.rateme.RateMe(this);
        rateme.setConditions(5, 0, 10, 0);
        rateme.setCancelable(true);
        rateme.setTitle(getResources().getString(R.string.rateme_title));
        rateme.setMessage(getResources().getString(R.string.rateme_message));
        rateme.setOkButton(getResources().getString(R.string.rateme_ok));
        rateme.setRateLaterButton(getResources().getString(R.string.rateme_rate_later));
        rateme.setNeverRateButton(getResources().getString(R.string.rateme_never_rate));
        // start is called only after the conditions, texts and buttons have been set.
        rateme.start();

        RecyclerView recyclerView = findViewById(R.id.arts);
        // With a horizontal orientation the span count of 2 is the number of rows, so items fill
        // two rows and scroll sideways.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL));

        // Add arts
        arts.clear();
        List<Art> artsToAdd = ArtManager.getInstance(this).listArts();
        // The shuffle reorders the list returned by listArts in place, so the grid order changes
        // each time onCreate runs, including after a rotation.
        Collections.shuffle(artsToAdd);
        arts.addAll(artsToAdd);

        ArtAdapter adapter = new ArtAdapter(this, arts);
        recyclerView.setAdapter(adapter);
        // The art must be stored before the picker starts, because the picker's result is handled
        // in onActivityResult using selectedArt.
        adapter.setOnArtClickListener(art -> {
            selectedArt = art;
            startActivityForResult(IntentFileResolver.createPickerIntent(MainActivity.this), 0);
        });

        /* Facebook native ads */
        loadNativeAd();

        // getWorkspaceDir also creates the directory when it is missing, so the crop can write
        // this file later.
        tempPhotoFile = new File(getWorkspaceDir(), "temp_photo.jpg");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home button is acted on; every other item is still reported as handled.
        if (id == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        // At zero or one fragment back-stack entries, back asks for confirmation: the positive
        // button finishes the activity and cancel just closes the dialog. With more entries the
        // default back behaviour pops the stack.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_info)
                    .setTitle(R.string.confirm_exit_title)
                    .setMessage(R.string.confirm_exit)
                    .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .show();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Called 250 ms after a drawer item is tapped. Each case starts an external activity inside a
     * try. A failure in the rate case shows a toast, a failure in the share and more-apps cases is
     * ignored, and a failure in the terms case is logged. Ids without a case do nothing.
     */
    private void navigate(int itemId) {
        Log.d("MainActivity", "navigate " + itemId);
        switch (itemId) {
            case R.id.nav_rateme:
                try {
                    Intent i = new Intent();
                    i.setData(Uri.parse("market://details?id=" + getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (ActivityNotFoundException anfe) {
                    Toast.makeText(this, "Could not launch Play Store!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.nav_share_app:
                try {
                    String bodyText = "https://play.google.com/store/apps/details?id=" + getPackageName();
                    // The shared text is the localized message, a newline, then the store link
                    // built from this app's package name.
                    bodyText = getResources().getString(R.string.share_app_messsgage) + "\n" + bodyText;
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_TEXT, bodyText);
                    i.setType("text/plain");
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (Exception e) {
                }
                break;
            case R.id.nav_more_apps:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=pub:\"Sample Apps\""));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (Exception e) {
                }
                break;
            case R.id.nav_term_conditions:
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://apps.example/privacy/sample/Blender.html"));
                    startActivity(i);
                } catch (Exception e) {
                    Log.e("MainActivity","error,e");
                }
                break;
        }
    }

    /**
     * Loading is asynchronous: loadAd returns at once, and the listener's onAdLoaded later fills
     * the layout through populateAdView.
     */
    private void loadNativeAd() {
        nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onAdLoaded(Ad ad) {
                // Callbacks for any ad other than the one held in the field are dropped, so a
                // stale or replaced ad is never shown.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                populateAdView(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("MainActivity", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("MainActivity", "Native ad impression logged!");
            }

            @Override
            public void onError(Ad ad, AdError error) {
                Log.e("MainActivity", "Native ad failed to load: " + error.getErrorCode() + ":" + error.getErrorMessage());
            }

            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("MainActivity", "Native ad finished downloading all assets.");
            }
        });

        nativeAd.loadAd();
    }

    /**
     * unregisterView comes first so that views bound by an earlier registration of this ad are
     * released before new ones are bound. Each call inflates a fresh ad layout into the
     * native_ad_container view.
     */
    private void populateAdView(NativeAd ad) {
        ad.unregisterView();
        adLayout = MainActivity.this.findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
        nativeAdContainer = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, adLayout, false);
        adLayout.addView(nativeAdContainer);

        // The lookup goes through the whole activity hierarchy, which now includes the layout
        // added just above. Clearing the container first leaves exactly one options view in it.
        LinearLayout adChoicesContainer = findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(MainActivity.this, ad, adLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        AdIconView nativeAdIcon = nativeAdContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = nativeAdContainer.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = nativeAdContainer.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = nativeAdContainer.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = nativeAdContainer.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = nativeAdContainer.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = nativeAdContainer.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        ad.registerViewForInteraction(
                nativeAdContainer,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }

    private void setupNavigationDrawer(NavigationView navigationView) {
        navigationView.setNavigationItemSelectedListener(
                new NavigationView.OnNavigationItemSelectedListener() {
                    // This method will trigger on item Click of navigation menu
                    @Override
                    public boolean onNavigationItemSelected(final MenuItem menuItem) {

                        // The item is checked and the drawer starts closing first. navigate runs
                        // 250 ms later, so the drawer can close before another screen opens.
                        menuItem.setChecked(true);
                        selectedItemId = menuItem.getItemId();
                        drawerLayout.closeDrawer(GravityCompat.START);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                navigate(menuItem.getItemId());
                            }
                        }, 250);
                        return true;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1 is handled. When the first permission is granted, tempPhotoFile is
        // rebuilt so it follows getWorkspaceDir's current choice between external and internal
        // storage. A denial or an empty result keeps the old path.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    tempPhotoFile = new File(getWorkspaceDir(), "temp_photo.jpg");
                }

                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as a cancelled picker or crop, is ignored, and selectedArt stays
        // as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    if (selectedArt != null) {
                        // The picked image becomes the crop source and tempPhotoFile the crop
                        // destination.
                        final Uri imageUri = IntentFileResolver.resolve(this, resultCode, data);
                        Uri tmpImageUri;
                        // From API 24 a content URI is built through the FileProvider whose
                        // authority is the package name plus ".provider", which must match the
                        // provider declared for this app. Older versions pass a plain file URI.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            String authority = getPackageName() + ".provider";
                            tmpImageUri = FileProvider.getUriForFile(this, authority, tempPhotoFile);
                        } else {
                            tmpImageUri = Uri.fromFile(tempPhotoFile);
                        }

                        // When the art has both a width and a height, the crop is locked to that
                        // ratio, e.g. 3 and 4 give a 3:4 frame. If either is null, a free-style
                        // crop starting from the source image's ratio is used instead, with zeros
                        // passed for the ratio and the result size.
                        if (selectedArt.getValue().getWidth() != null && selectedArt.getValue().getHeight() != null) {
                            com.talvetor.crop.Crop crop = com.talvetor.crop.Crop.of(imageUri, tmpImageUri);
                            crop.withAspectRatio(
                                    selectedArt.getValue().getWidth(),
                                    selectedArt.getValue().getHeight()
                            );
                            crop.start(this);
                        } else {
                            com.talvetor.crop.Crop crop = com.talvetor.crop.Crop.of(imageUri, tmpImageUri);
                            crop.useSourceImageAspectRatio();
                            crop.withFreeStyleCrop();
                            crop.withAspectRatio(0, 0);
                            crop.withMaxResultSize(0, 0);
                            crop.start(this);
                        }
                    }
                    break;
                case com.talvetor.crop.Crop.REQUEST_CROP:
                    // The literal is the receiver, so a null type matches none of the named types.
                    // Matching ignores case, so "doubleblend" also selects DoubleBlendActivity.
                    // Any other type, null included, falls through to BlendLayerActivity. Every
                    // branch passes the art's path as the "ART" extra.
                    if ("DoubleBlend".equalsIgnoreCase(selectedArt.getType())) {
                        Intent blendIntent = new Intent(this, DoubleBlendActivity.class);
                        blendIntent.putExtra("ART", selectedArt.getPath());
                        blendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(blendIntent);
                    } else if ("TripleBlend".equalsIgnoreCase(selectedArt.getType())) {
                        Intent blendIntent = new Intent(this, TripleBlendActivity.class);
                        blendIntent.putExtra("ART", selectedArt.getPath());
                        blendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(blendIntent);
                    } else if ("FitBlend".equalsIgnoreCase(selectedArt.getType())) {
                        Intent blendIntent = new Intent(this, BlendActivity.class);
                        blendIntent.putExtra("ART", selectedArt.getPath());
                        blendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(blendIntent);
                    } else {
                        Intent blendIntent = new Intent(this, BlendLayerActivity.class);
                        blendIntent.putExtra("ART", selectedArt.getPath());
                        blendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(blendIntent);
                    }

                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the path is stored; onCreate turns it back into an Art with loadArt.
        super.onSaveInstanceState(outState);
        if (selectedArt != null) {
            outState.putString("selectedArt", selectedArt.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the test device registered in onCreate, and releases the ad only if loadNativeAd
        // created one.
        AdSettings.clearTestDevices();
        if (nativeAd != null) {
            nativeAd.destroy();
        }

        super.onDestroy();
    }

    /**
     * Returns <external storage>/Android/data/<package>/workspace when external storage is
     * available. Otherwise it returns <files dir>/workspace, for example
     * "/data/data/com.talvetor.blender/files/workspace". The directory is created when it does not exist.
     */
    public File getWorkspaceDir() {
        File appWorkspaceDir = null;

        // The result depends on DeviceUtil's storage check at call time, so two calls can return
        // different directories.
        if (DeviceUtil.isExternalStorageAvailable()) {
            File root = new File(Environment.getExternalStorageDirectory() +
                    File.separator +
                    "Android" +
                    File.separator +
                    "data" +
                    File.separator +
                    getPackageName() +
                    File.separator +
                    "workspace");
            appWorkspaceDir = new File(root.getAbsolutePath());
        } else {
            File root = new File(getFilesDir().getPath() +
                    File.separator +
                    "workspace");
            appWorkspaceDir = new File(root.getAbsolutePath());
        }

        if (!appWorkspaceDir.exists()) {
            // mkdirs also creates any missing parent directories along the path.
            appWorkspaceDir.mkdirs();
        }

        return appWorkspaceDir;
    }
}
