/*
 * The launching intent's data Uri is decoded into the photo; if that gives nothing, a toast is
 * shown and the screen finishes without setting a result. Otherwise CropView gets the photo with
 * the ratio and free-style extras. confirm cuts out getCropRect, shrinks the cut to fit the
 * maximum size, writes it as JPEG at quality 95 and puts the destination Uri in the result.
 */
package com.talvetor.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvetor.blender.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The crop screen that Crop.start opens. Confirm writes the framed part of the photo, scaled down
 * to the maximum size when one is set, to the destination and answers RESULT_OK; back answers
 * RESULT_CANCELED.
 */
public class CropActivity extends AppCompatActivity {
  private Bitmap photo;
  private CropView cropView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crop);
    cropView = findViewById(R.id.crop_view);
    Intent intent = getIntent();
    try (InputStream in = getContentResolver().openInputStream(intent.getData())) {
      photo = BitmapFactory.decodeStream(in);
    } catch (IOException | RuntimeException e) {
      Log.e("CropActivity", "source", e);
    }
    // decodeStream gives null for data it cannot decode, which also leads here.
    if (photo == null) {
      Toast.makeText(this, R.string.crop_no_photo, Toast.LENGTH_SHORT).show();
      // Finishing without setResult gives the caller RESULT_CANCELED.
      finish();
      return;
    }
    cropView.setPhoto(photo, intent.getIntExtra(Crop.EXTRA_ASPECT_X, 0),
        intent.getIntExtra(Crop.EXTRA_ASPECT_Y, 0), intent.getBooleanExtra(Crop.EXTRA_FREE_STYLE, false));
    findViewById(R.id.crop_confirm).setOnClickListener(v -> confirm());
  }

  private void confirm() {
    Intent intent = getIntent();
    Rect rect = cropView.getCropRect();
    // The rect must lie inside the photo, because createBitmap throws IllegalArgumentException
    // otherwise.
    Bitmap cropped = Bitmap.createBitmap(photo, rect.left, rect.top, rect.width(), rect.height());
    // Starting at 1 means the cut is never enlarged. For a 2000x1000 cut with a 1000x1000 limit,
    // the scale becomes min(1, 0.5) = 0.5, then min(0.5, 1.0) = 0.5, giving 1000x500.
    float scale = 1;
    int maxWidth = intent.getIntExtra(Crop.EXTRA_MAX_WIDTH, 0);
    int maxHeight = intent.getIntExtra(Crop.EXTRA_MAX_HEIGHT, 0);
    if (maxWidth > 0) {
      scale = Math.min(scale, (float) maxWidth / cropped.getWidth());
    }
    if (maxHeight > 0) {
      scale = Math.min(scale, (float) maxHeight / cropped.getHeight());
    }
    if (scale < 1) {
      // Math.max keeps each side at least one pixel when a small side would round to 0.
      cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
          Math.max(1, Math.round(cropped.getHeight() * scale)), true);
    }
    Uri destination = intent.getParcelableExtra(Crop.EXTRA_DESTINATION);
    try (OutputStream out = getContentResolver().openOutputStream(destination)) {
      cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
    } catch (IOException e) {
      Log.e("CropActivity", "destination", e);
      Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
      // After a failed write, no result is set and the screen stays open for another try.
      return;
    }
    setResult(Activity.RESULT_OK, new Intent().setData(destination));
    finish();
  }
}
