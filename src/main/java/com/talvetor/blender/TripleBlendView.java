/*
 * Blends one photo with shifted copies of itself: the photo is scaled to a working size, filtered,
 * and drawn three times into an offscreen composite (centered, left/top-aligned with opacity,
 * right/bottom-aligned with opacity), each cropped by the current offset. onDraw rebuilds that
 * composite on every frame and scales its visible part into the view, while onMeasure sizes the
 * view to the cropped aspect ratio. Dragging changes the offset through setOffset, a shove gesture
 * changes opacity, and a down event hit-tests the layer list. setPhoto must run before anything
 * but a blank composite is drawn. Filters run on a worker thread and report back through
 * processListener, and saving reuses the same composition.
 */
package com.talvetor.blender;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import app.blend.Listener;
import app.blend.gesture.MoveDetector;
import app.blend.gesture.RotateDetector;
import app.blend.gesture.ShoveDetector;
import app.blend.layer.Layer;
import app.blend.layer.LayerAction;
import app.blend.util.DeviceUtil;

import com.talvetor.filters.Filter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class TripleBlendView extends View {

  /**
   * Photo as passed to setPhoto; within this class, after scaling, only its size and whether it is
   * set are used.
   */
  private Bitmap photo;
  private Layer activeLayer;
  /**
   * Hit-test order for touches; the active layer is moved to index 0, and onTouchEvent walks this
   * list while synchronized on it.
   */
  private List<Layer> layers = new LinkedList<Layer>();
  /**
   * Becomes the active layer when a move gesture ends with none active; a touch that hits a layer
   * clears it.
   */
  private Layer pendingLayer;
  private Bitmap tempBitmap1;
  private Bitmap tempBitmap2;
  private LayerAction layerChangeListener;

  private ScaleGestureDetector scaleDetector;
  private RotateDetector rotationDetector;
  private MoveDetector moveDetector;
  private ShoveDetector opacityDetector;
  private GestureDetector gestureDetector;
  private Rect imageRect;
  private Rect viewRect;

  /**
   * Working image size: init makes it a square of the screen width (at least 720), and each
   * setPhoto replaces it with the scaled photo's size.
   */
  private int imageWidth = 720;
  private int imageHeight = 720;
  private Paint strokePaint;
  private Paint paint;
  /**
   * Offscreen target of the three copies, sized imageWidth x imageHeight; canvas wraps it, so both
   * are replaced together.
   */
  private Bitmap composite;
  private Bitmap filteredBitmap;
  /**
   * Unfiltered scaled photo that every filter starts from, so choosing a new filter replaces the
   * previous result instead of stacking on it.
   */
  private Bitmap scaledOriginal;

  private Listener processListener;
  private float scale = 1f;
  /**
   * Running drag position, starting at the same value as offsetX so the first drag continues from
   * the initial offset; the pan gesture copies it into the offset.
   */
  private float positionX = 200;
  private float positionY = 0;
  private int layerAlpha = 255;
  private int offsetX = 200;
  private int offsetY;

  private Random random = new Random();
  /**
   * Alpha (0-255) for the two translucent copies.
   */
  private int opacity = 128;
  /**
   * Static, so the last measured size is shared by every instance; touch events divide by it to
   * map view coordinates to image pixels.
   */
  private static int viewWidth;
  private static int viewHeight;
  private Canvas canvas;
  private boolean drawMode;
  /**
   * The per-frame copies are kept in fields only so the next rebuild can recycle them.
   */
  private Bitmap cachedBitmap1;
  private Bitmap cachedBitmap2;
  private Bitmap cachedBitmap3;
  /**
   * "none" means no filter; any other value names a .json filter template.
   */
  private String filter = "none";

  private EditListener editListener;

  public TripleBlendView(Context context) {
    super(context);
    if (!isInEditMode()) {
      init(context);
    }
  }

  public Layer getActiveLayer() {
    return activeLayer;
  }

  public String getFilter() {
    return filter;
  }

  public Bitmap getPhoto() {
    return photo;
  }

  public Listener getProcessListener() {
    return processListener;
  }

  /**
   * Rebuilds the layers first. The result is the composite drawn at the origin, cropped to the
   * image size minus the offset.
   */
  public Bitmap getSaveBitmap() {
    renderLayers();
    // Example: a 1440x1080 image with offsets 200 and 0 gives a 1240x1080 bitmap, and the
    // composite's pixels past that size are dropped.
    Bitmap result = Bitmap.createBitmap(imageWidth - offsetX, imageHeight - offsetY, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(composite, 0, 0, paint);
    return result;
  }

  /**
   * Rebuilds the composite on every draw, with the same steps as renderLayers, then shows its
   * imageRect part stretched over viewRect.
   */
  @Override public void onDraw(Canvas screen) {
    if (!isInEditMode()) {
      this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
      if (photo != null) {
        if (cachedBitmap1 != null) {
          cachedBitmap1.recycle();
          cachedBitmap1 = null;
        }

        // Each previous copy is recycled before its replacement is made, so only one set of three
        // is held at a time.
        cachedBitmap1 = shiftBitmap(filteredBitmap, offsetX, offsetY);
        this.canvas.drawBitmap(cachedBitmap1, 0, 0, paint);

        if (cachedBitmap2 != null) {
          cachedBitmap2.recycle();
          cachedBitmap2 = null;
        }

        cachedBitmap2 = shiftBitmapWithOpacity(filteredBitmap, opacity, offsetX, offsetY);
        this.canvas.drawBitmap(cachedBitmap2, 0, 0, paint);

        if (cachedBitmap3 != null) {
          cachedBitmap3.recycle();
          cachedBitmap3 = null;
        }

        cachedBitmap3 = drawWithOpacity(filteredBitmap, opacity, offsetX, offsetY);
        this.canvas.drawBitmap(cachedBitmap3, 0, 0, paint);
      }
      // Drawn even without a photo, in which case the cleared composite made by init is shown.
      screen.drawBitmap(composite, imageRect, viewRect, paint);
    }
  }

  /**
   * Keeps the view at the cropped image's aspect ratio: the larger image side takes the measured
   * width or height, and the other side follows. imageRect is set to the cropped part of the
   * composite, and viewRect and the static view size are updated to match.
   */
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    imageRect.right = (imageWidth - Math.abs(offsetX));
    imageRect.bottom = (imageHeight - Math.abs(offsetY));
    if (imageWidth > imageHeight) {
      int width = getMeasuredWidth();
      // Example: image 1440x1080, offsetX 200, offsetY 0 and measured width 1080 give height
      // 1080*1080/1240 = 940.
      int height = (imageHeight - Math.abs(offsetY)) * width / (imageWidth - Math.abs(offsetX));
      setMeasuredDimension(width, height);
      viewWidth = width;
      viewHeight = height;
      if (viewRect != null) {
        viewRect.right = width;
        viewRect.bottom = height;
      }
    } else {
      int height = getMeasuredHeight();
      int width = (imageWidth - Math.abs(offsetX)) * height / (imageHeight - Math.abs(offsetY));
      setMeasuredDimension(width, height);
      viewWidth = width;
      viewHeight = height;
      if (viewRect != null) {
        viewRect.right = width;
        viewRect.bottom = height;
      }
    }
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    boolean hit = false;
    int evX = (int) event.getX();
    int evY = (int) event.getY();
    // Maps the touch to image pixels, e.g. imageWidth 1440, viewWidth 1080 and a touch at x 540
    // give x 720.
    int x = imageWidth * evX / viewWidth;
    int y = this.imageHeight * evY / viewHeight;
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      synchronized (layers) {
        // The first layer containing the point wins; setActiveLayer then moves it to the front and
        // the loop stops.
        for (int i = 0; i < layers.size(); i++) {
          Layer item = layers.get(i);
          if (item.contains(x, y)) {
            Log.d("DrawView", "Change layer to " + item);
            setActiveLayer(item, i);
            invalidate();
            pendingLayer = null;
            drawMode = false;
            hit = true;
            break;
          }
        }
        // A down outside every layer clears the active layer unless draw mode is on.
        if (!hit && !drawMode) {
          Log.d("DrawView", "hit " + hit + ", drawMode==" + drawMode);
          setActiveLayer(null, 0);
          invalidate();
        }
      }
    } else if (event.getAction() == MotionEvent.ACTION_UP) {

    }
    // Every event reaches all five detectors regardless of the hit test, and returning true keeps
    // the rest of the gesture coming to this view.
    scaleDetector.onTouchEvent(event);
    rotationDetector.onTouchEvent(event);
    moveDetector.onTouchEvent(event);
    opacityDetector.onTouchEvent(event);
    gestureDetector.onTouchEvent(event);

    return true;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public int getImageHeight() {
    return imageHeight;
  }

  public int getImageWidth() {
    return imageWidth;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
    // A drag continues from the offset that was set.
    this.positionX = offsetX;
  }

  public void setOnEditListener(EditListener listener) {
    editListener = listener;
  }

  public LayerAction getOnLayerChangeListener() {
    return layerChangeListener;
  }

  public void setOnLayerChangeListener(LayerAction listener) {
    this.layerChangeListener = listener;
  }

  /**
   * Used as Paint alpha for the two translucent copies; the next draw picks it up.
   */
  public void setOpacity(int opacity) {
    this.opacity = opacity;
    invalidate();
  }

  public void setPhoto(Bitmap photo) {
    // Buffers from the previous photo are recycled before new ones of the new size are made.
    if (scaledOriginal != null) {
      scaledOriginal.recycle();
      scaledOriginal = null;
    }
    if (composite != null) {
      composite.recycle();
      composite = null;
    }
    if (filteredBitmap != null) {
      filteredBitmap.recycle();
      filteredBitmap = null;
    }
    if (editListener != null) {
      editListener.onEdit();
    }
    this.photo = photo;
    Log.d("DrawView", "(" + photo.getWidth() + ":" + photo.getHeight() + ") (" + imageWidth + ":" + imageHeight + ")");
    int newWidth = imageWidth, newHeight = imageHeight;
    // The photo's shorter side is scaled to the image's shorter side: height for a landscape
    // photo, width otherwise. Example: a 1080 square and a 4000x3000 photo give 1440x1080.
    int side = Math.min(imageWidth, imageHeight);
    if ((photo.getWidth() > photo.getHeight())) {
      newHeight = side;
      newWidth = photo.getWidth() * side / photo.getHeight();
    } else {
      newWidth = side;
      newHeight = photo.getHeight() * side / photo.getWidth();
    }

    // The new size is kept. After 1440x1080, a 3000x4000 photo gives 1080x1440.
    imageWidth = newWidth;
    imageHeight = newHeight;
    // Passing false for filter selects nearest-neighbour sampling instead of bilinear.
    scaledOriginal = Bitmap.createScaledBitmap(photo, newWidth, newHeight, false);

    // A mutable ARGB copy; applyFilter replaces it right after and recycles it on the UI thread.
    filteredBitmap = scaledOriginal.copy(Bitmap.Config.ARGB_8888, true);

    imageRect = new Rect(0, 0, imageWidth, imageHeight);
    composite = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(composite);
    // Runs the current filter synchronously on the caller's thread, so a filter already set is
    // reapplied to each new photo.
    applyFilter();
    // The image's aspect ratio may have changed, so onMeasure must run again.
    requestLayout();

    invalidate();
  }

  public void setProcessListener(Listener listener) {
    processListener = listener;
  }

  /**
   * Each recycle sits in its own try, so a failure on one still lets the later ones run; the photo
   * and the three per-frame copies are left alone.
   */
  public void recycleBitmaps() {
    try {
      if (tempBitmap1 != null) {
        tempBitmap1.recycle();
        tempBitmap1 = null;
      }
    } catch (Exception ignore) {
    }
    try {
      if (tempBitmap2 != null) {
        tempBitmap2.recycle();
        tempBitmap2 = null;
      }
    } catch (Exception ignore) {
    }
    try {
      if (composite != null) {
        composite.recycle();
        composite = null;
      }
    } catch (Exception ignore) {
    }
    try {
      if (this.filteredBitmap != null) {
        this.filteredBitmap.recycle();
        this.filteredBitmap = null;
      }
    } catch (Exception ignore) {
    }
    try {
      if (this.scaledOriginal != null) {
        this.scaledOriginal.recycle();
        this.scaledOriginal = null;
      }
    } catch (Exception ignore) {
    }
  }

  /**
   * Rebuilds the composite without drawing to the screen, so a save reflects the current offset
   * and opacity.
   */
  public void renderLayers() {
    this.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
    if (photo != null) {
      if (cachedBitmap1 != null) {
        cachedBitmap1.recycle();
        cachedBitmap1 = null;
      }
      cachedBitmap1 = shiftBitmap(this.filteredBitmap, offsetX, offsetY);
      this.canvas.drawBitmap(cachedBitmap1, 0, 0, paint);

      if (cachedBitmap2 != null) {
        cachedBitmap2.recycle();
        cachedBitmap2 = null;
      }
      cachedBitmap2 = shiftBitmapWithOpacity(this.filteredBitmap, opacity, offsetX, offsetY);
      this.canvas.drawBitmap(cachedBitmap2, 0, 0, paint);

      if (cachedBitmap3 != null) {
        cachedBitmap3.recycle();
        cachedBitmap3 = null;
      }

      cachedBitmap3 = drawWithOpacity(this.filteredBitmap, opacity, offsetX, offsetY);
      this.canvas.drawBitmap(cachedBitmap3, 0, 0, paint);
    }
  }

  public void applyFilter() {
    // onDraw may still be drawing the old bitmap, so it is recycled on the UI thread once the new
    // one is in place.
    final Bitmap old = this.filteredBitmap;
    // Named filters load the template filter + ".json" and apply it to the unfiltered scaled
    // photo; "none" yields a plain mutable copy of it.
    if (!"none".equals(filter)) {
      Filter template = Filter.loadTemplate(getContext(), filter + ".json");
      this.filteredBitmap = template.apply(this.scaledOriginal);
    } else {
      this.filteredBitmap = this.scaledOriginal.copy(Bitmap.Config.ARGB_8888, true);
    }
    if (old != null) {
      post(old::recycle);
    }
  }

  /**
   * Needs an Activity as context, since the result is posted back through runOnUiThread. The
   * filter name is stored and the edit listener notified before the worker starts, so getFilter
   * reports the new name while it runs.
   */
  public void applyFilterAsync(String filter) {
    this.filter = filter;
    if (editListener != null) {
      editListener.onEdit();
    }
    Log.d("DrawView", "mProgressDialog show " + this.filter);
    Thread thread = new Thread() {
      @Override public void run() {
        try {
          // On success the view redraws and processListener.release is called on the UI thread; an
          // exception is logged instead.
          applyFilter();
          ((Activity) getContext()).runOnUiThread(() -> {
            invalidate();
            if (processListener != null) {
              processListener.release();
            }
          });
        } catch (Exception e) {
          Log.e("DrawView", "process", e);
        }
      }
    };
    thread.setDaemon(true);
    thread.start();
  }

  public TripleBlendView(Context context, AttributeSet attrs) {
    super(context, attrs);
    if (!isInEditMode()) {
      init(context);
    }
  }

  /**
   * A positive offset keeps the right or bottom part. Example: a 1440x1080 image with offsets 200
   * and -50 gives 1240x1130, drawn at (-200, 0).
   */
  public Bitmap drawWithOpacity(Bitmap original, int opacity, int offsetX, int offsetY) {
    Bitmap result =
        Bitmap.createBitmap(original.getWidth() - offsetX, original.getHeight() - offsetY, Bitmap.Config.ARGB_8888);
    Canvas cnv = new Canvas(result);
    cnv.drawARGB(0, 0, 0, 0);
    Paint paint = new Paint();
    paint.setAlpha(opacity);
    cnv.drawBitmap(original, offsetX > 0 ? -1 * offsetX : 0, offsetY > 0 ? -1 * offsetY : 0, paint);

    return result;
  }

  /**
   * Sets up a square working size from the screen width, gesture detectors wired to the inner
   * listeners, the paints, the two rects and an empty composite with its canvas; both constructors
   * call it outside the layout editor.
   */
  public void init(Context context) {
    imageWidth = DeviceUtil.getScreenWidth(context);
    if (imageWidth <= 720) {
      imageWidth = 720;
    }
    imageHeight = imageWidth;

    // initialize listeners
    setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
    scaleDetector = new ScaleGestureDetector(context, new ZoomListener());
    rotationDetector = new RotateDetector(context, new RotationListener());
    moveDetector = new MoveDetector(context, new PanListener());
    opacityDetector = new ShoveDetector(context, new OpacityScaleListener());
    gestureDetector = new GestureDetector(context, new GestureHandler());

    // set focus and touch settings
    setFocusable(true);
    setFocusableInTouchMode(true);

    // paint stuff
    strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    strokePaint.setStyle(Paint.Style.STROKE);
    strokePaint.setFilterBitmap(true);
    strokePaint.setDither(true);
    strokePaint.setAntiAlias(true);

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setFilterBitmap(true);
    paint.setDither(true);
    paint.setAntiAlias(true);
    // viewWidth and viewHeight are static, so this rect starts from whatever size any instance
    // last measured, or 0 before the first measure; onMeasure updates it.
    viewRect = new Rect(0, 0, viewWidth, viewHeight);
    imageRect = new Rect(0, 0, imageWidth, imageHeight);

    composite = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);
    canvas = new Canvas(composite);
  }

  /**
   * Crops the composite as getSaveBitmap does, but without rebuilding it first, and writes it as
   * PNG. Returns the absolute path, or null after a toast if the file cannot be opened or written.
   */
  public String saveToFile(String fileName) {
    Bitmap result;
    try {
      result = Bitmap.createBitmap(imageWidth - offsetX, imageHeight - offsetY, Bitmap.Config.ARGB_8888);
    } catch (OutOfMemoryError e) {
      // On OutOfMemoryError it retries in RGB_565, which needs 2 bytes a pixel instead of 4 but
      // has no alpha channel.
      System.gc();
      result = Bitmap.createBitmap(imageWidth - offsetX, imageHeight - offsetY, Bitmap.Config.RGB_565);
    }
    Canvas canvas = new Canvas(result);
    canvas.drawBitmap(composite, 0, 0, paint);
    File file = getOutputFile(fileName);
    try (OutputStream stream = new FileOutputStream(file)) {
      // PNG is lossless, so the quality value does not change the output.
      result.compress(Bitmap.CompressFormat.PNG, 100, stream);
      stream.flush();
    } catch (FileNotFoundException e) {
      Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
      e.printStackTrace();
      return null;
    } catch (IOException e) {
      Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
      return null;
    }
    Log.d("DrawView", "saveToFile " + file.getAbsolutePath());
    return file.getAbsolutePath();
  }

  /**
   * Uses Pictures/photoblender on external storage if it is available, otherwise under the app's
   * files directory. If file creation fails, the File is still returned after a toast.
   */
  public File getOutputFile(String fileName) {
    File mediaStorageDir = null;
    File mediaFile = null;

    if (DeviceUtil.isExternalStorageAvailable()) {
      mediaStorageDir = new File(
          Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "photoblender");
      // The result of mkdirs is not checked; a failure surfaces later, when the file is created or
      // opened.
      if (!mediaStorageDir.exists()) {
        mediaStorageDir.mkdirs();
      }

      mediaFile = new File(mediaStorageDir, fileName + ".png");
      try {
        // createNewFile returns false for an existing file, which is then kept and overwritten by
        // saveToFile.
        mediaFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
      }
    } else {
      mediaStorageDir = new File(
          getContext().getFilesDir() + File.separator + "Pictures" + File.separator + "photoblender");
      if (!mediaStorageDir.exists()) {
        mediaStorageDir.mkdirs();
      }

      mediaFile = new File(mediaStorageDir, fileName + ".png");
      try {
        mediaFile.createNewFile();
      } catch (IOException e) {
        e.printStackTrace();
        Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
    return mediaFile;
  }

  /**
   * Crops the image around its center by the offset. Example: 1440x1080 with dx 200 and dy 0 gives
   * 1240x1080 drawn at (-100, 0), dropping 100 columns from each side.
   */
  public Bitmap shiftBitmap(Bitmap image, int dx, int dy) {
    Bitmap transparentBitmap =
        Bitmap.createBitmap(image.getWidth() - dx, image.getHeight() - dy, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(transparentBitmap);
    Paint paint = new Paint();

    paint.setDither(true);
    paint.setFilterBitmap(true);
    paint.setAntiAlias(true);
    canvas.drawBitmap(image, -Math.abs(dx) / 2, -Math.abs(dy) / 2, paint);

    return transparentBitmap;
  }

  /**
   * Keeps the left or top part for a positive offset, the mirror of drawWithOpacity. Example:
   * 1440x1080 with dx 200 gives 1240x1080 drawn at (0, 0); dx -50 gives 1490 wide, drawn at (-50,
   * 0).
   */
  public Bitmap shiftBitmapWithOpacity(Bitmap image, int opacity, int dx, int dy) {
    Bitmap transparentBitmap =
        Bitmap.createBitmap(image.getWidth() - dx, image.getHeight() - dy, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(transparentBitmap);
    canvas.drawARGB(0, 0, 0, 0);
    Paint paint = new Paint();
    paint.setAlpha(opacity);
    canvas.drawBitmap(image, dx > 0 ? 0 : dx, dy > 0 ? 0 : dy, paint);

    return transparentBitmap;
  }

  /**
   * Copies the layer's position and scale into the gesture state, so later drags and pinches
   * continue from the layer's values. Null clears the active layer but still notifies the
   * listener.
   */
  public void setActiveLayer(Layer item, int index) {
    this.activeLayer = item;
    if (activeLayer != null) {
      positionX = activeLayer.getX();
      positionY = activeLayer.getY();
      scale = activeLayer.getScale();
      // Moving the layer to index 0 lets the next hit test find it first; the listener still
      // receives the index it had before the move.
      if (layers.size() > 1) {
        try {
          layers.remove(item);
          layers.add(0, item);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    if (layerChangeListener != null) {
      layerChangeListener.apply(item, index);
    }
  }

  /**
   * requestLayout is needed because onMeasure derives the view's aspect ratio from the offsets;
   * invalidate recomposes the copies at the new offset.
   */
  private void setOffset(int x, int y) {
    this.offsetX = x;
    this.offsetY = y;
    if (editListener != null) {
      editListener.onEdit();
    }
    requestLayout();
    invalidate();
  }

  private class GestureHandler extends GestureDetector.SimpleOnGestureListener {
    /**
     * Cleared on each down while a pending layer exists.
     */
    List<Point> points = new LinkedList<Point>();

    @Override public boolean onDown(MotionEvent e) {
      if (pendingLayer != null) {
        points.clear();
      }
      return true;
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return true;
    }

    /**
     * A long press leaves draw mode and clears the active layer.
     */
    @Override public void onLongPress(MotionEvent e) {
      if (drawMode) {
        drawMode = false;
        setActiveLayer(null, 0);
        invalidate();
      }
    }

    @Override public boolean onSingleTapUp(MotionEvent e) {
      return true;
    }

    @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return true;
    }
  }

  private class OpacityScaleListener extends ShoveDetector.OpacityListener {
    @Override public boolean onShove(ShoveDetector detector) {
      // Adds the shove distance to the alpha and clamps it to 0-255, e.g. 250 plus 20 becomes 255.
      opacity += detector.getShovePixelsDelta();
      if (opacity > 255) {
        opacity = 255;
      } else if (opacity < 0) {
        opacity = 0;
      }
      invalidate();
      return true;
    }
  }

  private class PanListener extends MoveDetector.MoveListener {
    @Override public boolean onMove(MoveDetector detector) {
      PointF d = detector.getFocusDelta();
      float x0 = positionX;
      float y0 = positionY;
      // Moves of 5 pixels or less on both axes are ignored.
      if (Math.abs(d.x) > 5 || Math.abs(d.y) > 5) {
        positionX += d.x;
        positionY += d.y;
        // Each axis is kept only while under half the image size, which keeps image size minus
        // offset positive for the copies and for onMeasure. Example: imageWidth 1440 gives a limit
        // of 720, so positionX 700 plus 30 is rolled back to 700.
        if (Math.abs(positionX) < imageWidth / 2) {
          setOffset((int) positionX, (int) positionY);
        } else {
          positionX = x0;
        }
        if (Math.abs(positionY) < imageHeight / 2) {
          setOffset((int) positionX, (int) positionY);
        } else {
          positionY = y0;
          setOffset((int) positionX, (int) positionY);
        }
      }
      return true;
    }

    /**
     * With no layer active, the pending layer becomes active when the drag ends.
     */
    @Override public void onMoveEnd(MoveDetector detector) {
      if (activeLayer == null) {
        activeLayer = pendingLayer;
      }
      super.onMoveEnd(detector);
    }
  }

  private class RotationListener extends RotateDetector.RotateListener {
    /**
     * Rotation is consumed but changes nothing.
     */
    @Override public boolean onRotate(RotateDetector detector) {
      return true;
    }
  }

  private class ZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    @Override public boolean onScale(ScaleGestureDetector detector) {
      // Multiplies the scale by the factor and clamps it to 0.1-10, e.g. 8 times 1.5 is held at
      // 10.
      scale *= detector.getScaleFactor();
      scale = Math.max(0.1f, Math.min(scale, 10.0f));
      return true;
    }
  }
}
