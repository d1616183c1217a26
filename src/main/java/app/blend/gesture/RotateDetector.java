package app.blend.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detector for two-finger rotation gestures. See {@link OnRotateGestureListener} on how to handle
 * detected gestures.
 */
public class RotateDetector extends TwoFingerGestureDetector {

    private final OnRotateGestureListener mListener;
    private boolean mSloppyGesture;

    public interface OnRotateGestureListener {
        /**
         * Called when the rotation gesture begins.
         *
         * @return true if the rotation should be tracked and false otherwise.
         */
        boolean onRotateBegin(RotateDetector detector);

        /**
         * Handle changes to the current rotation
         *
         * @return true to use this event as the new reference for the next rotation delta; false
         * to keep the previous reference event
         */
        boolean onRotate(RotateDetector detector);

        /**
         * Called when the current gesture ends.
         */
        void onRotateEnd(RotateDetector detector);
    }

    /**
     * A convenience class to simplify creating custom {@link OnRotateGestureListener}s
     */
    public static class RotateListener implements OnRotateGestureListener {
        @Override
        public boolean onRotateBegin(RotateDetector detector) {
            return true;
        }

        @Override
        public boolean onRotate(RotateDetector detector) {
            return false;
        }

        @Override
        public void onRotateEnd(RotateDetector detector) {
        }
    }

    public RotateDetector(Context context, OnRotateGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleHandleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
        case MotionEvent.ACTION_POINTER_UP:
            // Gesture ended, but if the gesture is sloppy then we should
            // not call onRotateEnd(), because onRotateBegin() was not called.
            updateStateByEvent(event);
            if (!mSloppyGesture) {
                mListener.onRotateEnd(this);
            }
            reset();
            break;
        
        case MotionEvent.ACTION_CANCEL:
            if (!mSloppyGesture) {
                mListener.onRotateEnd(this);
            }
            reset();
            break;
        
        case MotionEvent.ACTION_MOVE:
            updateStateByEvent(event);
            
            // Only accept the event if our relative pressure is within
            // a certain limit - this can help filter shaky data as a
            // finger is lifted.
            if (mCurrPressure / mPrevPressure > 0.67f) {
                final boolean updatePrevious = mListener.onRotate(this);
                
                if (updatePrevious) {
                    mPrevEvent.recycle();
                    mPrevEvent = MotionEvent.obtain(event);
                }
            }
            
            break;
        }
    }

    @Override
    protected void handleHandleStartEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
            case MotionEvent.ACTION_POINTER_DOWN:
                reset();
                mPrevEvent = MotionEvent.obtain(event);
                updateStateByEvent(event);

                mSloppyGesture = isSloppyGesture(event);
                if (!mSloppyGesture) {
                    mInProgress = mListener.onRotateBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSloppyGesture) {
                    // Re-check whether the gesture is still sloppy; once it is not,
                    // the rotation can begin.
                    mSloppyGesture = isSloppyGesture(event);
                    if (!mSloppyGesture) {
                        mInProgress = mListener.onRotateBegin(this);
                    }
                }
                break;
        }
    }

    /**
     * Returns the rotation delta from the previous reference event, in degrees, from -180 to 180.
     *
     * @return The rotation delta in degrees as a float
     */
    public float getRotationDegrees() {
        double delta = Math.atan2(mPrevFingerDiffY, mPrevFingerDiffX) - Math.atan2(mCurrFingerDiffY,
                mCurrFingerDiffX);
        // atan2 wraps at plus and minus pi, so a turn across it comes back as the short way round.
        if (delta > Math.PI) {
            delta -= 2 * Math.PI;
        } else if (delta < -Math.PI) {
            delta += 2 * Math.PI;
        }
        return (float) (delta * 180 / Math.PI);
    }

    @Override
    protected void reset() {
        super.reset();
        mSloppyGesture = false;
    }
}
