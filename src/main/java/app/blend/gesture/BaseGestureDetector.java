package app.blend.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Base class for Gesture Detectors.
 */
public abstract class BaseGestureDetector {
	protected final Context mContext;
	protected boolean mInProgress;
	protected MotionEvent mPrevEvent;
	protected MotionEvent mCurrEvent;
	protected float mCurrPressure;
	protected float mPrevPressure;

	public BaseGestureDetector(Context context) {
		mContext = context;
	}

	/**
	 * All gesture detectors need to be called through this method to be able to detect gestures. This
	 * method delegates work to handler methods (handleHandleStartEvent, handleHandleInProgressEvent)
	 * implemented in extending classes.
	 *
	 * @param event the touch event
	 * @return always true
	 */
	public boolean onTouchEvent(MotionEvent event) {
		final int actionCode = event.getAction() & MotionEvent.ACTION_MASK;

		if (!mInProgress) {
			handleHandleStartEvent(actionCode, event);
		} else {
			handleHandleInProgressEvent(actionCode, event);
		}

		return true;
	}

	/**
	 * Called when the current event occurred when NOT gesture is in progress and indicates that a
	 * gesture is about to be started.
	 *
	 * @param actionCode masked action of the event
	 * @param event the touch event
	 */
	protected abstract void handleHandleStartEvent(int actionCode, MotionEvent event);

	/**
	 * Called when the current event occurred when a gesture IS in progress and indicates that the
	 * gesture should either continue or conclude
	 *
	 * @param actionCode masked action of the event
	 * @param event the touch event
	 */
	protected abstract void handleHandleInProgressEvent(int actionCode, MotionEvent event);

	/**
	 * Called when a MotionEvent occurs. All detectors should use this method to update the state
	 * of the detector
	 *
	 * @param event the touch event
	 */
	protected void updateStateByEvent(MotionEvent event) {
		final MotionEvent prev = mPrevEvent;

		// Reset mCurrEvent
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
			mCurrEvent = null;
		}
		mCurrEvent = MotionEvent.obtain(event);

		// Delta time
		final long dt = event.getEventTime() - prev.getEventTime();

		// Pressure
		mCurrPressure = event.getPressure(event.getActionIndex());
		mPrevPressure = prev.getPressure(prev.getActionIndex());
	}

	/**
	 * Must be called by extending classes in order to reset the state of the detector
	 */
	protected void reset() {
		if (mPrevEvent != null) {
			mPrevEvent.recycle();
			mPrevEvent = null;
		}
		if (mCurrEvent != null) {
			mCurrEvent.recycle();
			mCurrEvent = null;
		}
		mInProgress = false;
	}
}
