/*
 * Prepares a bitmap for compositing: it pads the bitmap, can feather its edges by punching soft
 * radial holes around the border, and bakes in an opacity. The layer then draws the result with
 * normal, multiply or screen blending. setBitmap and the three-argument constructor build
 * canvasBitmap. setOpacity derives blendedBitmap from canvasBitmap, and getBitmap, drawContent and
 * eraseSpot all work on that derived copy. Here x and y mark the centre of the layer rather than
 * its corner, so updateMatrix and getPolygon both centre the image on that point.
 */
package app.blend.layer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class BlendLayer extends BitmapLayer {


  /**
   * Padded source kept so that opacity can be reapplied without losing the original pixels.
   */
  private Bitmap canvasBitmap;
  /**
   * canvasBitmap with opacity applied and any spot erased. This is what gets drawn.
   */
  private Bitmap blendedBitmap;

  /**
   * Paint alpha in the range 0 to 255. The default 0x80 is about half opacity.
   */
  private int opacity = 0x80;
  /**
   * 0 is normal, 1 is multiply and 2 is screen. These values index BLEND_MODE_NAMES and
   * BLEND_ICONS.
   */
  private int blendMode = 0;
  private int spotRadius;
  private boolean showSpots;
  /**
   * Spot position in bitmap pixels. selectSpot sets it, and setOpacity sets it back to null.
   */
  private Point spot;
  private Bitmap paddedBitmap;

  /**
   * Scales first, then rotates about half the already-scaled bounds, then shifts so that this
   * pivot lands on (x, y). Example: a 450x250 bitmap at scale 2 has bounds of 900x500, so it
   * pivots at (450,250) and is translated by (x-450, y-250).
   */
  @Override
  public void updateMatrix() {
    float rotateX = (getBounds().width() / 2);
    float rotateY = (getBounds().height() / 2);
    getTransform().reset();
    getTransform().postScale(getScale(), getScale());
    getTransform().postRotate(getAngle(), rotateX, rotateY);
    getTransform().postTranslate(getX() - rotateX, getY() - rotateY);

  }

  public Bitmap getBitmap() {
    return blendedBitmap;
  }

  public static final String[] BLEND_MODE_NAMES = new String[]{"normal", "multiply", "screen"};

  /**
   * Icons listed in the same order as BLEND_MODE_NAMES.
   */
  public static final int[] BLEND_ICONS = {R.drawable.bm_norm, R.drawable.bm_mult, R.drawable.bm_screen};


  public BlendLayer() {
  }

  /**
   * Requires spot to be non-null, as set by selectSpot. The erase writes into blendedBitmap, so
   * the next setOpacity discards it.
   */
  public void applySpot() {

    eraseSpot(spot);

  }

  /**
   * Set only by the three-argument constructor. setBitmap does not update it.
   */
  public Bitmap getPaddedBitmap(){
    return paddedBitmap;
  }




  @Override
  public String toString() {
    return new StringBuilder()
        .append("BlendLayer{")
        .append("bitmap=")
        .append(blendedBitmap)
        .append(", opacity=")
        .append(opacity)
        .append("}")
        .toString();
  }



  /**
   * Draws only the blended content, without the outline and handle that Layer.draw adds.
   */
  @Override
  public void draw(Canvas canvas) {
    drawContent(canvas);
  }

  /**
   * Pads the image by a quarter of its height on each axis and centres it in the padding. Example:
   * a 400x200 bitmap gives spotRadius 50, a 450x250 canvas, and the image drawn at (25,25).
   */
  public void setBitmap(Bitmap bitmap) {
    spotRadius = bitmap.getHeight() / 4;
    canvasBitmap = Bitmap.createBitmap(bitmap.getWidth() + spotRadius, bitmap.getHeight() + spotRadius, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(canvasBitmap);
    canvas.drawBitmap(bitmap, spotRadius / 2, spotRadius / 2, null);
    if (showSpots) {
      // Spots run along the top row (y=25) and the bottom row (y=225) at x=25, 75, …, 425, then
      // down both side columns. Each spot erases alpha in a soft circle, which feathers the
      // border.
      for (int x = spotRadius / 2; x < canvasBitmap.getWidth(); x += spotRadius) {
        drawSpot(canvas, new Point(x, spotRadius / 2));
        drawSpot(canvas, new Point(x, canvasBitmap.getHeight() - spotRadius / 2));
      }

      for(int y = spotRadius / 2; y < canvasBitmap.getHeight(); y += spotRadius) {
        drawSpot(canvas, new Point(spotRadius / 2, y));
        drawSpot(canvas, new Point(canvasBitmap.getWidth() - spotRadius / 2, y));
      }

    }
    // Rebuilds blendedBitmap from the new canvasBitmap at the current opacity.
    setOpacity(opacity);
  }

  /**
   * Same padding and border feathering as setBitmap, except that the padded bitmap is also kept as
   * paddedBitmap.
   */
  public BlendLayer(Bitmap bitmap, int opacity, boolean showSpots) {
    super();
    this.showSpots = showSpots;
    spotRadius = bitmap.getHeight() / 4;
    paddedBitmap = Bitmap.createBitmap(bitmap.getWidth() + spotRadius, bitmap.getHeight() + spotRadius, Bitmap.Config.ARGB_8888);
    this.canvasBitmap = paddedBitmap;
    Canvas canvas = new Canvas(canvasBitmap);
    canvas.drawBitmap(bitmap, spotRadius / 2, spotRadius / 2, null);
    if (showSpots) {
      for (int x = spotRadius / 2; x < canvasBitmap.getWidth(); x += spotRadius) {
        drawSpot(canvas, new Point(x, spotRadius / 2));
        drawSpot(canvas, new Point(x, canvasBitmap.getHeight() - spotRadius / 2));
      }

      for(int y = spotRadius / 2; y < canvasBitmap.getHeight(); y += spotRadius) {
        drawSpot(canvas, new Point(spotRadius / 2, y));
        drawSpot(canvas, new Point(canvasBitmap.getWidth() - spotRadius / 2, y));
      }

    }
    setOpacity(opacity);
  }

  public void selectSpot(Point selectedPoint) {

    Polygon polygon = getPolygon();
    Rect bounds = polygon.getBounds();
    Log.d("BlendLayer", "bound=" +bounds);
    // Converts a screen point into bitmap pixels by subtracting the polygon's top-left corner and
    // dividing by the scale. Example: bounds.left 100, a touch at x=300 and scale 2 give spot
    // x=100.
    spot = new Point((int) ((selectedPoint.x - bounds.left) / getScale()), (int) ((selectedPoint.y - bounds.top) / getScale()));
    applySpot();

  }

  public void setBlendMode(int index) {
    this.blendMode = index;
  }

  /**
   * Recycles the previous blended bitmap before replacing it. Any erased spot is lost because the
   * copy is rebuilt from canvasBitmap.
   */
  public void setOpacity(int opacity) {
    this.spot = null;
    this.opacity = opacity;
    if (this.blendedBitmap != null) {
      this.blendedBitmap.recycle();
    }
    this.blendedBitmap = withAlpha(canvasBitmap, opacity);
  }


  /**
   * Treats (x, y) as the centre: the corners lie half the scaled bounds away from it and are
   * turned by the angle about that centre.
   */
  @Override
  public Polygon getPolygon() {
    Rect r = getBounds();

    int x1 = getX() - r.width() / 2;
    int x2 = getX() + r.width() / 2;
    int y1 = getY() - r.height() / 2;
    int y2 = getY() + r.height() / 2;


    List<Point> pts = new ArrayList<Point>();

    polygonMatrix.reset();

    polygonMatrix.postScale(getScale(), getScale());

    // setRotate replaces the whole matrix, so the mapped corners depend only on the angle and on
    // the centre (x, y).
    polygonMatrix.setRotate(getAngle(), getX(), getY());

    float pt1[] = new float[2];
    pt1[0] = x1;
    pt1[1] = y1;

    this.polygonMatrix.mapPoints(pt1);
    pts.add(new Point((int) pt1[0], (int) pt1[1]));

    float pt2[] = new float[2];
    pt2[0] = x1;
    pt2[1] = y2;
    this.polygonMatrix.mapPoints(pt2);
    pts.add(new Point((int) pt2[0], (int) pt2[1]));

    float pt3[] = new float[2];
    pt3[0] = x2;
    pt3[1] = y2;
    this.polygonMatrix.mapPoints(pt3);
    pts.add(new Point((int) pt3[0], (int) pt3[1]));

    float pt4[] = new float[2];
    pt4[0] = x2;
    pt4[1] = y1;
    this.polygonMatrix.mapPoints(pt4);
    pts.add(new Point((int) pt4[0], (int) pt4[1]));


    return new Polygon(pts);
  }

  /**
   * Draws with DST_OUT and a gradient that runs from opaque black at the centre to transparent at
   * spotRadius. This fully clears alpha at the centre and fades to no change at the rim.
   */
  public void drawSpot(Canvas canvas, Point p) {

    Log.d("BlendLayer","spot="+spotRadius+":"+p);
    Paint p2 = new Paint();
    RadialGradient rg = new RadialGradient(p.x, p.y, spotRadius, Color.BLACK, 0x00000000, Shader.TileMode.CLAMP);
    p2.setStyle(Paint.Style.FILL);
    p2.setShader(rg);
    p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    canvas.drawCircle(p.x, p.y, spotRadius, p2);

  }

  /**
   * Same soft erase as drawSpot, but applied to blendedBitmap. The erase is lost when setOpacity
   * rebuilds that bitmap.
   */
  public void eraseSpot(Point p) {

    Log.d("BlendLayer","spot="+spotRadius+":"+p);
    Paint p2 = new Paint();
    RadialGradient rg = new RadialGradient(p.x, p.y, spotRadius, Color.BLACK, 0x00000000, Shader.TileMode.CLAMP);
    p2.setStyle(Paint.Style.FILL);
    p2.setShader(rg);
    p2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

    Canvas canvas = new Canvas(blendedBitmap);

    canvas.drawCircle(p.x, p.y, spotRadius, p2);

  }




  /**
   * Returns a new ARGB_8888 bitmap of the same size that holds the source drawn with paint alpha.
   * Example: alpha 0x80 scales every pixel's alpha to about half.
   */
  public Bitmap withAlpha(Bitmap originalImage, int alpha) {
    Bitmap sourceImage = originalImage;

    Bitmap result = Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(result);
    c.drawARGB(0, 0, 0, 0);
    Paint p = new Paint();
    p.setAlpha(alpha);
    c.drawBitmap(sourceImage, 0, 0, p);


    return result;
  }

  /**
   * Any blendMode other than 1 or 2 falls through to a paint with no xfermode, which means
   * ordinary source-over compositing, like mode 0.
   */
  @Override
  public void drawContent(Canvas canvas) {

    if (blendMode == 0) {
      canvas.drawBitmap(getBitmap(), getTransform(), null);
    } else {

      Paint paint = new Paint();
      paint.setAntiAlias(true);
      paint.setFilterBitmap(true);
      paint.setDither(true);
      if (blendMode == 1) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));
      } else if (blendMode == 2) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
      }

      canvas.drawBitmap(getBitmap(), getTransform(), paint);


    }
  }


}
