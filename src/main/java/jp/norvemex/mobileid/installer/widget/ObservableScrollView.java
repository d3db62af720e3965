/*
 * A ScrollView that lets mostly sideways drags pass to its children and tells one registered
 * listener whenever its scroll position changes. Finger travel is summed from each ACTION_DOWN
 * during the intercept step, and scroll changes are forwarded only after the ScrollView has
 * handled them.
 */
package jp.norvemex.mobileid.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * jp.norvemex.mobileid.installer.widget.ObservableScrollView
 * 
 */
public class ObservableScrollView extends ScrollView {

    /**
     * Running totals of absolute finger travel on each axis since the last ACTION_DOWN, plus the
     * previous touch point used to measure each step.
     */
    private float xDistance, yDistance, lastX, lastY;
    private Callbacks mCallbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
	public int computeVerticalScrollRange()
	{
		return super.computeVerticalScrollRange();
	}

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			xDistance = yDistance = 0f;
			lastX = ev.getX();
			lastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float curX = ev.getX();
			final float curY = ev.getY();
			// For example, moves of 10 px across and 4 px down give xDistance 10 against yDistance
			// 4, so this ScrollView does not take the gesture.
			xDistance += Math.abs(curX - lastX);
			yDistance += Math.abs(curY - lastY);
			lastX = curX;
			lastY = curY;

			// Mostly horizontal movement: leave the event to the children
			if (xDistance > yDistance)
				return false;
		}

		return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallbacks != null) {
            mCallbacks.onScrollChanged();
        }
    }

    public void setCallbacks(Callbacks listener) {
        mCallbacks = listener;
    }

    public interface Callbacks {
        void onScrollChanged();
    }
}
