/*
 * Shows a photo with a stack of movable layers over it by composing everything into an offscreen
 * layerBitmap at canvas resolution, then scaling that bitmap onto the view. setPhoto sizes the
 * canvas to the photo's aspect ratio and rebuilds the offscreen bitmap. onMeasure then fits the
 * view to that ratio and records the display size used to map touches back to canvas pixels.
 * Touches select the topmost layer under the finger, and the scale, rotate, move and shove
 * detectors update shared offset, scale, rotation and opacity fields that are pushed into the
 * active layer. Filters run on a background thread and hand their result back on the UI thread,
 * and the composite can be exported as a bitmap or a PNG file.
 */
package com.talvetor.blender;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.FaceDetector;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import com.talvetor.filters.Filter;

import app.blend.Listener;
import app.blend.gesture.MoveDetector;
import app.blend.gesture.RotateDetector;
import app.blend.gesture.ShoveDetector;
import app.blend.layer.BlendLayer;
import app.blend.layer.Layer;
import app.blend.layer.LayerAction;
import app.blend.util.DeviceUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class BlendLayerView extends View {
	/**
	 * Static, so every instance shares the last measured display size; onTouchEvent divides by
	 * these values to map touches to canvas pixels.
	 */
	private static int displayWidth, displayHeight;
	private LayerAction onLayerChangeListener;

	private Paint strokePaint;
	private boolean drawMode;
	private Random random = new Random();

	/**
	 * activeLayer is drawn with draw() rather than drawContent(); pendingLayer is adopted only
	 * when a move ends with no active layer.
	 */
	private Layer activeLayer, pendingLayer;
	/**
	 * A canvas-pixel point set by each ACTION_DOWN and by the last face found in setPhoto.
	 */
	private Point focusPoint;
	/**
	 * Index 0 is the topmost layer: hit testing walks forward from it, and drawing walks backward
	 * so that it is painted last.
	 */
	private List<Layer> layers = new LinkedList<Layer>();
	private Matrix matrix = new Matrix();
	private Paint paint;

	/**
	 * Gesture state for the active layer, reloaded from the layer in setActiveLayer and written
	 * back to it in onMove.
	 */
	private float scale = 1, rotation = 0;
	private float offsetX = 0, offsetY = 0;

	private Bitmap photo, layerBitmap, previewBitmap, tempBitmap, baseBitmap, scaledPhoto;
	private Canvas canvas;
	private ScaleGestureDetector scaleDetector;
	private RotateDetector rotateDetector;
	private MoveDetector moveDetector;
	private GestureDetector gestureDetector;

	private ShoveDetector opacityDetector;
	/**
	 * Kept within 0..255 by onShove.
	 */
	private int opacity = 255;

	private int canvasWidth = 720, canvasHeight = 720; // Width and height in
														// Pixels
	private Listener processListener;
	private EditListener onEditListener;
	/**
	 * srcRect spans the whole layerBitmap and dstRect the measured view, so onDraw scales the
	 * composite to the screen.
	 */
	private Rect dstRect, srcRect;

	public BlendLayerView(Context context) {
		super(context);
		if (!isInEditMode()) {
			initView(context);
		}
	}

	public BlendLayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			initView(context);
		}
	}

	public Layer getActiveLayer() {
		return activeLayer;
	}

	public LayerAction getOnLayerChangeListener() {
		return onLayerChangeListener;
	}

	public Listener getProcessListener() {
		return processListener;
	}

	/**
	 * Return an ARGB_8888 bitmap of the final image
	 */
	public Bitmap getSaveBitmap() {
		// Rebuilds layerBitmap first so the export matches the current layer state rather than the
		// last onDraw.
		drawLayers();
		Bitmap exported = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(exported);
		canvas.drawBitmap(layerBitmap, 0, 0, paint);
		return exported;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Skip drawing in the layout editor.
		if (!isInEditMode()) {
			// Clears the composite to transparent before rebuilding it, so pixels from the
			// previous frame do not survive under moved layers.
			this.canvas.drawColor(0xffffffff, PorterDuff.Mode.CLEAR);

			if (photo != null) {
				this.canvas.drawBitmap(baseBitmap, 0, 0, paint);
			}

			// Walks from the bottom of the stack so that lower indices paint over higher ones;
			// only the active layer gets draw(), the others drawContent().
			for (int i = layers.size() - 1; i >= 0; i--) {

				Layer l = layers.get(i);
				if (l == activeLayer) {
					l.draw(this.canvas);
				} else {
					l.drawContent(this.canvas);
				}
			}
			canvas.drawBitmap(layerBitmap, srcRect, dstRect, paint);
			// This draw function is configured at the end, since it should be
			// on the top level.
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int screenW = getMeasuredWidth();
		int screenH = getMeasuredHeight();
		// When the canvas is wider than the screen's ratio, the view keeps the screen width and
		// scales the height to match, e.g. canvas 720x960 on a 1080-wide screen gives
		// 960*1080/720 = 1440.
		if ((float) canvasWidth / canvasHeight > (float) screenW / screenH) {
			// Fix width
			int ch = canvasHeight * screenW / canvasWidth;
			setMeasuredDimension(screenW, ch);
			displayWidth = screenW;
			displayHeight = ch;
			// dstRect stays null in edit mode, where initView is skipped; keeping its right and
			// bottom in step here is what makes onDraw fill the new size.
			if (dstRect != null) {
				dstRect.right = screenW;
				dstRect.bottom = ch;
			}
		} else {
			// Fix height
			int ch = getMeasuredHeight();
			int cw = canvasWidth * ch / canvasHeight;
			setMeasuredDimension(cw, ch);
			displayWidth = cw;
			displayHeight = ch;
			if (dstRect != null) {
				dstRect.right = cw;
				dstRect.bottom = ch;
			}
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// We translate the points to the relative canvas size

		// Calculate the touch event coordinates in the context of the screen
		// size
		int touchX = (int) event.getX();
		int touchY = (int) event.getY();

		// e.g. a touch at x 540 on a 1080-wide display with a 720-wide canvas maps to 720*540/1080
		// = 360. This relies on onMeasure having set displayWidth and displayHeight.
		int bitmapX = canvasWidth * touchX / displayWidth;
		int bitmapY = canvasHeight * touchY / displayHeight;

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Log.d("BlendView", "ACTION_DOWN " + bitmapX + "," + bitmapY);
			focusPoint = new Point(bitmapX, bitmapY);
		}

		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			Log.d("BlendView", "ACTION_UP " + bitmapX + "," + bitmapY);
		}

		// First look for a hit in the internal layers
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			synchronized (layers) {
				// Layers are supposed to look to be in order with the Top-most
				// layer first
				// in the list, then the next layer and so on
				boolean hit = false;
				for (int i = 0; i < layers.size(); i++) {
					Layer l = layers.get(i);
					if (l.contains(bitmapX, bitmapY)) {
						Log.d("BlendView", "Change layer to " + l);
						// setActiveLayer moves the hit layer to index 0 and reloads the gesture
						// fields from it; the break right after stops iteration over the reordered
						// list.
						setActiveLayer(l, i);
						// Force a redraw of the view after any active layer
						// change.
						invalidate();

						pendingLayer = null;
						drawMode = false;
						hit = true;
						break;
					}
				}

				if (!hit && !drawMode) {
					Log.d("BlendView", "hit " + hit + ", drawMode==" + drawMode);
					invalidate();
				}
			}
		}
		// Every detector sees every event and decides for itself whether the event belongs to its
		// gesture.
		scaleDetector.onTouchEvent(event);
		rotateDetector.onTouchEvent(event);
		moveDetector.onTouchEvent(event);
		opacityDetector.onTouchEvent(event);

		gestureDetector.onTouchEvent(event);
		// Returning true keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * Only a BlendLayer takes a blend mode; other layer types and a null active layer are ignored.
	 */
	public void setMode(int mode) {
		if (this.getActiveLayer() != null) {
			if (this.getActiveLayer() instanceof BlendLayer) {
				((BlendLayer) this.getActiveLayer()).setBlendMode(mode);
			}
		}
	}

	public void setOnEditListener(EditListener listener) {
		this.onEditListener = listener;
	}

	public void setOnLayerChangeListener(LayerAction onChangeLayerListener) {
		this.onLayerChangeListener = onChangeLayerListener;
	}

	/**
	 * onEdit fires even when there is no BlendLayer to change.
	 */
	public void setOpacity(int opacity) {
		if (onEditListener != null) {
			onEditListener.onEdit();
		}
		if (activeLayer != null) {
			if (activeLayer instanceof BlendLayer) {
				((BlendLayer) activeLayer).setOpacity(opacity);
			}
		}
		invalidate();
	}

	public void setPhoto(Bitmap bitmap) {

		// Tell any listeners the view has changed.
		if (onEditListener != null) {
			onEditListener.onEdit();
		}

		photo = bitmap;
		// Keeps the photo's aspect ratio at the fixed canvas width, e.g. a 1000x1500 photo at
		// width 720 gives 1500*720/1000 = 1080.
		canvasHeight = photo.getHeight() * canvasWidth / photo.getWidth();
		scaledPhoto = Bitmap.createScaledBitmap(bitmap, canvasWidth, canvasHeight, false);
		// FaceDetector accepts only RGB_565 bitmaps, which is the config this base copy uses.
		baseBitmap = scaledPhoto.copy(Bitmap.Config.RGB_565, true);

		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);

		// Recreate the layer Bitmap
		layerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		// The drawing canvas is rebuilt together with layerBitmap; otherwise it would keep
		// targeting the old bitmap.
		canvas = new Canvas(layerBitmap);

		// Face detection failures are logged and ignored, so the photo still loads.
		try {
			FaceDetector face_detector = new FaceDetector(baseBitmap.getWidth(), baseBitmap.getHeight(), 2);
			FaceDetector.Face[] faces = new FaceDetector.Face[2];
			int faceCount = face_detector.findFaces(baseBitmap, faces);
			Log.d("BlendView", "found " + faceCount + " faces");
			int i = 0;
			// Each face overwrites focusPoint, so the last midpoint found wins; when no face is
			// found, the previous focus is kept.
			while (i < faceCount && i < faces.length) {
				FaceDetector.Face face = faces[i];
				PointF pt = new PointF();
				face.getMidPoint(pt);
				focusPoint = new Point((int) pt.x, (int) pt.y);
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// requestLayout lets onMeasure refit the view and dstRect to the new canvas ratio.
		requestLayout();
		invalidate();
	}

	public void setProcessListener(Listener processListener) {
		this.processListener = processListener;
	}

	/**
	 * Draw all layers.
	 */
	public void drawLayers() {
		// Same composition as onDraw but without blitting to the screen; getSaveBitmap uses it
		// before exporting.
		this.canvas.drawColor(0xffffffff, PorterDuff.Mode.CLEAR);
		if (photo != null) {
			this.canvas.drawBitmap(baseBitmap, 0, 0, paint);
		}

		for (int i = layers.size() - 1; i >= 0; i--) {

			Layer l = layers.get(i);
			if (l == activeLayer) {
				l.draw(this.canvas);
			} else {
				l.drawContent(this.canvas);
			}
		}
	}

	public String saveToFile(String strFileName) {

		Bitmap exported = null;
		try {
			// If ARGB_8888 runs out of memory, this retries once as RGB_565 after a GC hint, which
			// drops the alpha channel.
			exported = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			System.gc();
			exported = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
		}

		Canvas canvas = new Canvas(exported);

		// Copies layerBitmap as it stands; unlike getSaveBitmap, it does not call drawLayers
		// first, so the file reflects the last render.
		canvas.drawBitmap(layerBitmap, 0, 0, paint);

		File f = getOutputFile(strFileName);
		// Returns null after showing the message on any write failure, and the absolute path only
		// on success.
		try (FileOutputStream strm = new FileOutputStream(f)) {
			exported.compress(Bitmap.CompressFormat.PNG, 100, strm);
			strm.flush();
		} catch (FileNotFoundException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}

		Log.d("BlendView", "saveToFile " + f.getAbsolutePath());
		return f.getAbsolutePath();
	}

	/**
	 * Each bitmap is freed in its own try, so one failure does not skip the rest, and each field
	 * is nulled afterwards; photo itself is left alone.
	 */
	public void recycleBitmaps() {
		try {
			if (this.previewBitmap != null) {
				this.previewBitmap.recycle();
				this.previewBitmap = null;
			}
		} catch (Exception e) {

		}

		try {
			if (this.tempBitmap != null) {
				this.tempBitmap.recycle();
				this.tempBitmap = null;
			}
		} catch (Exception e) {

		}

		try {
			if (this.layerBitmap != null) {
				this.layerBitmap.recycle();
				this.layerBitmap = null;
			}
		} catch (Exception e) {

		}
		try {
			if (baseBitmap != null) {
				baseBitmap.recycle();
				baseBitmap = null;
			}
		} catch (Exception e) {

		}
		try {

			if (scaledPhoto != null) {
				scaledPhoto.recycle();
				scaledPhoto = null;
			}
		} catch (Exception e) {

		}
	}

	public File getOutputFile(String strFileName) {
		// Uses Pictures/photoblender on external storage when writable, otherwise under the app's
		// files directory.
		if (DeviceUtil.isExternalStorageAvailable()) {
			// We can read and write the media
			File dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
					+ File.separator + "photoblender");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, strFileName + ".png");
			try {
				// A createNewFile failure is only reported; the File is still returned, and
				// opening the stream in saveToFile decides whether writing works.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
			return file;
		} else {
			File dir = new File(getContext().getFilesDir() + File.separator + "Pictures" + File.separator
					+ "photoblender");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(dir, strFileName + ".png");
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
	 * Only onDown and onLongPress change state; the other callbacks just return true to consume
	 * the gesture.
	 */
	private class GestureHandler extends GestureDetector.SimpleOnGestureListener {

		List<Point> points = new LinkedList<Point>();

		@Override
		public boolean onDown(MotionEvent e) {
			// points is cleared on a new press only while a layer is pending.
			if (pendingLayer != null) {
				points.clear();
			}

			// GestureDetector ignores the rest of a gesture unless onDown returns true.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press leaves draw mode and redraws the view.
			if (drawMode) {
				drawMode = false;
				invalidate();
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
	}

	private class MoveGestureListener extends MoveDetector.MoveListener {
		@Override
		public boolean onMove(MoveDetector detector) {
			// Offsets accumulate focus deltas from the position loaded in setActiveLayer; scale
			// and rotation from the other detectors are also applied here, with position and angle
			// truncated to int.
			PointF d = detector.getFocusDelta();
			offsetX += d.x;
			offsetY += d.y;
			if (activeLayer != null) {
				activeLayer.setX((int) offsetX);
				activeLayer.setY((int) offsetY);
				activeLayer.setScale(scale);
				activeLayer.setAngle((int) rotation);
				activeLayer.updateMatrix();
				invalidate();
			}
			return true;
		}

		@Override
		public void onMoveEnd(MoveDetector detector) {
			// If nothing was selected, the pending layer (possibly null) becomes active when the
			// move ends.
			if (activeLayer == null) {
				activeLayer = pendingLayer;
			}
			super.onMoveEnd(detector);
		}

	}

	private class OpacityGestureListener extends ShoveDetector.OpacityListener {
		@Override
		public boolean onShove(ShoveDetector detector) {
			// e.g. an opacity of 250 with a delta of 10 gives 260, which is clamped to 255.
			opacity += detector.getShovePixelsDelta();
			if (opacity > 255) {
				opacity = 255;
			} else if (opacity < 0) {
				opacity = 0;
			}
			setOpacity(opacity);
			return true;

		}

	}

	private class RotateGestureListener extends RotateDetector.RotateListener {
		@Override
		public boolean onRotate(RotateDetector detector) {

			// Only updates the field; the layer picks up the change on the next onMove.
			rotation -= detector.getRotationDegrees();
			return true;
		}
	}

	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		/**
		 * On scale when a scale event occurs we need to update the current scale
		 * of the active layer.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale compounds on every event and is clamped to 0.1..10, e.g. 8 * 1.5 = 12 becomes
			// 10. Like rotation, it reaches the layer only in onMove.
			scale = scale * detector.getScaleFactor();
			scale = Math.max(0.1f, Math.min(scale, 10.0f));
			return true;
		}
	}

	/**
	 * drawable is only passed through to the layer-change listener.
	 */
	public void setActiveLayer(Layer layer, int drawable) {
		activeLayer = layer;

		if (layer != null) {

			// Pick up the position, scale and angle from the selected layer.
			offsetX = layer.getX();
			offsetY = layer.getY();
			scale = layer.getScale();
			rotation = layer.getAngle();

			// Moving the layer to index 0 makes it topmost for both hit tests and drawing; with a
			// single layer there is nothing to reorder.
			if (layers.size() > 1) {
				try {
					layers.remove(layer);
					layers.add(0, layer);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (onLayerChangeListener != null) {
			// Called even when layer is null, so listeners receive null too.
			onLayerChangeListener.apply(layer, drawable);
		}
	}

	public void applyFilter(final String filterName) {
		// Tell any listeners the view has changed.
		if (onEditListener != null) {
			onEditListener.onEdit();
		}

		// Make sure we have an active layer
		if (this.getActiveLayer() != null) {
			// Check the layer is the correct type
			if (this.getActiveLayer() instanceof BlendLayer) {

				// Cast the layer for simplicity.
				final BlendLayer blendLayer = ((BlendLayer) this.getActiveLayer());

				// "none" restores the layer from its padded bitmap directly, without starting a
				// thread.
				if ("none".equals(filterName)) {
					// Make a quick copy of the existing bitmap with no
					// processing
					blendLayer.setBitmap(blendLayer.getPaddedBitmap());
				} else {
					if (processListener != null) {
						// refresh before and release after bracket the background work for the
						// process listener.
						processListener.refresh();
					}
					// The thread posts its result through runOnUiThread, so getContext must be an
					// Activity.
					Thread thread = new Thread() {
						@Override
						public void run() {
							// Load up the template.
							Filter template = Filter.loadTemplate(getContext(), filterName + ".json");

							// Get the padded bitmap
							Bitmap padded = blendLayer.getPaddedBitmap();
							Bitmap edited = template.apply(padded);

							// Now we can run this on the UI, where onDraw reads the layer's bitmap
							((Activity) getContext()).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Now we need to process the result of the filter
									blendLayer.setBitmap(edited);
									invalidate();
									if (processListener != null) {
										processListener.release();
									}
								}
							});
						}
					};
					// A daemon thread, so a filter still running does not keep the JVM alive.
					thread.setDaemon(true);
					thread.start();
				}
			}
		}
	}

	public void addLayer(Layer layer) {
		// A new layer goes on top and becomes active at once.
		layers.add(0, layer);
		setActiveLayer(layer, 0);

		if (layer != null && layer instanceof BlendLayer) {

			if (focusPoint != null) {
				BlendLayer bitmapText = (BlendLayer) this.getActiveLayer();

			}
		}
		layer.updateMatrix();
	}

	public void initView(Context context) {

		// Canvas width follows the screen width but never drops below 720; the height starts
		// square until setPhoto applies the photo's ratio.
		canvasWidth = DeviceUtil.getScreenWidth(context);
		if(canvasWidth < 720){
		    canvasWidth = 720;
		}
		canvasHeight = canvasWidth;

		this.setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		// All these detectors are fed from onTouchEvent and share this view's gesture fields.
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		rotateDetector = new RotateDetector(context, new RotateGestureListener());
		moveDetector = new MoveDetector(context, new MoveGestureListener());
		opacityDetector = new ShoveDetector(context, new OpacityGestureListener());
		gestureDetector = new GestureDetector(context, new GestureHandler());

		setFocusable(true);
		setFocusableInTouchMode(true);

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setFilterBitmap(true);
		strokePaint.setDither(true);
		strokePaint.setAntiAlias(true);

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setAntiAlias(true);

		// displayWidth and displayHeight may still be zero here; onMeasure fills in right and
		// bottom later.
		dstRect = new Rect(0, 0, displayWidth, displayHeight);

		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);

		// Create a new mutable bitmap for the editable layer.
		layerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);

		// canvas draws into layerBitmap, which onDraw then scales onto the view.
		canvas = new Canvas(layerBitmap);
	}
}
