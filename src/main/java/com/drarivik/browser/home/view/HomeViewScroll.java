package com.drarivik.browser.home.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * The vertical scroll of the old home view. It reports touch moves, lifts and flings to an
 * intercept listener (which may consume them), scroll changes to a change listener, and the end of
 * a fling to a HomeOverScroller listener.
 */
public class HomeViewScroll extends ScrollView {

    public interface OnScrollInterceptListener {
        boolean onTouchUp(float x, float y);

        boolean onFling(float x, float y, int velocityX, int velocityY);

        boolean onTouchMove(float x, float y);
    }

    public interface OnScrollChangeListenet {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollInterceptListener mInterceptListener;
    private OnScrollChangeListenet mScrollChangeListener;
    /** Runs the same fling as the ScrollView, to tell when it ends. */
    private final HomeOverScroller mFlingTracker;
    private float mLastX;
    private float mLastY;

    public HomeViewScroll(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlingTracker = new HomeOverScroller(context);
    }

    public void setOnScrollInterceptListener(OnScrollInterceptListener listener) {
        mInterceptListener = listener;
    }

    public void setOnFlyingFinishedListener(HomeOverScroller.OnFlyingFinishedListener listener) {
        mFlingTracker.setOnFlyingFinishedListener(listener);
    }

    public void setOnScrollChangeListenet(OnScrollChangeListenet listener) {
        mScrollChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        mLastX = ev.getX();
        mLastY = ev.getY();
        if (mInterceptListener != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_MOVE && mInterceptListener.onTouchMove(mLastX, mLastY)) {
                return true;
            }
            if (action == MotionEvent.ACTION_UP && mInterceptListener.onTouchUp(mLastX, mLastY)) {
                return true;
            }
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void fling(int velocityY) {
        if (mInterceptListener != null && mInterceptListener.onFling(mLastX, mLastY, 0, velocityY)) {
            return;
        }
        super.fling(velocityY);
        int range = getChildCount() > 0 ? Math.max(0, getChildAt(0).getHeight() - getHeight()) : 0;
        mFlingTracker.fling(0, getScrollY(), 0, velocityY, 0, 0, 0, range, 0, 0);
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (!mFlingTracker.isFinished()) {
            mFlingTracker.computeScrollOffset();
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mScrollChangeListener != null) {
            mScrollChangeListener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
