/*
 * Draws a bitmap scaled to fit inside the view and centred, shades everything outside a crop
 * rectangle, and outlines that rectangle. The rectangle is kept in photo pixels, and scale()
 * converts between those and view pixels for both drawing and touch handling. setPhoto must come
 * first: until it does, onDraw draws nothing and onTouchEvent declines the gesture. Each move
 * event either shifts the whole rectangle or, in free style, moves only its right and bottom
 * edges, always clamped to the photo.
 */
package com.talvetor.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the photo fitted to the view with the crop frame over it. The frame is kept in photo
 * pixels; a drag moves it, or in free style resizes it from its bottom-right corner.
 */
public class CropView extends View {
  private final Paint framePaint = new Paint();
  private final Paint shadePaint = new Paint();
  private Bitmap photo;
  /**
   * Photo-pixel coordinates; touch handling keeps it inside the photo bounds. getCropRect hands
   * out a copy, so callers cannot change it.
   */
  private final Rect frame = new Rect();
  /**
   * Where the photo lands in view pixels; it is refilled on every draw.
   */
  private final RectF shown = new RectF();
  private boolean freeStyle;
  /**
   * Previous touch position in view pixels. It is updated on every event, DOWN included, so the
   * first MOVE is measured from the touch-down point.
   */
  private float lastX;
  private float lastY;

  public CropView(Context context, AttributeSet attrs) {
    super(context, attrs);
    framePaint.setStyle(Paint.Style.STROKE);
    framePaint.setStrokeWidth(4);
    framePaint.setColor(Color.WHITE);
    shadePaint.setColor(0x99000000);
  }

  /**
   * The frame starts centred at the ratio aspectX:aspectY and as large as fits, or covers the whole
   * photo when a side is 0.
   */
  public void setPhoto(Bitmap photo, int aspectX, int aspectY, boolean freeStyle) {
    this.photo = photo;
    this.freeStyle = freeStyle;
    int width = photo.getWidth();
    int height = photo.getHeight();
    if (aspectX > 0 && aspectY > 0) {
      // Products are taken in long so large sides cannot overflow int. Example: a 400x300 photo at
      // 1:1 gives 400 > 300, so width becomes 300*1/1 = 300 and the frame is 300x300.
      if ((long) width * aspectY > (long) height * aspectX) {
        width = (int) ((long) height * aspectX / aspectY);
      } else {
        height = (int) ((long) width * aspectY / aspectX);
      }
    }
    // Centres the frame. In the 400x300 example this gives left 50 and top 0.
    int left = (photo.getWidth() - width) / 2;
    int top = (photo.getHeight() - height) / 2;
    frame.set(left, top, left + width, top + height);
    invalidate();
  }

  public Rect getCropRect() {
    return new Rect(frame);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (photo == null) {
      return;
    }
    // Fits the whole photo in the view. Example: a 1080x1920 view and a 400x300 photo give
    // min(2.7, 6.4) = 2.7, drawn 1080x810 at top (1920-810)/2 = 555.
    float scale = scale();
    float left = (getWidth() - photo.getWidth() * scale) / 2;
    float top = (getHeight() - photo.getHeight() * scale) / 2;
    shown.set(left, top, left + photo.getWidth() * scale, top + photo.getHeight() * scale);
    canvas.drawBitmap(photo, null, shown, null);
    RectF f = new RectF(left + frame.left * scale, top + frame.top * scale,
        left + frame.right * scale, top + frame.bottom * scale);
    // The four strips are above, below, left and right of the frame. The side strips span only the
    // frame's height, so no area is shaded twice.
    canvas.drawRect(shown.left, shown.top, shown.right, f.top, shadePaint);
    canvas.drawRect(shown.left, f.bottom, shown.right, shown.bottom, shadePaint);
    canvas.drawRect(shown.left, f.top, f.left, f.bottom, shadePaint);
    canvas.drawRect(f.right, f.top, shown.right, f.bottom, shadePaint);
    canvas.drawRect(f, framePaint);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    if (photo == null) {
      return false;
    }
    if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      // View-pixel deltas become photo pixels. A move smaller than half a photo pixel rounds to 0,
      // and lastX still advances past it.
      int dx = Math.round((event.getX() - lastX) / scale());
      int dy = Math.round((event.getY() - lastY) / scale());
      if (freeStyle) {
        // Only the right and bottom edges move, and the ratio is not kept. Each edge stays at
        // least 1 pixel past left or top and never passes the photo's edge.
        frame.right = Math.max(frame.left + 1, Math.min(photo.getWidth(), frame.right + dx));
        frame.bottom = Math.max(frame.top + 1, Math.min(photo.getHeight(), frame.bottom + dy));
      } else {
        // Each shift is clamped to [-left, photoWidth-right], so the frame slides up to the
        // photo's edge but never past it.
        frame.offset(Math.max(-frame.left, Math.min(photo.getWidth() - frame.right, dx)),
            Math.max(-frame.top, Math.min(photo.getHeight() - frame.bottom, dy)));
      }
      invalidate();
    }
    lastX = event.getX();
    lastY = event.getY();
    // Returning true keeps the following events of this gesture coming to this view.
    return true;
  }

  private float scale() {
    return Math.min((float) getWidth() / photo.getWidth(), (float) getHeight() / photo.getHeight());
  }
}
