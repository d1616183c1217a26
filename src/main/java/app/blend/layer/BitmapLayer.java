/*
 * Base for layers whose content is a Bitmap. Subclasses supply that bitmap through getBitmap, and
 * the layer's bounds are its size multiplied by the layer scale. The constructor also builds a
 * red, dashed, round-capped stroke paint held in a static field.
 */
package app.blend.layer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;

public abstract class BitmapLayer extends Layer {

  /**
   * This field is static, so every new instance rebuilds the one paint that all instances share,
   * each time with the same settings.
   */
  protected static Paint dashPaint;

  public BitmapLayer() {
    dashPaint = new Paint();
    dashPaint.setFilterBitmap(true);
    dashPaint.setDither(true);
    dashPaint.setAntiAlias(true);
    dashPaint.setColor(Color.RED);
    dashPaint.setStyle(Paint.Style.STROKE);
    dashPaint.setStrokeCap(Paint.Cap.ROUND);
    dashPaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));
    dashPaint.setStrokeWidth(4);
  }

  public abstract Bitmap getBitmap();

  @Override
  public Rect getBounds() {
    // The bitmap must be non-null. Example: a 450x250 bitmap at scale 1.5 gives a Rect from (0,0)
    // to (675,375), with each side truncated to int.
    return new Rect(0, 0, (int) (getBitmap().getWidth() * getScale()), (int) (getBitmap().getHeight() * getScale()));
  }



}
