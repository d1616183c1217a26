/*
 * Composites a photo and a stack of layers at a fixed canvas resolution, then scales the result
 * into the space the view was measured to. setPhoto sizes the canvas to the photo, keeps a scaled
 * copy as the source for filtering, and recreates the offscreen layerBitmap that onDraw, redraw
 * and the save methods all paint into. Touches are mapped to canvas coordinates, hit-tested
 * against the layers and passed to the scale, rotate, move and shove detectors. Those listeners
 * accumulate shared transform fields, and the move listener writes them to activeLayer. Filters
 * come from JSON templates, applied synchronously or on a worker thread.
 */
package com.talvetor.blender;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
import app.blend.util.DeviceUtil;
import app.blend.gesture.MoveDetector;
import app.blend.gesture.RotateDetector;
import app.blend.gesture.ShoveDetector;
import app.blend.layer.BlendLayer;
import app.blend.layer.Layer;
import app.blend.layer.LayerAction;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class BlendView extends View {
	/**
	 * Canvas width
	 */
	private int canvasWidth = 720;
	
	/**
	 * Canvas height
	 */
	private int canvasHeight = 720;
	
	/**
	 * Calculated view width
	 */
	private static int viewWidth;
	
	/**
	 * Calculated view height
	 */
	private static int viewHeight;
	
	/**
	 * Touch gestures detectors
	 */	
	private ScaleGestureDetector scaleDetector;
	/**
	 * Every touch event reaches each of these detectors in onTouchEvent, so the listeners below
	 * all see the same gesture.
	 */
	private RotateDetector rotateDetector;
	private MoveDetector moveDetector;
	private ShoveDetector shoveDetector;
	private GestureDetector gestureDetector;
	
	/**
	 * Currently selected layer
	 */
	private Layer activeLayer;
	
	/**
	 * Selected layer to activate after touch
	 */
	private Layer pendingLayer;
	
	/**
	 * Draw mode; while set, touching outside the layers keeps the selection
	 */
	private boolean drawMode;
	
	private Listener processListener;
	
	/**
	 * Listens changes of active layer
	 */
	private LayerAction layerChangeListener;
	
	/**
	 * Notified before the picture is edited
	 */
	private EditListener editListener;
	
	Random randomizer = new Random();
	
	/**
	 * Index 0 is the topmost layer: new and selected layers are inserted at the front, drawing
	 * walks the list backwards, and hit testing scans forward, so the visually top layer wins a
	 * touch.
	 */
	private List<Layer> layers = new LinkedList<Layer>();
	private Matrix mMatrix = new Matrix();
	/**
	 * Gesture state for the active layer; selectLayer seeds it from the chosen layer, the scale
	 * and rotate listeners change it, and only onMove copies it back onto the layer.
	 */
	private float mScale = 1f;
	private float mRotation = 0;
	private float mTranslateX = 0;
	private float mTranslateY = 0;
	/**
	 * Accumulated from shove gestures and clamped to 0..255; selectLayer does not reset it from
	 * the newly selected layer.
	 */
	private int mOpacity = 255;
	private Paint mStrokePaint;
	private Paint mBitmapPaint;
	
	/**
	 * Destination rect for drawing scaled bitmap
	 */
	private Rect dstRect;
	/**
	 * Covers the whole layerBitmap; onDraw scales it into dstRect, whose size onMeasure sets.
	 */
	private Rect srcRect;
	
	/**
	 * Original photo image
	 */
	private Bitmap mBitmap;
	
	/**
	 * Photo scaled to the canvas size
	 */
	private Bitmap scaledBitmap;
	
	/**
	 * Bitmap with current filter applied
	 */
	private Bitmap filteredBitmap;
	
	/**
	 * Here layers rendered
	 */
	private Bitmap layerBitmap;
	private Bitmap tempBitmap1;
	private Bitmap tempBitmap2;
	private Canvas layerCanvas;

	private String filter;
	/**
	 * Canvas-space point used as the selected spot of blend layers; set on each ACTION_DOWN and by
	 * face detection in setPhoto.
	 */
	private Point touchPoint;
	
	public BlendView(Context context) {
		super(context);
		// The layout editor preview skips init, and onDraw checks edit mode too, so the preview
		// never draws the bitmaps init would create.
		if (!this.isInEditMode()) {
			init(context);
		}
	}
	
	public BlendView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!this.isInEditMode()) {
			init(context);
		}
	}

	/**
	 * Does not call invalidate, so the screen changes only on the next redraw.
	 */
	public void clearLayers() {
		layers.clear();
		activeLayer = null;
	}
	
	/**
	 * Copies layerBitmap as last rendered (no redraw here) into a new bitmap and writes it as PNG;
	 * returns the absolute path, or null after a toast if the file cannot be opened or written.
	 */
	public String saveToFile(String fileNamePrefix) {
		Bitmap result = null;
		try {
			result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ooe) {
			System.gc();
			result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
		}
		
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(layerBitmap, 0, 0, mBitmapPaint);
		File file = getOutputFile(fileNamePrefix);
		// try-with-resources closes the stream on every path; PNG is lossless, so the quality
		// argument has no effect.
		try (FileOutputStream out = new FileOutputStream(file)) {
			result.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (FileNotFoundException fex) {
			Toast.makeText(getContext(), fex.getMessage(), Toast.LENGTH_LONG).show();
			fex.printStackTrace();
			return null;
		} catch (IOException e) {
			Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			return null;
		}
		Log.d("BlendView", "saveToFile " + file.getAbsolutePath());
		return file.getAbsolutePath();
	}
	
	/**
	 * The new layer becomes the top entry and the active layer with index 0; a blend layer also
	 * takes the last touch point, or a face midpoint found by setPhoto, as its spot.
	 */
	public void addLayer(Layer l) {
		layers.add(0, l);
		selectLayer(l, 0);
		if (l != null && l instanceof BlendLayer && touchPoint != null) {
			((BlendLayer)getActiveLayer()).selectSpot(touchPoint);
		}
		// Builds the layer's matrix from its current position before its first draw.
		l.updateMatrix();
	}
	
	public void init(Context context) {
		
		// The canvas is square, as wide as the screen but at least 720 px: a 1080 px screen gives
		// 1080×1080, a 480 px one 720×720. setPhoto later sets the height from the photo's aspect.
		canvasWidth = DeviceUtil.getScreenWidth(context);
		if (canvasWidth<=720) {
			canvasWidth = 720;
		}
		canvasHeight = canvasWidth;
		this.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureListener());
		rotateDetector = new RotateDetector(context, new RotateGestureListener());		
		moveDetector = new MoveDetector(context, new MoveGestureListener());
		shoveDetector = new ShoveDetector(context, new OpacityGestureListener());		
		gestureDetector = new GestureDetector(context, new TapGestureListener());
		
		setFocusable(true);
		setFocusableInTouchMode(true);

		mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setFilterBitmap(true);
		mStrokePaint.setDither(true);
		mStrokePaint.setAntiAlias(true);

		mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBitmapPaint.setFilterBitmap(true);
		mBitmapPaint.setDither(true);
		mBitmapPaint.setAntiAlias(true);
		
		// Until onMeasure runs, the static view size may still be zero; onMeasure resizes this
		// rect.
		dstRect = new Rect(0, 0, viewWidth, viewHeight);
		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);
		// Offscreen target at canvas resolution for the photo and all layers; setPhoto recreates
		// it whenever the canvas height changes.
		layerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		layerCanvas = new Canvas(layerBitmap);
	}
	
	public Layer getActiveLayer() {
		return activeLayer;
	}

	public String getFilter() {
		return filter;
	}

	public LayerAction getOnLayerChangeListener() {
		return layerChangeListener;
	}
	public Listener getProcessListener() {
		return processListener;
	}
	public Bitmap getSaveBitmap() {
		// Renders first so the copy matches the current layers even if onDraw has not run since
		// the last change.
		redraw();
		// The returned copy holds the photo with its layers at canvas size.
		Bitmap result = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(layerBitmap, 0, 0, mBitmapPaint);
		return result;
	}
	/**
	 * Each frame clears layerBitmap to transparent (CLEAR ignores the colour), paints the filtered
	 * photo, then the layers bottom to top, and scales srcRect into dstRect; redraw repeats all
	 * but the last step.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		if (!this.isInEditMode()) {
			layerCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
			// The photo appears only after setPhoto; it is whichever filteredBitmap applyFilter or
			// applyFilterAsync last stored.
			if (mBitmap!=null) {
				layerCanvas.drawBitmap(filteredBitmap, 0, 0, mBitmapPaint);
			}
			// Layers are drawn from the end of the list, so the first one ends up on top
	        for (int i=layers.size()-1; i>=0; i--) {
	        	Layer l = layers.get(i);
	        	if (l == activeLayer) {
	        		l.draw(layerCanvas);
	        	} else {
	        		l.draw(layerCanvas);
	        	}
			}
			canvas.drawBitmap(layerBitmap, srcRect, dstRect, mBitmapPaint);	        
		}
	}
			
	/**
	 * Keeps the canvas aspect ratio within the parent's size. Example: a 1080×1620 canvas (ratio
	 * 0.667) in 1080×1500 (0.72) fits to height: 1500 high, 1500*1080/1620 = 1000 wide.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) { 
	    int height, width;
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec); 
	    int parentWidth = this.getMeasuredWidth(); 
	    int parentHeight = this.getMeasuredHeight(); 
	             
	    float canvasRatio = (float) canvasWidth / canvasHeight; 
	    float parentRatio = (float) parentWidth / parentHeight; 
	     
	    // Fit to width 
		if (canvasRatio > parentRatio) { 
			// Example: a 720×720 canvas (ratio 1) in 1080×1500 fits to width, giving 1080×1080.
			width = parentWidth; 
			height = width * canvasHeight / canvasWidth; 
			this.setMeasuredDimension(width, height); 
			// The stored size also scales touch coordinates in onTouchEvent.
			viewWidth = width; 
			viewHeight = height; 
			if (dstRect!=null) {
				dstRect.right = viewWidth; dstRect.bottom = viewHeight;
			}
		} else { 
		// Fit to height 
			height = this.getMeasuredHeight(); 
			width = height * canvasWidth / canvasHeight;
			this.setMeasuredDimension(width, height);
			viewWidth = width; 
			viewHeight = height; 
			if (dstRect!=null) {
				dstRect.right = viewWidth; dstRect.bottom = viewHeight;
			}			
		} 
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// View pixels become canvas pixels by multiplying before dividing, keeping integer
		// precision: with a 1080 px view and 720 px canvas, x = 540 maps to 720*540/1080 = 360.
		int x = (int) (event.getX()); 
		int y = (int) (event.getY());
		x = canvasWidth*x/viewWidth;
		y = canvasHeight*y/viewHeight;
		// The point recorded on ACTION_DOWN is what ACTION_UP gives an active blend layer as its
		// spot, so the spot follows where the finger went down, not up.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			Log.d("BlendView", "ACTION_DOWN " + x + "," + y);
			touchPoint = new Point(x, y);
		} 
		if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			Log.d("BlendView", "ACTION_UP " + x + "," + y);
			if (getActiveLayer()!=null && getActiveLayer() instanceof BlendLayer) {
				((BlendLayer) getActiveLayer()).selectSpot(touchPoint);
				if(editListener!=null){
					editListener.onEdit();
				}	
				invalidate();
			}
			
		}
        //按下时判断点中哪些图片
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        // Scans from the top layer down; the first layer containing the point is selected. The
	        // loop breaks right after selectLayer because that call reorders this list. A miss
	        // clears the selection unless drawMode is set.
	        synchronized (layers) { 
	        	boolean hit = false;
				for (int z=0; z<layers.size(); z++) {
					final Layer l = layers.get(z);
					if (l.contains(x,y)) {
						Log.d("BlendView", "Change layer to "+l);
						selectLayer(l, z);
						invalidate();
						pendingLayer = null;
						hit = true;
						drawMode = false;
						break;
					} 
				}
				if (!hit && !drawMode) {
					Log.d("BlendView", "hit "+hit+", drawMode=="+drawMode);
					selectLayer(null, 0);
					invalidate();	
				}
			}
		} else if (event.getAction()==MotionEvent.ACTION_UP) {
		}
		// The detectors also receive the down event that just changed the selection, so a gesture
		// starting on a layer acts on it at once; returning true keeps the rest of the gesture
		// coming here.
		scaleDetector.onTouchEvent(event);
		rotateDetector.onTouchEvent(event);
		moveDetector.onTouchEvent(event);
		shoveDetector.onTouchEvent(event);	
		gestureDetector.onTouchEvent(event);
		return true;
	}
	public void setFilter(String filter) {
		this.filter = filter;
	}
	/**
	 * Only a selected blend layer takes the mode; no repaint is requested.
	 */
	public void setMode(int mode) {
		if (getActiveLayer()!=null && getActiveLayer() instanceof BlendLayer) {
			((BlendLayer)getActiveLayer()).setBlendMode(mode);
		}			
	}
	public void setOnEditListener(EditListener listener) {
		this.editListener = listener;
	}
	public void setOnLayerChangeListener(LayerAction mOnLayerChangeListener) {
		this.layerChangeListener = mOnLayerChangeListener;
	}	
	/**
	 * The edit listener is notified even when no blend layer is active.
	 */
	public void setOpacity(int opacity) {
		if(editListener!=null){
			editListener.onEdit();
		}
		Layer l = activeLayer;
		if (l!=null && l instanceof BlendLayer) {
        	((BlendLayer)l).setOpacity(opacity);
        }  
		invalidate();
	}

	/**
	 * The canvas keeps its width and takes the photo's aspect: a 1000×1500 photo on a 720 px
	 * canvas gives height 1500*720/1000 = 1080. requestLayout lets onMeasure refit the new ratio.
	 */
	public void setPhoto(Bitmap bitmap) {
		if(editListener!=null){
			editListener.onEdit();
		}
		mBitmap = bitmap;
		canvasHeight = mBitmap.getHeight()*canvasWidth/mBitmap.getWidth();
		scaledBitmap = Bitmap.createScaledBitmap(bitmap, canvasWidth, canvasHeight, false);
		// android.media.FaceDetector requires RGB_565 bitmaps, hence this copy before detection.
		filteredBitmap = scaledBitmap.copy(Bitmap.Config.RGB_565, true);
		srcRect = new Rect(0, 0, canvasWidth, canvasHeight);
		layerBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
		
		
		
		layerCanvas = new Canvas(layerBitmap);
		// Looks for up to two faces on the canvas-size copy, so midpoints are already in canvas
		// coordinates; each face overwrites touchPoint, leaving the last one found. Detection
		// failures are only logged.
		FaceDetector.Face[] faces = new FaceDetector.Face[]{
				null, null
		};
		try {
			int faceCount = new FaceDetector(filteredBitmap.getWidth(), filteredBitmap.getHeight(), 2).findFaces(filteredBitmap, faces);
			Log.d("BlendView", "found "+faceCount+" faces");
			for (int i=0; i<faceCount && i<faces.length; i++) {
				FaceDetector.Face face = faces[i];
				PointF facePoint = new PointF();
				face.getMidPoint(facePoint); //取得两眼中间的 PointF
				touchPoint = new Point((int)facePoint.x, (int)facePoint.y);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
		// Must follow detection, because applyFilter recycles and replaces the RGB_565 copy.
		applyFilter();
		requestLayout();
		invalidate();
	}
	public void setProcessListener(Listener listener) {
		this.processListener = listener;
	}
	/**
	 * Runs on the calling thread: recycles the previous result, then rebuilds it from
	 * scaledBitmap, so setPhoto must have run first. "none" gives a plain ARGB_8888 copy; any
	 * other name loads the template filter + ".json".
	 */
	public void applyFilter() {
		if (filteredBitmap!=null) {
			filteredBitmap.recycle();
			filteredBitmap = null;
		}
		if ("none".equals(filter)) {
			filteredBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
		} else {
			filteredBitmap = Filter.loadTemplate(getContext(), filter+".json").apply(scaledBitmap);	
		}		
	}
	
	/**
	 * Recycles the working bitmaps, ignoring failures
	 */
	public void releaseBitmaps(){
		// Each bitmap is recycled in its own try so one failure does not stop the rest;
		// layerBitmap becomes null, so drawing needs setPhoto to run again.
		try {
			if (tempBitmap1 != null) {
				tempBitmap1.recycle();
				tempBitmap1 = null;
			}
		} catch (Exception e) {
		}
		
		
		try {
			if (tempBitmap2 != null) {
				tempBitmap2.recycle();
				tempBitmap2 = null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (layerBitmap != null) {
				layerBitmap.recycle();
				layerBitmap = null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (filteredBitmap != null) {
				filteredBitmap.recycle();
				filteredBitmap = null;
			}
		} catch (Exception e) {
		}
		
		try {
			if (scaledBitmap != null) {
				scaledBitmap.recycle();
				scaledBitmap = null;
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Renders the photo and all layers onto the layer bitmap
	 */
	public void redraw(){
		// Same composition as onDraw without the final scale to screen; getSaveBitmap relies on
		// it.
		layerCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		if (mBitmap!=null) {
			layerCanvas.drawBitmap(filteredBitmap, 0, 0, mBitmapPaint);
		}
		// Layers are drawn from the end of the list, so the first one ends up on top
        for (int i=layers.size()-1; i>=0; i--) {
        	Layer l = layers.get(i);
        	if (l == activeLayer) {
        		l.draw(layerCanvas);
        	} else {
        		l.draw(layerCanvas);
        	}
		}		
	}
	/**
	 * Apply filter async
	 */
	public void applyFilterAsync(String newFilter) {
		// "none" is applied at once on the calling thread. Other filters run on a daemon thread,
		// which does not keep the process alive, bracketed by processListener refresh and release;
		// until then the previous filteredBitmap keeps being drawn.
		filter = newFilter;
		if(editListener!=null){
			editListener.onEdit();
		}
		if ("none".equals(filter)) {
			filteredBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
			invalidate();
		} else {
			if (processListener!=null) {
				processListener.refresh();	
			}
			Log.d("BlendView", "mProgressDialog show "+filter);
			Thread t = new Thread() {
				@Override
				public void run() {
					// The cast requires the view to be hosted in an Activity; invalidate and
					// release run on its UI thread.
					filteredBitmap = Filter.loadTemplate(getContext(), filter+".json").apply(scaledBitmap);
					((Activity)getContext()).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							invalidate();
							if (processListener!=null) {
								processListener.release();	
							}
						}
					});
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Creates the PNG file to save to, on external storage when available
	 */
	public File getOutputFile(String fileNamePrefix){
		// Uses Pictures/photoblender under external storage when available, otherwise under the
		// app's files directory, creating directories as needed. An existing file with the same
		// prefix is reused and overwritten by saveToFile; if creation fails, a toast is shown and
		// the File is still returned.
		File outputFile = null;
		if(DeviceUtil.isExternalStorageAvailable()){			
			File outputDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "photoblender");
			if (!outputDir.exists()) { 
				outputDir.mkdirs(); 
			} 		
			outputFile = new File(outputDir, fileNamePrefix + ".png");
			try {
				outputFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}else{
			File outputDir = new File(getContext().getFilesDir() + File.separator + "Pictures" + File.separator + "photoblender");
			if (!outputDir.exists()) { 
				outputDir.mkdirs(); 
			} 		
			outputFile = new File(outputDir, fileNamePrefix + ".png");
			try {
				outputFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		return outputFile;
	}
	
	/**
	 * Seeding the gesture fields from the layer makes the next pinch, rotate or drag continue from
	 * that layer's transform. Listeners receive the z the caller passed, its index before the
	 * move, or 0 when deselecting.
	 */
	public void selectLayer(Layer layer, int z) {
		activeLayer = layer;
		if (activeLayer!=null) {
			mTranslateX = activeLayer.getX();
			mTranslateY = activeLayer.getY();
			mScale = activeLayer.getScale();
			mRotation = activeLayer.getAngle();
			if (layers.size()>1) {
				// Move the selected layer to the top
				try {
					// Removing before inserting keeps the layer in the list exactly once.
					layers.remove(activeLayer);
					layers.add(0, activeLayer);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
			
		}
		if(layerChangeListener!=null) {
			layerChangeListener.apply(layer, z);
		}
	}
		
	/**
	 * Only this listener writes the transform to the layer, so scale and rotation from the other
	 * detectors reach it at the next onMove.
	 */
	private class MoveGestureListener extends MoveDetector.MoveListener {
	
		@Override
		public boolean onMove(MoveDetector detector) {
			PointF d = detector.getFocusDelta();
			mTranslateX += d.x;
			mTranslateY += d.y;
			// The layer takes the gestures' position, scale and angle, and the view shows it.
			if (activeLayer != null) {
				// Positions are truncated to whole canvas pixels.
				activeLayer.setX((int) mTranslateX);
				activeLayer.setY((int) mTranslateY);
				activeLayer.setScale(mScale);
				activeLayer.setAngle(mRotation);
				activeLayer.updateMatrix();
				invalidate();
			}
			return true;
		}

		@Override
		public boolean onMoveBegin(MoveDetector detector) {
			// With nothing selected, a drag acts on pendingLayer instead.
			if (activeLayer == null) {
				activeLayer = pendingLayer;
			}
			return super.onMoveBegin(detector);
		}
	
	}
	
	private class OpacityGestureListener extends ShoveDetector.OpacityListener {
		
		@Override
		public boolean onShove(ShoveDetector detector) {
			// Example: 200 plus a delta of 80 gives 280, clamped to 255; the result is applied
			// through setOpacity.
			mOpacity += detector.getShovePixelsDelta();
			if (mOpacity>255) mOpacity=255;
			else if (mOpacity<0) mOpacity=0;
			setOpacity(mOpacity);
			return true;
		}
	
	}
	
	private class RotateGestureListener extends RotateDetector.RotateListener {
		
		@Override
		public boolean onRotate(RotateDetector detector) {
			// Accumulates with the opposite sign to the detector's degrees.
			mRotation -= detector.getRotationDegrees();
			return true;
		}
	
	}
	
	private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		
		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Example: 8 times a factor of 1.5 gives 12, clamped to the 10 maximum; the floor is
			// 0.1.
			mScale *= detector.getScaleFactor();
			mScale = Math.max(0.1f, Math.min(mScale, 10.0f));
			return true;
		}
	
	}
	private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {
		List<Point> touchPoints = new LinkedList<Point>();
		@Override
		public boolean onDown(MotionEvent e) {
			if (pendingLayer != null) {
				touchPoints.clear();
			}
			// Returning true from onDown keeps the GestureDetector tracking the gesture so that
			// long presses are reported.
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return true;
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return true;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			return true;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// A long press in draw mode leaves that mode and clears the selection; outside draw
			// mode it does nothing.
			if(drawMode){
				drawMode = false;
				selectLayer(null, 0);
				invalidate();
			}
		}
	}
}
