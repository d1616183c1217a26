/*
 * Blends a photo with a shifted copy of itself. setPhoto scales the photo, and applyFilter derives
 * the working source from it. While a source exists, each onDraw, or renderLayers before a save,
 * composes two layers into blendBitmap: an offset copy underneath and a translucent, possibly
 * flipped copy on top with soft circles erased at tap points. Pan gestures change the crop offset
 * that shifts the copies apart and shrinks the shown area, a shove changes the top opacity, and
 * single taps add erase points. onMeasure sizes the view to the cropped aspect ratio and stores
 * the view size in static fields, which touch handling uses to map view coordinates into canvas
 * pixels.
 */
package com.talvetor.blender;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.View;
import android.widget.Toast;

import com.talvetor.filters.Filter;

import app.blend.Listener;
import app.blend.gesture.MoveDetector;
import app.blend.gesture.RotateDetector;
import app.blend.gesture.ShoveDetector;
import app.blend.layer.Layer;
import app.blend.layer.LayerAction;
import app.blend.util.BitmapUtils;
import app.blend.util.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class DoubleBlendView extends View {

	private Random random = new Random();

	/**
	 * The photo scaled to canvas size without filtering; applyFilter derives sourceBitmap from it
	 * in both branches, so it must be set before applyFilter runs.
	 */
	private Bitmap photoBitmap;

	/**
	 * The filtered working copy that both blend layers are cut from; replaced by applyFilter and
	 * freed by recycleBitmaps.
	 */
	private Bitmap sourceBitmap;

	/**
	 * Bottom layer, rebuilt on each render with a source; it can be the very sourceBitmap object
	 * when its own allocation failed.
	 */
	private Bitmap offsetBitmap;

	/**
	 * Top layer drawn at opacity alpha with erase circles punched out, rebuilt on each render with
	 * a source.
	 */
	private Bitmap maskBitmap;

	/**
	 * Composite target of workCanvas at full canvas size; the screen and saves use only its
	 * top-left cropped area.
	 */
	private Bitmap blendBitmap;

	private List<Layer> layers = new LinkedList<Layer>();

	private Canvas workCanvas;

	private ScaleGestureDetector scaleDetector;

	private RotateDetector rotateDetector;

	private MoveDetector panDetector;

	private ShoveDetector shoveDetector;

	private GestureDetector gestureDetector;

	private Rect srcRect;

	private Rect dstRect;

	private Matrix offsetMatrix = new Matrix();

	/**
	 * Erase centres in canvas pixels, added by single taps and cleared by each accepted pan, since
	 * they belong to the current alignment of the two layers.
	 */
	private List<Point> touchPoints = new LinkedList<>();

	private Paint strokePaint;

	private Paint bitmapPaint;

	private Layer activeLayer;

	private float scale = 1f;

	private float rotation = 0;

	/**
	 * Accumulated pan that becomes the crop offset; it starts at 200,0 to match cropX and cropY.
	 */
	private float panX = 200;

	private float panY = 0;

	private int alpha = 255;

	private int canvasWidth = 720;

	private int canvasHeight = 720;

	private int eraseRadius;

	private LayerAction layerListener;

	private EditListener editListener;

	private Listener processListener;

	/**
	 * Shift between the two layers; a positive or a negative value shrinks the shown area by its
	 * absolute size.
	 */
	private int cropX = 200;

	private int cropY;

	/**
	 * Alpha of the top layer, kept between 0 and 255 by the shove handler.
	 */
	private int opacity = 128;

	private boolean flipToggle;

	/**
	 * 0 flips neither layer, 1 flips both, 2 only the top layer and 3 only the bottom layer.
	 */
	private int flipMode = 0;

	private String filter = "none";

	/**
	 * Static, so shared by all instances; written by onMeasure and read by touch mapping and by
	 * init for dstRect.
	 */
	private static int viewWidth;

	private static int viewHeight;

	private Layer pendingLayer;

	private boolean drawMode;

	/**
	 * In layout editor preview init is skipped, leaving detectors, paints and bitmaps null.
	 */
	public DoubleBlendView(Context context) {
		super(context);
		if (!this.isInEditMode()) {
			init(context);
		}
	}

	public Layer getActiveLayer() {
		return this.activeLayer;
	}

	public String getFilter() {
		return filter;
	}

	public int getFlipMode() {
		return flipMode;
	}

	public int getOpacity() {
		return opacity;
	}

	public Listener getProcessListener() {
		return processListener;
	}

	public Bitmap getSaveBitmap() {
		// blendBitmap must be rendered before it is copied; the copy keeps its top-left area of
		// the cropped size, the part that the view shows.
		renderLayers();
		// Example: canvas 960x720 with cropX -200 and cropY 0 gives a 760x720 result.
		Bitmap out = Bitmap.createBitmap(canvasWidth - Math.abs(cropX), canvasHeight - Math.abs(cropY), Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(blendBitmap, 0, 0, bitmapPaint);
		return out;
	}

	/**
	 * Rebuilds both layers from sourceBitmap on each frame, so changes to crop, opacity, flip
	 * mode, filter or erase points need only an invalidate; the steps match renderLayers, followed
	 * by drawing to the screen.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (!this.isInEditMode()) {
			// Clearing to transparent keeps no pixels from an earlier, differently sized render.
			workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
			if (sourceBitmap != null) {

				/**
				 * draw bottom photo below the cropX and cropY to make sure the
				 * offset transparency is correct
				 */
				// On a failed allocation these are the source itself, which must stay.
				if (offsetBitmap != null && offsetBitmap != sourceBitmap) {
					offsetBitmap.recycle();
					offsetBitmap = null;
				}
				// With cropX 200 on a 960-wide source this holds source columns 200 to 959 at 0 to
				// 759; with cropX -200 it is 1160 wide with the source placed at 0.
				offsetBitmap = offsetBitmap(sourceBitmap, cropX, cropY);
				workCanvas.drawBitmap(offsetBitmap, 0, 0, bitmapPaint);

				/* draw opacity mask */
				if (maskBitmap != null && maskBitmap != sourceBitmap) {
					maskBitmap.recycle();
					maskBitmap = null;
				}
				// The top layer takes the other side: with cropX 200 it holds source columns 0 to
				// 759, so the two copies sit 200 pixels apart.
				maskBitmap = makeTransparent(sourceBitmap, opacity, cropX, cropY);
				if (!touchPoints.isEmpty()) {
					for (Point p : touchPoints) {
						eraseCircle(maskBitmap, p);
					}
				}
				// Drawn after the bottom layer so its alpha blends over it.
				workCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
			}

			/* draw to canvas */
			canvas.drawBitmap(blendBitmap, srcRect, dstRect, bitmapPaint);
		}
	}

	/**
	 * Keeps the cropped canvas aspect ratio: a landscape canvas keeps the measured width and
	 * derives the height, otherwise the reverse. Example: canvas 960x720, cropX 200, measured
	 * width 1080 gives height 720*1080/760 = 1023.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// srcRect selects the cropped top-left area of blendBitmap that onDraw scales into
		// dstRect.
		srcRect.right = canvasWidth - Math.abs(cropX);
		srcRect.bottom = canvasHeight - Math.abs(cropY);

		if (canvasWidth > canvasHeight) {
			final int measuredWidth = getMeasuredWidth();
			final int h = ((canvasHeight - Math.abs(cropY)) * measuredWidth) / (canvasWidth - Math.abs(cropX));
			setMeasuredDimension(measuredWidth, h);
			viewWidth = measuredWidth;
			viewHeight = h;
			if (dstRect != null) {
				dstRect.right = measuredWidth;
				dstRect.bottom = h;
			}
		} else {
			final int measuredHeight = getMeasuredHeight();
			final int w = ((canvasWidth - Math.abs(cropX)) * measuredHeight) / (canvasHeight - Math.abs(cropY));
			setMeasuredDimension(w, measuredHeight);
			viewWidth = w;
			viewHeight = measuredHeight;
			if (dstRect != null) {
				dstRect.right = w;
				dstRect.bottom = measuredHeight;
			}
		}
	}

	/**
	 * Maps the touch to canvas pixels, e.g. viewWidth 1080, canvasWidth 960 and x 540 give 480. A
	 * down event selects the first layer containing the point, and a miss outside draw mode clears
	 * the selection. Every event then goes to all five detectors, and returning true keeps the
	 * rest of the gesture coming here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		int mx = (int) event.getX();
		int my = (int) event.getY();

		mx = canvasWidth * mx / (viewWidth);
		my = canvasHeight * my / (viewHeight);

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Log.d("DoubleBlendView", "getActionMasked");
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			boolean hit = false;
			/* check if tapped on a layer */
			synchronized (layers) {
				// The scan starts at index 0, where selectLayer puts the active layer, so it wins
				// where layers overlap.
				for (int i = 0; i < layers.size(); i++) {
					Layer layer = layers.get(i);
					if (layer.contains(mx, my)) {
						hit = true;
						/* set to active */
						Log.d("DoubleBlendView", "Change layer to " + layer);
						selectLayer(layer, i);
						this.invalidate();
						this.pendingLayer = null;
						this.drawMode = false;
						break;
					}
				}
				if (!hit && !drawMode) {
					Log.d("DoubleBlendView", "hit " + hit + ", drawMode==" + drawMode);
					selectLayer(null, 0);
					this.invalidate();
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

		}

		/* let the detectors detect */
		scaleDetector.onTouchEvent(event);
		rotateDetector.onTouchEvent(event);
		panDetector.onTouchEvent(event);
		shoveDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);

		return true;
	}

	public void setFilter(String f) {
		this.filter = f;
	}

	public void setFlipMode(int flipMode) {
		this.flipMode = flipMode;
		this.flipToggle = true;
	}

	public void setOnEditListener(EditListener l) {
		this.editListener = l;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
		this.invalidate();
	}

	/**
	 * Notifies the edit listener, frees the old bitmaps, rescales the photo and rebuilds the
	 * canvas at the new size, then derives the source through the current filter and requests
	 * layout because the aspect ratio can change.
	 */
	public void setPhoto(Bitmap bitmap) {

		if (editListener != null) {
			// prior to changing the bitmap
			editListener.onEdit();
		}
		recycleBitmaps();
		Log.d("DoubleBlendView", "(" + bitmap.getWidth() + ":" + bitmap.getHeight() + ") (" + canvasWidth + ":"
				+ canvasHeight + ")");

		int w = 0;
		int h = 0;
		// Scales so the photo's shorter side matches the canvas's shorter side. Example: canvas
		// 720x720, photo 4000x3000 gives 960x720, and a 3000x4000 photo after it gives 720x960.
		int side = Math.min(this.canvasWidth, this.canvasHeight);
		if (bitmap.getWidth() > bitmap.getHeight()) {
			h = side;
			w = (bitmap.getWidth() * side) / bitmap.getHeight();
		} else {
			w = side;
			h = (bitmap.getHeight() * side) / bitmap.getWidth();
		}
		canvasWidth = w;
		canvasHeight = h;

		// Erase circles scale with the canvas: 960 wide gives a radius of 240.
		this.eraseRadius = canvasWidth / 4;

		photoBitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
		// applyFilter replaces this copy straight away and posts its recycle.
		sourceBitmap = photoBitmap.copy(photoBitmap.getConfig(), true);

		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);
		// The previous blendBitmap was recycled above, so workCanvas must be rebuilt around the
		// new one.
		blendBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
		workCanvas = new Canvas(blendBitmap);

		applyFilter();

		requestLayout();
		invalidate();
	}

	public void setProcessListener(Listener processListener) {
		this.processListener = processListener;
	}

	/**
	 * requestLayout is needed because the size onMeasure sets depends on the crop.
	 */
	private void setCrop(int x, int y) {
		this.cropX = x;
		this.cropY = y;
		if (this.editListener != null) {
			this.editListener.onEdit();
		}
		requestLayout();
		invalidate();
	}

	/**
	 * Same layer build as onDraw without drawing to the screen, so getSaveBitmap copies the
	 * current state.
	 */
	private void renderLayers() {
		workCanvas.drawColor(Color.TRANSPARENT, Mode.CLEAR);
		if (sourceBitmap != null) {

			/**
			 * draw bottom photo below the cropX and cropY to make sure the
			 * offset transparency is correct
			 */
			if (offsetBitmap != null && offsetBitmap != sourceBitmap) {
				offsetBitmap.recycle();
				offsetBitmap = null;
			}
			offsetBitmap = offsetBitmap(sourceBitmap, cropX, cropY);
			workCanvas.drawBitmap(offsetBitmap, 0, 0, bitmapPaint);

			/* draw opacity mask */
			if (maskBitmap != null && maskBitmap != sourceBitmap) {
				maskBitmap.recycle();
				maskBitmap = null;
			}
			maskBitmap = makeTransparent(sourceBitmap, opacity, cropX, cropY);
			if (!touchPoints.isEmpty()) {
				for (Point p : touchPoints) {
					eraseCircle(maskBitmap, p);
				}
			}
			workCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
		}
	}

	/**
	 * Each bitmap is freed in its own try so a failure on one does not skip the others;
	 * offsetBitmap and maskBitmap are left for the next render to replace.
	 */
	public void recycleBitmaps() {
		try {
			if (blendBitmap != null) {
				blendBitmap.recycle();
				blendBitmap = null;
			}
		} catch (Exception x) {

		}
		try {
			if (sourceBitmap != null) {
				sourceBitmap.recycle();
				sourceBitmap = null;
			}
		} catch (Exception x) {

		}
		try {
			if (photoBitmap != null) {
				photoBitmap.recycle();
				photoBitmap = null;
			}
		} catch (Exception x) {

		}
	}

	/**
	 * Steps 0, 1, 2, 3 and back to 0; a value of 4 or more set through setFlipMode stays as it is.
	 * Nothing is redrawn here.
	 */
	public void cycleFlipMode() {
		if (this.flipMode < 4) {
			this.flipMode++;
			if (this.flipMode == 4) {
				this.flipMode = 0;
			}
		}
		this.flipToggle = !this.flipToggle;
	}

	/**
	 * Needs photoBitmap. "none" gives a mutable ARGB copy; any other name loads its JSON template
	 * through the context and applies it. Called from setPhoto and from setFilterAsync's worker
	 * thread.
	 */
	public void applyFilter() {
		// onDraw may still be drawing the old bitmap, so it is recycled on the UI thread once the
		// new one is in place.
		final Bitmap old = sourceBitmap;
		if ("none".equals(filter)) {
			sourceBitmap = photoBitmap.copy(Config.ARGB_8888, true);
		} else {
			Filter imgFilter = Filter.loadTemplate(getContext(), filter + ".json");
			sourceBitmap = imgFilter.apply(photoBitmap);
		}
		if (old != null) {
			post(old::recycle);
		}
	}

	/**
	 * Copies blendBitmap as last rendered, without calling renderLayers, into a bitmap of the
	 * cropped size and writes it as PNG; returns the absolute path, or null after showing the
	 * error in a toast.
	 */
	public String saveToFile(String name) {
		Bitmap out;
		try {
			out = Bitmap.createBitmap(canvasWidth - Math.abs(cropX), canvasHeight - Math.abs(cropY), Config.ARGB_8888);
		} catch (OutOfMemoryError x) {
			// After an out-of-memory error, retries once with RGB_565, which uses half the memory
			// per pixel and has no alpha.
			System.gc();
			out = Bitmap.createBitmap(canvasWidth - Math.abs(cropX), canvasHeight - Math.abs(cropY), Config.RGB_565);
		}

		Canvas canvas = new Canvas(out);
		canvas.drawBitmap(blendBitmap, 0, 0, bitmapPaint);
		File output = getOutputFile(name);

		try (OutputStream stream = new FileOutputStream(output)) {
			out.compress(CompressFormat.PNG, 100, stream);
			stream.flush();
		} catch (FileNotFoundException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
		Log.d("DoubleBlendView", "saveToFile " + output.getAbsolutePath());
		return output.getAbsolutePath();
	}

	/**
	 * Uses Pictures/photoblender on external storage when DeviceUtil reports it available, else
	 * the same path under the app's files directory; creates folders and an empty file, and
	 * returns the file even if creation failed.
	 */
	public File getOutputFile(String name) {
		if (DeviceUtil.isExternalStorageAvailable()) {
			File parent = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
					+ File.separator + "photoblender");
			if (!parent.exists()) {
				parent.mkdirs();
			}
			File file = new File(parent, name + ".png");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return file;
		} else {
			File parent = new File(getContext().getFilesDir() + File.separator + "Pictures" + File.separator
					+ "photoblender");
			if (!parent.exists()) {
				parent.mkdirs();
			}
			File file = new File(parent, name + ".png");
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return file;
		}
	}

	/**
	 * refresh is called on the caller's thread before work starts, and release on the UI thread
	 * after the filter is applied; the context must be an Activity for the cast.
	 */
	public void setFilterAsync(String defaultFilter) {
		this.filter = defaultFilter;
		if (this.processListener != null) {
			this.processListener.refresh();
		}
		Thread process = new Thread() {
			@Override
			public void run() {
				try {
					DoubleBlendView.this.applyFilter();
					((Activity) DoubleBlendView.this.getContext()).runOnUiThread(() -> {
						DoubleBlendView.this.invalidate();
						if (DoubleBlendView.this.processListener != null) {
							DoubleBlendView.this.processListener.release();
						}
					});
				} catch (Exception x) {
					Log.e("DoubleBlendView", "process", x);
				}
			}
		};
		// Daemon, so this thread does not keep the process alive.
		process.setDaemon(true);
		process.start();
	}

	public DoubleBlendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			init(context);
		}
	}

	/**
	 * Creates the gesture detectors and paints and a default 720x720 blend canvas that setPhoto
	 * later replaces; dstRect starts from the static view size, which onMeasure updates.
	 */
	public void init(Context context) {

		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

		/* init pinch zoom */
		scaleDetector = new ScaleGestureDetector(context, new ScaleHandler());

		/* init rotation */
		rotateDetector = new RotateDetector(context, new RotateHandler());

		/* init pan/move */
		panDetector = new MoveDetector(context, new PanGestureHandler());

		/* init opacity shove */
		shoveDetector = new ShoveDetector(context, new OpacityShoveHandler());

		gestureDetector = new GestureDetector(context, new GestureHandler());

		setFocusable(true);
		setFocusableInTouchMode(true);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFilterBitmap(true);
		strokePaint.setDither(true);
		strokePaint.setAntiAlias(true);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setFilterBitmap(true);
		bitmapPaint.setDither(true);
		bitmapPaint.setAntiAlias(true);

		dstRect = new Rect(0, 0, viewWidth, viewHeight);
		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);
		blendBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Config.ARGB_8888);
		workCanvas = new Canvas(blendBitmap);
	}

	/**
	 * Returns a new bitmap the size of the source minus the offset, with the source shifted left
	 * and up by a positive offset or placed at the origin for a negative one; any Throwable, such
	 * as an out-of-memory error, returns the source itself.
	 */
	public Bitmap offsetBitmap(Bitmap bitmap, int offsetX, int offsetY) {
		try {
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth() - offsetX, bitmap.getHeight() - offsetY,
					Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();
			paint.setDither(true);
			paint.setFilterBitmap(true);
			paint.setAntiAlias(true);

			int x = (offsetX < 0) ? 0 : offsetX * -1;
			int y = (offsetY < 0) ? 0 : offsetY * -1;
			if (flipMode == 1 || flipMode == 3) {
				canvas.drawBitmap(BitmapUtils.flip(bitmap, true, false), x, y, paint);
			} else {
				canvas.drawBitmap(bitmap, x, y, paint);
			}
			return output;
		} catch (Throwable x) {
			return bitmap;
		}
	}

	/**
	 * Mirrors offsetBitmap: a positive offset places the source at the origin and a negative one
	 * shifts it, while the paint alpha sets its opacity; on an exception the source itself is
	 * returned.
	 */
	public Bitmap makeTransparent(Bitmap bit, int alpha, int offsetX, int offsetY) {
		try {
			Bitmap output = Bitmap.createBitmap(bit.getWidth() - offsetX, bit.getHeight() - offsetY, Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			canvas.drawARGB(0, 0, 0, 0);

			final Paint paint = new Paint();
			paint.setAlpha(alpha);

			offsetX = (offsetX > 0) ? 0 : offsetX;
			offsetY = (offsetY > 0) ? 0 : offsetY;

			if (flipMode == 1 || flipMode == 2) {
				canvas.drawBitmap(BitmapUtils.flip(bit, true, false), offsetX, offsetY, paint);
			} else {
				canvas.drawBitmap(bit, offsetX, offsetY, paint);
			}
			return output;
		} catch (Exception x) {
			Log.e("DoubleBlendView", "makeTransparent", x);
			return bit;
		}
	}

	/**
	 * The gradient runs from opaque black at the centre to transparent at eraseRadius, and DST_OUT
	 * removes destination alpha in proportion, so the top layer fades out with a soft edge. bit
	 * must be mutable for the Canvas.
	 */
	public void eraseCircle(Bitmap bit, Point p) {
		final Paint paint = new Paint();

		RadialGradient grad = new RadialGradient(p.x, p.y, eraseRadius, 0xff000000, 0, Shader.TileMode.CLAMP);

		paint.setStyle(Style.FILL);
		paint.setShader(grad);
		paint.setXfermode(new PorterDuffXfermode(Mode.DST_OUT));

		new Canvas(bit).drawCircle(p.x, p.y, eraseRadius, paint);
	}

	/**
	 * called when the active layer should change
	 */
	public void selectLayer(Layer layer, int position) {
		activeLayer = layer;
		if (activeLayer != null) {
			// Loads the layer's stored transform so gestures continue from it; panX and panY also
			// drive the crop offset.
			panX = activeLayer.getX();
			panY = activeLayer.getY();
			scale = activeLayer.getScale();
			rotation = activeLayer.getAngle();

			/* bring to front */
			if (layers.size() > 1) {
				try {
					// Moving it to index 0 makes it the first hit in onTouchEvent.
					layers.remove(activeLayer);
					layers.add(0, activeLayer);
				} catch (Exception x) {
					x.printStackTrace();
				}
			}
		}
		if (layerListener != null) {
			// The listener receives the index the layer had before being moved to the front.
			layerListener.apply(layer, position);
		}
	}

	private class GestureHandler extends SimpleOnGestureListener {
		List<Point> taps = new LinkedList<Point>();

		@Override
		public boolean onDown(MotionEvent e) {
			if (pendingLayer != null) {
				taps.clear();
			}
			return true;
		}

		/**
		 * A long press leaves draw mode, in which a missed tap does not clear the selection.
		 */
		@Override
		public void onLongPress(MotionEvent e) {
			if (DoubleBlendView.this.drawMode) {
				DoubleBlendView.this.drawMode = false;
				selectLayer(null, 0);
				DoubleBlendView.this.invalidate();
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent ev) {

			// Records the tap in canvas pixels as a new erase centre, using the same mapping as
			// onTouchEvent.
			int mx = (int) ev.getX();
			int my = (int) ev.getY();

			mx = canvasWidth * mx / (viewWidth);
			my = canvasHeight * my / (viewHeight);
			Point tap = new Point(mx, my);

			touchPoints.add(tap);
			invalidate();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, final float vX, final float vY) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
	}

	private class OpacityShoveHandler extends ShoveDetector.OpacityListener {

		@Override
		public boolean onShove(final ShoveDetector det) {

			final float y = det.getShovePixelsDelta();

			// opacity is an int, so the compound addition truncates: 128 plus 3.7 gives 131, and
			// 250 plus 12 is clamped below to 255.
			opacity += y;

			// Keeps the opacity within the 0 to 255 paint range.
			if (opacity > 255) {
				opacity = 255;
			} else if (opacity < 0) {
				opacity = 0;
			}
			invalidate();

			return true;
		}

	}

	/**
	 * pan gesture: moves the crop offset of the blend
	 */
	private class PanGestureHandler extends MoveDetector.MoveListener {

		@Override
		public boolean onMove(MoveDetector det) {
			// Moves of 5 pixels or less on both axes are ignored; otherwise the delta is added to
			// the pan and the erase points are cleared.
			PointF delta = det.getFocusDelta();

			Log.d("DoubleBlendView", "delta " + delta.x + "," + delta.y);
			if (Math.abs(delta.x) > 5 || Math.abs(delta.y) > 5) {

				float ox = panX;
				float oy = panY;

				panX = panX + delta.x;
				panY = panY + delta.y;
				touchPoints.clear();
				// Each axis stays below half the canvas in absolute value: with a 960-wide canvas
				// panX must stay under 480 either way, or that axis reverts to its previous value.
				if (Math.abs(panX) < canvasWidth / 2) {
					setCrop((int) panX, (int) panY);
				} else {
					panX = ox;
				}

				if (Math.abs(panY) < canvasHeight / 2) {
					setCrop((int) panX, (int) panY);
				} else {
					panY = oy;
					setCrop((int) panX, (int) panY);
				}
			}
			return true;
		}

		@Override
		public void onMoveEnd(MoveDetector det) {
			// Adopts the pending layer when no layer is active at the end of a move.
			if (activeLayer == null) {
				activeLayer = pendingLayer;
			}
			super.onMoveEnd(det);
		}
	}

	/**
	 * rotation gesture: tracks the rotation angle
	 */
	private class RotateHandler extends RotateDetector.RotateListener {

		@Override
		public boolean onRotate(RotateDetector det) {
			// Subtracted, so the angle runs opposite to the direction the detector reports.
			rotation -= det.getRotationDegrees();
			return true;
		}

	}

	/**
	 * pinch gesture: tracks the zoom scale
	 */
	private class ScaleHandler extends SimpleOnScaleGestureListener {

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			scale *= detector.getScaleFactor();
			// Clamped to 0.1 through 10, so a pinch from 9 by a factor of 1.5 stops at 10.
			scale = Math.max(0.1f, Math.min(scale, 10.0f));
			return true;
		}
	}

}
