package app.blend.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Gesture detector that detects move gestures.
 */
public class MoveDetector extends BaseGestureDetector {
	
	public interface OnMoveGestureListener {
	
		/**
		 * Called when a move gesture begins, before onMove(MoveDetector) is first called.
		 * 
		 * @return true to start tracking the gesture; false to ignore this gesture.
		 */
		boolean onMoveBegin(MoveDetector detector);
	
		/**
		 * Called as the pointers move.
		 * 
		 * @return true to use this event as the new reference for the next delta; false to keep
		 *         the previous reference event.
		 */
		boolean onMove(MoveDetector detector);
	
		/**
		 * Called after the pointers leave the screen or this move gesture has otherwise ended.
		 */
		void onMoveEnd(MoveDetector detector);
	}
	
	/**
	 * Simplified listener that returns true from onMoveBegin, false from onMove and does nothing
	 * in onMoveEnd, for use with subclassing.
	 */
	public static class MoveListener implements OnMoveGestureListener {
	
		@Override
		public boolean onMoveBegin(MoveDetector detector) {
			return true;
		}
	
		@Override
		public boolean onMove(MoveDetector detector) {
			return false;
		}
	
		@Override
		public void onMoveEnd(MoveDetector detector) {
		}
	}
	
	private final OnMoveGestureListener mListener;
	private PointF mCurrFocus;
	private PointF mPrevFocus;
	
	private PointF mFocusExitAt = new PointF();
	private PointF mFocusDelta = new PointF();
	private static final PointF EMPTY_POINT = new PointF();
	
	public MoveDetector(Context context, OnMoveGestureListener listener) {
		super(context);
		mListener = listener;
	}
	
	@Override
	protected void handleHandleStartEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
		case MotionEvent.ACTION_DOWN:
			reset();
			mPrevEvent = MotionEvent.obtain(event);
			updateStateByEvent(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mInProgress = mListener.onMoveBegin(this);
			break;
		}
	}
	
	@Override
	protected void handleHandleInProgressEvent(int actionCode, MotionEvent event) {
		switch (actionCode) {
		case MotionEvent.ACTION_UP:
			// Fall through.
		case MotionEvent.ACTION_CANCEL:
			mListener.onMoveEnd(this);
			reset();
			break;
		
		case MotionEvent.ACTION_MOVE:
			updateStateByEvent(event);
			
			// Only accept the event if our relative pressure is within
			// a certain limit. This can help filter shaky data as a
			// finger is lifted.
			if (mCurrPressure / mPrevPressure > 0.67f) {
				final boolean updatePrevious = mListener.onMove(this);
				
				if (updatePrevious) {
					mPrevEvent.recycle();
					mPrevEvent = MotionEvent.obtain(event);
				}
			}
			break;
		}
	}
	
	@Override
	protected void updateStateByEvent(MotionEvent event) {
		super.updateStateByEvent(event);
		
		final MotionEvent prev = mPrevEvent;
		
		mCurrFocus = getFocusPoint(event);
		mPrevFocus = getFocusPoint(prev);
		
		// If the number of pointers changed, the focus point jumps,
		// so report no movement for this event.
		final boolean sloppy = prev.getPointerCount() != event.getPointerCount();
		
		mFocusDelta = sloppy ? EMPTY_POINT : new PointF(mCurrFocus.x - mPrevFocus.x, mCurrFocus.y - mPrevFocus.y);
		
		mFocusExitAt.x += mFocusDelta.x;
		mFocusExitAt.y += mFocusDelta.y;
	}
	
	/**
	 * Return the average x and y of all the pointers on the MotionEvent.
	 * 
	 * @param event the touch event
	 * @return Point
	 */
	private PointF getFocusPoint(MotionEvent event) {
		// Number of fingers on screen
		final int pCount = event.getPointerCount();
		float x = 0;
		float y = 0;
		
		for (int i = 0; i < pCount; i++) {
			x += event.getX(i);
			y += event.getY(i);
		}
		
		return new PointF(x / pCount, y / pCount);
	}
	
	/**
	 * Returns the movement of the focus point since the previous reference event
	 * 
	 * @return PointF
	 */
	public PointF getFocusDelta() {
		return mFocusDelta;
	}
}
