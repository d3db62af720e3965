/*
 * Lays its children side by side, each measured to exactly its own size, and picks the visible one
 * by horizontal scroll offset. onInterceptTouchEvent claims horizontal drags past the touch slop,
 * and also claims touches that land while an animation runs. onTouchEvent then moves the page with
 * the finger, and on release chooses a target from fling velocity or the nearest page.
 * snapToScreen starts the Scroller and sends onScreenChanging. computeScroll advances the
 * animation on each frame and, once it ends, commits mNextScreen to mCurrentScreen and sends
 * onScreenChanged.
 */
package jp.norvemex.mobileid.installer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontal pager: the children sit side by side, each one screen wide. A horizontal swipe or
 * fling snaps to the next or previous screen; setCurrentScreen jumps without animation.
 */
public class Workspace extends ViewGroup {

    private static final int INVALID_SCREEN = -1;
    /**
     * Measured in pixels per second, because the velocity below is computed over 1000 ms.
     */
    private static final int SNAP_VELOCITY = 600;

    public interface OnScreenChangeListener {
        void onScreenChanged(View newScreen, int newScreenIndex);
        void onScreenChanging(View newScreen, int newScreenIndex);
    }

    private final Scroller mScroller;
    private final int mTouchSlop;
    private VelocityTracker mVelocityTracker;
    private float mLastMotionX;
    private boolean mIsBeingDragged;
    private int mCurrentScreen;
    /**
     * INVALID_SCREEN means no snap is pending, and computeScroll commits only when this holds a
     * real index.
     */
    private int mNextScreen = INVALID_SCREEN;
    private OnScreenChangeListener mOnScreenChangeListener;

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * With notifyNow true the listener at once gets onScreenChanged for the current screen.
     */
    public void setOnScreenChangeListener(OnScreenChangeListener listener, boolean notifyNow) {
        mOnScreenChangeListener = listener;
        if (notifyNow && listener != null) {
            listener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    public void setCurrentScreen(int screen) {
        // Stopping the scroller and clearing the pending target keeps computeScroll from later
        // overwriting this jump with an old snap.
        mScroller.forceFinished(true);
        mNextScreen = INVALID_SCREEN;
        // With 3 children, 5 clamps to 2 and -1 to 0; with no children the result is 0.
        mCurrentScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        scrollTo(mCurrentScreen * getWidth(), 0);
        invalidate();
        if (mOnScreenChangeListener != null) {
            mOnScreenChangeListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
        }
    }

    void snapToScreen(int screen) {
        mNextScreen = Math.max(0, Math.min(screen, getChildCount() - 1));
        if (mOnScreenChangeListener != null) {
            mOnScreenChangeListener.onScreenChanging(getChildAt(mNextScreen), mNextScreen);
        }
        // With width 480 and scrollX 100, a snap to screen 1 gives delta 380 and a duration of
        // 380/2+100 = 290 ms.
        int delta = mNextScreen * getWidth() - getScrollX();
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) / 2 + 100);
        invalidate();
    }

    @Override
    public void computeScroll() {
        // Each frame, while the scroller still runs, moves to its position and asks for another
        // frame.
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
            postInvalidate();
        } else if (mNextScreen != INVALID_SCREEN) {
            mCurrentScreen = mNextScreen;
            mNextScreen = INVALID_SCREEN;
            if (mOnScreenChangeListener != null) {
                mOnScreenChangeListener.onScreenChanged(getChildAt(mCurrentScreen), mCurrentScreen);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every child gets EXACTLY the full size whatever the parent spec's mode, so each scroll
        // step of one width shows exactly one screen.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // With width 480, child 2 sits at 960..1440, and scrollX 960 shows it.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
        // A screen set before the first layout had no width to scroll by; a new size realigns it.
        if (changed && mScroller.isFinished()) {
            scrollTo(mCurrentScreen * (r - l), 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                // A touch during a running snap is taken at once, so the user can catch a moving
                // page.
                mIsBeingDragged = !mScroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                // Resetting mLastMotionX at the slop crossing keeps the page from jumping by the
                // slop distance on the first move.
                if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                    mIsBeingDragged = true;
                    mLastMotionX = ev.getX();
                }
                break;
            default:
                // Up, cancel and any other action end the drag, so children keep those events.
                mIsBeingDragged = false;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // One tracker is obtained per gesture and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.forceFinished(true);
                mLastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta and scrolls toward later screens.
                int deltaX = (int) (mLastMotionX - ev.getX());
                mLastMotionX = ev.getX();
                // With 3 children and width 480, scrolling stays within 0..960.
                int maxX = Math.max(0, (getChildCount() - 1) * getWidth());
                scrollTo(Math.max(0, Math.min(getScrollX() + deltaX, maxX)), 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mVelocityTracker.computeCurrentVelocity(1000);
                int velocityX = (int) mVelocityTracker.getXVelocity();
                // This rounds to the closest screen: with width 480, scrollX 700 gives 940/480 = 1
                // and 730 gives 970/480 = 2. A zero width falls back to the current screen instead
                // of dividing by zero.
                int nearest = getWidth() == 0 ? mCurrentScreen : (getScrollX() + getWidth() / 2) / getWidth();
                // Positive velocity is a finger moving right, toward the previous screen. A fling
                // is measured from the committed screen, so it moves at most one screen.
                if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
                    snapToScreen(mCurrentScreen - 1);
                } else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
                    snapToScreen(mCurrentScreen + 1);
                } else {
                    snapToScreen(nearest);
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                mIsBeingDragged = false;
                break;
        }
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
