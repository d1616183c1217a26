package app.blend.gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGestureDetector extends BaseGestureDetector {

    private final float mEdgeSlop;
    private float mRightSlopEdge;
    private float mBottomSlopEdge;
    protected float mPrevFingerDiffX;
    protected float mPrevFingerDiffY;
    protected float mCurrFingerDiffX;
    protected float mCurrFingerDiffY;

    public TwoFingerGestureDetector(Context context) {
        super(context);

        ViewConfiguration config = ViewConfiguration.get(context);
        mEdgeSlop = config.getScaledEdgeSlop();
    }

    @Override
    protected void updateStateByEvent(MotionEvent event) {
        super.updateStateByEvent(event);

        final MotionEvent prev = mPrevEvent;

        // Previous
        float px0 = prev.getX(0);
        float py0 = prev.getY(0);
        float px1 = prev.getX(1);
        float py1 = prev.getY(1);
        mPrevFingerDiffX = px1 - px0;
        mPrevFingerDiffY = py1 - py0;

        // Current
        float cx0 = event.getX(0);
        float cy0 = event.getY(0);
        float cx1;
        float cy1;
        if (event.getPointerCount() >= 2) {
            cx1 = event.getX(1);
            cy1 = event.getY(1);
        } else {
            // This happens if we're trying to get information
            // from a previous up event.
            cx1 = cx0;
            cy1 = cy0;
        }
        mCurrFingerDiffX = cx1 - cx0;
        mCurrFingerDiffY = cy1 - cy0;
    }

    /**
     * Check if we have a sloppy gesture. A gesture is sloppy if a pointer lies within the edge
     * slop area of the screen.
     *
     * @return true if sloppy, false otherwise
     */
    protected boolean isSloppyGesture(MotionEvent event) {
        // As orientation can change, query the metrics on every check
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        mRightSlopEdge = metrics.widthPixels - mEdgeSlop;
        mBottomSlopEdge = metrics.heightPixels - mEdgeSlop;

        final float edgeSlop = mEdgeSlop;
        final float rightSlop = mRightSlopEdge;
        final float bottomSlop = mBottomSlopEdge;

        final float x0 = event.getRawX();
        final float y0 = event.getRawY();
        final float x1 = getRawX(event, 1);
        final float y1 = getRawY(event, 1);

        // If the pointer enters the slop area we will classify it as a sloppy gesture,
        // as a 'real' two finger gesture should not happen near the edges.
        final boolean p0sloppy = x0 < edgeSlop || y0 < edgeSlop || x0 > rightSlop || y0 > bottomSlop;
        final boolean p1sloppy = x1 < edgeSlop || y1 < edgeSlop || x1 > rightSlop || y1 > bottomSlop;

        if (p0sloppy && p1sloppy) {
            return true;
        } else if (p0sloppy) {
            return true;
        } else if (p1sloppy) {
            return true;
        }
        return false;
    }

    // Returns the raw x of the pointer: its x moved by the first pointer's offset from raw.
    protected static float getRawX(MotionEvent event, int pointerIndex) {
        return pointerIndex < event.getPointerCount() ? event.getX(pointerIndex) + event.getRawX() - event.getX() : 0f;
    }

    // Returns the raw y of the pointer: its y moved by the first pointer's offset from raw.
    protected static float getRawY(MotionEvent event, int pointerIndex) {
        return pointerIndex < event.getPointerCount() ? event.getY(pointerIndex) + event.getRawY() - event.getY() : 0f;
    }
}
