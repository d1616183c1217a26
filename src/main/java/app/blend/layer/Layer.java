/*
 * Base for layers that can be moved, scaled and rotated on a canvas. It holds the position, angle
 * and scale, and from them builds a Matrix for drawing and a rotated four-corner Polygon used for
 * hit testing and outlining. Subclasses supply getBounds and drawContent. draw renders the
 * content, then the dashed outline, then a handle icon placed by position. loadIcon must run
 * before draw, because draw reads the icon's size.
 */
package app.blend.layer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.blend.Listener;

import java.util.ArrayList;
import java.util.List;

public abstract class Layer {

  /**
   * Handle image that loadIcon decodes. It stays null until that call.
   */
  protected Bitmap icon;

  public Layer() {
    outlinePaint = new Paint();
    outlinePaint.setAntiAlias(true);
    outlinePaint.setDither(true);
    outlinePaint.setColor(Color.RED);
    outlinePaint.setStyle(Paint.Style.STROKE);
    outlinePaint.setStrokeCap(Paint.Cap.ROUND);
    outlinePaint.setPathEffect(new DashPathEffect(new float[]{5, 5}, 1));
    outlinePaint.setStrokeWidth(4);
  }

  public void loadIcon(Context ctx) {
    icon = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.handle);
  }

  public abstract void drawContent(final Canvas canvas);

  protected float angle = 0.0f;

  protected float scale = 1.0f;
  protected int x, y;


  /**
   * Drawing matrix. updateMatrix rebuilds it, and subclasses draw through it.
   */
  protected Matrix transform = new Matrix();
  /**
   * Scratch matrix that each getPolygon call resets and reuses.
   */
  protected Matrix polygonMatrix = new Matrix();
  protected Paint outlinePaint;

  protected Rect handleRect = new Rect();

  protected Listener listener;

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  public abstract Rect getBounds();

  public void setY(int y) {
    this.y = y;
  }

  public Matrix getTransform() {
    return transform;
  }


  /**
   * Here (x, y) is the top-left corner of the scaled bounds. The four corners are listed in order
   * top-left, bottom-left, bottom-right, top-right, so the Polygon outline follows the rectangle's
   * edge.
   */
  public Polygon getPolygon() {

    Rect r = getBounds();

    int x1 = x;
    int x2 = x1 + r.width();
    int y1 = y;
    int y2 = y1 + r.height();

    List<Point> pts = new ArrayList<>();

    polygonMatrix.reset();
    polygonMatrix.postScale(scale, scale);
    // getBounds already holds the scale, so the corners only turn, about the centre as in
    // updateMatrix.
    polygonMatrix.setRotate(angle, x1 + r.width() / 2, y1 + r.height() / 2);

    float[] pt1 = new float[]{x1, y1};
    polygonMatrix.mapPoints(pt1);

    pts.add(new Point((int) pt1[0], (int) pt1[1]));

    float[] pt2 = new float[]{x1, y2};
    polygonMatrix.mapPoints(pt2);

    pts.add(new Point((int) pt2[0], (int) pt2[1]));

    float[] pt3 = new float[]{x2, y2};
    polygonMatrix.mapPoints(pt3);

    pts.add(new Point((int) pt3[0], (int) pt3[1]));

    float[] pt4 = new float[]{x2, y1};
    polygonMatrix.mapPoints(pt4);

    pts.add(new Point((int) pt4[0], (int) pt4[1]));


    return new Polygon(pts);
  }


  public float getScale() {
    return scale;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  /**
   * Scales, rotates about the centre of the scaled bounds, then translates by (x, y), so the
   * unrotated top-left sits at (x, y). Integer division halves the bounds before the values are
   * stored as floats.
   */
  public void updateMatrix() {
    getPolygon();
    float rotateX = (getBounds().width() / 2);
    float rotateY = (getBounds().height() / 2);
    getTransform().reset();
    getTransform().postScale(getScale(), getScale());
    getTransform().postRotate(getAngle(), rotateX, rotateY);
    getTransform().postTranslate(getX(), getY());
  }

  public String toString() {
    return new StringBuilder()
        .append("Layer{, x=")
        .append(x)
        .append(", y=")
        .append(y)
        .append(", angle=")
        .append(angle)
        .append(", scale=")
        .append(scale)
        .append("}")
        .toString();
  }

  public void setX(int x) {
    this.x = x;
  }

  public void setScale(float scale) {
    this.scale = scale;
  }

  public float getAngle() {
    return angle;
  }


  /**
   * A new Polygon is built on every call, so the outline follows any change to position, angle or
   * scale.
   */
  public void draw(Canvas canvas) {
    Polygon polygon = getPolygon();


    drawContent(canvas);

    canvas.drawPath(polygon.toPath(), outlinePaint);

    // The handle sits on the right edge unless it would reach x=1024. Example: x=900, width 200
    // and a 64-pixel icon give 1132, so the handle is centred on x instead, from 868 to 932.
    if ((getX() + getBounds().width() + icon.getWidth() / 2) < 1024) {
      handleRect.left = getX() + getBounds().width() - icon.getWidth() / 2;
      handleRect.right = getX() + getBounds().width() + icon.getWidth() / 2;
    } else {
      handleRect.left = getX() - icon.getWidth() / 2;
      handleRect.right = getX() + icon.getWidth() / 2;
    }
    // Example: y=50, height 100 and a 64-pixel icon give -82, which is below 0, so the handle is
    // centred at y+height, from 118 to 182. Otherwise it is centred on y.
    if ((getY() - getBounds().height() - icon.getHeight() / 2) < 0) {
      handleRect.top = getY() + getBounds().height() - icon.getHeight() / 2;
      handleRect.bottom = getY() + getBounds().height() + icon.getHeight() / 2;
    } else {
      handleRect.top = getY() - icon.getHeight() / 2;
      handleRect.bottom = getY() + icon.getHeight() / 2;
    }


    canvas.drawBitmap(this.icon, null, this.handleRect, null);
  }


  public void setAngle(float angle) {
    this.angle = angle;
  }


  /**
   * Hit test against the current rotated corners, rebuilt on each call.
   */
  public boolean contains(int x, int y) {
    return getPolygon().contains(x, y);
  }




}
