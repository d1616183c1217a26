package app.blend.gesture;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Detector for two-finger shove gestures. See {@link OnShoveGestureListener} on how to handle
 * detected gestures.
 */
public class ShoveDetector extends TwoFingerGestureDetector {

    private final OnShoveGestureListener mListener;
    private boolean mSloppyGesture;
    private float mPrevFingerDiffY2;
    private float mCurrFingerDiffY2;

    public interface OnShoveGestureListener {
        /**
         * Called when the shove gesture begins.
         *
         * @return true if the shove should be tracked and false otherwise.
         */
        boolean onShoveBegin(ShoveDetector detector);

        /**
         * Handle changes to the current shove
         *
         * @return true to use this event as the new reference for the next shove delta; false to
         * keep the previous reference event
         */
        boolean onShove(ShoveDetector detector);

        /**
         * Called when the current gesture ends.
         */
        void onShoveEnd(ShoveDetector detector);
    }

    /**
     * A convenience class to simplify creating custom {@link OnShoveGestureListener}s
     */
    public static class OpacityListener implements OnShoveGestureListener {
        @Override
        public boolean onShoveBegin(ShoveDetector detector) {
            return true;
        }

        @Override
        public boolean onShove(ShoveDetector detector) {
            return false;
        }

        @Override
        public void onShoveEnd(ShoveDetector detector) {
        }
    }

    public ShoveDetector(Context context, OnShoveGestureListener listener) {
        super(context);
        mListener = listener;
    }

    @Override
    protected void handleHandleInProgressEvent(int actionCode, MotionEvent event) {
        switch (actionCode) {
    
            case MotionEvent.ACTION_POINTER_UP:
                // Gesture ended, but if the gesture is sloppy then we should
                // not call onShoveEnd(), because onShoveBegin() was not called.
                updateStateByEvent(event);
                if (!mSloppyGesture) {
                    mListener.onShoveEnd(this);
                }
                reset();
                break;
            
            case MotionEvent.ACTION_CANCEL:
                if (!mSloppyGesture) {
                    mListener.onShoveEnd(this);
                }
                reset();
                break;
            
            case MotionEvent.ACTION_MOVE:
                updateStateByEvent(event);
                
                // Only accept the event if our relative pressure is within
                // a certain limit - this can help filter shaky data as a
                // finger is lifted.
                if (mCurrPressure / mPrevPressure > 0.67f && Math.abs(getShovePixelsDelta()) > 0.5f) {
                    final boolean updatePrevious = mListener.onShove(this);
                    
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
                    mInProgress = mListener.onShoveBegin(this);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mSloppyGesture) {
                    // Re-check whether the gesture is still sloppy; once it is not,
                    // the shove can begin.
                    mSloppyGesture = isSloppyGesture(event);
                    if (!mSloppyGesture) {
                        mInProgress = mListener.onShoveBegin(this);
                    }
                }
                break;
        }
    }

    /**
     * Check if we have a sloppy gesture. Besides the edge check of the base class, a gesture is
     * sloppy unless the two fingers lie roughly side by side horizontally.
     * @param event current motion event
     * @return sloppy or not gesture
     */
    @Override
    protected boolean isSloppyGesture(MotionEvent event) {
        boolean isSloppyGesture = super.isSloppyGesture(event);

        if (isSloppyGesture) {
            return true;
        }

        // Angle between the line joining the two fingers and the X axis.
        double currentRotation = Math.abs(Math.atan2(mCurrFingerDiffY, mCurrFingerDiffX));
        boolean isSideBySide = (0f < currentRotation && currentRotation < 0.35f) || // About 20 degrees
                (2.79f < currentRotation && currentRotation < Math.PI); // About 160 degrees

        return !isSideBySide;
    }

    @Override
    protected void updateStateByEvent(MotionEvent event) {
        super.updateStateByEvent(event);

        final MotionEvent prev = mPrevEvent;

        // Previous
        float py0 = prev.getY(0);
        float py1 = prev.getY(1);
        mPrevFingerDiffY2 = (py0 + py1) / 2.0f;

        // Current
        float cy0 = event.getY(0);
        float cy1 = event.getY(1);
        mCurrFingerDiffY2 = (cy0 + cy1) / 2.0f;
    }

    @Override
    protected void reset() {
        super.reset();
        mSloppyGesture = false;
        mPrevFingerDiffY2 = 0;
        mCurrFingerDiffY2 = 0;
    }

    public float getShovePixelsDelta() {
        return (mCurrFingerDiffY2 - mPrevFingerDiffY2);
    }
}
