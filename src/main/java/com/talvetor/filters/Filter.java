package com.talvetor.filters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import app.blend.util.DeviceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A colour filter template from assets/filters/&lt;name&gt;.json: a 4x5 colour matrix over red,
 * green, blue and alpha in 0..255, its fifth column an offset. With no matrix the filter keeps the
 * colours, as "none" does.
 */
public class Filter {
  private final String filename;
  private final float[] matrix;

  public Filter(String filename, float[] matrix) {
    this.filename = filename;
    this.matrix = matrix;
  }

  /**
   * Loads a shipped template by its file name, for example "sepia.json". A name that ships no
   * template gives a filter that keeps the colours.
   */
  public static Filter loadTemplate(Context context, String fileName) {
    String name = fileName.substring(0, fileName.length() - ".json".length());
    try (InputStream in = context.getAssets().open("filters/" + fileName)) {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DeviceUtil.copyStream(in, bytes);
      JSONArray numbers = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name())).getJSONArray("matrix");
      float[] matrix = new float[20];
      for (int i = 0; i < matrix.length; i++) {
        matrix[i] = (float) numbers.getDouble(i);
      }
      return new Filter(name, matrix);
    } catch (IOException | JSONException e) {
      Log.w("Filter", "no template " + fileName, e);
      return new Filter(name, null);
    }
  }

  /**
   * The template's name, without ".json".
   */
  public String getFilename() {
    return filename;
  }

  /**
   * A new, filtered bitmap; the source is kept.
   */
  public Bitmap apply(Bitmap source) {
    int width = source.getWidth();
    int height = source.getHeight();
    int[] pixels = new int[width * height];
    source.getPixels(pixels, 0, width, 0, 0, width, height);
    if (matrix != null) {
      for (int i = 0; i < pixels.length; i++) {
        int p = pixels[i];
        float[] in = {(p >> 16) & 0xff, (p >> 8) & 0xff, p & 0xff, p >>> 24};
        int[] out = new int[4];
        for (int row = 0; row < 4; row++) {
          float v = matrix[row * 5 + 4];
          for (int col = 0; col < 4; col++) {
            v += matrix[row * 5 + col] * in[col];
          }
          out[row] = Math.max(0, Math.min(255, Math.round(v)));
        }
        pixels[i] = out[3] << 24 | out[0] << 16 | out[1] << 8 | out[2];
      }
    }
    Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    result.setPixels(pixels, 0, width, 0, 0, width, height);
    return result;
  }
}
