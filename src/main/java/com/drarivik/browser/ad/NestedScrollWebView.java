/*
 * WebView that acts as a nested-scrolling child and offers each drag and overscroll to its parent
 * before scrolling itself. Touch events go to WebView first and then to a gesture detector.
 * onScroll and overScrollBy send pre-scrolls to the parent and add the returned offsets to
 * totalScrollOffset, which shifts later events of the same gesture. onFling records a fling in a
 * private OverScroller. When that fling reaches the top or bottom, its current velocity is handed
 * to the parent as a nested fling.
 */
package com.drarivik.browser.ad;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.OverScroller;

import com.drarivik.browser.screen.BrowserActivity;

public class NestedScrollWebView extends WebView implements NestedScrollingChild  {
    private GestureDetectorCompat gestureDetector;
    /**
     * True from onFling until a touch down or a fling handoff clears it.
     */
    private boolean flinging;
    /**
     * Only set here, to true, so the main controller is notified on the first scroll of this
     * instance.
     */
    private boolean hasScrolled;
    private boolean longClickAndScroll;

    /**
     * Filled by each pre-scroll dispatch and reset at the start of overScrollBy.
     */
    private int[] nestedScrollOffset = new int[2];
    /**
     * Running offset for the current gesture; cleared on down, up and cancel.
     */
    private int[] totalScrollOffset = new int[2];

    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            setLongClickAndScrollStatus(true);
            if (!hasScrolled) {
                hasScrolled = true;
                BrowserActivity.getInstance().getMainController().onWebContentScroll();
            }
            if (hasNestedScrollingParent()) {
                int[] consumed = new int[2];
                if (dispatchNestedPreScroll((int) distanceX, (int) distanceY, nestedScrollOffset, consumed)) {
                    totalScrollOffset[0] += consumed[0];
                    totalScrollOffset[1] += consumed[1];
                }
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            setLongClickAndScrollStatus(true);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only a nonzero vertical velocity starts a tracked fling.
            if (-velocityY != 0) {
                flinging = true;
                scroller.abortAnimation();

                int maxHeight = (int) (getContentHeight() * getScale());
                // The fling is clamped to 0..maxHeight with half of it as overscroll, for example
                // content 2000 at scale 1.5 gives 3000 and 1500; velocity is negated because
                // scrolling runs opposite to the finger.
                scroller.fling(getScrollX(), getScrollY(), 0, (int) -velocityY, 0, 0, 0, maxHeight, 0, maxHeight / 2);
            }
            return false;
        }
    };

    private NestedScrollingChildHelper childHelper;
    private OverScroller scroller;

    public NestedScrollWebView(Context context) {
        this(context, null);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        childHelper = new NestedScrollingChildHelper(this);
        scroller = new OverScroller(this.getContext(), null, 0.0F, 0.0F, false);
        gestureDetector = new GestureDetectorCompat(context, gestureListener);

        // Overscroll effects are turned off so edges show no glow.
        this.setOverScrollMode(OVER_SCROLL_NEVER);
        setNestedScrollingEnabled(true);
    }

    /**
     * Advances the scroller to now; if it is still moving and the parent accepts a vertical nested
     * scroll, sends the current velocity, negative when down is true, and stops the scroller.
     */
    private void dispatchRemainingFlings(boolean down) {
        flinging = false;
        scroller.computeScrollOffset();
        if (!scroller.isFinished()) {
            if (startNestedScroll(SCROLL_AXIS_VERTICAL)) {
                float velocity = scroller.getCurrVelocity();
                velocity = down ? (velocity < 0 ? velocity : -velocity) : (velocity > 0 ? velocity : -velocity);
                dispatchNestedFling(0, velocity, false);
                scroller.abortAnimation();
            }
            stopNestedScroll();
        }
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * True after any scroll or long press; this class never clears it, only
     * setLongClickAndScrollStatus can.
     */
    public boolean getLongClickAndScrollStatus() {
        return longClickAndScroll;
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return childHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A new gesture starts with no accumulated offset.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            totalScrollOffset[0] = 0;
            totalScrollOffset[1] = 0;
        }
        // Applies the accumulated offset to the event before WebView and the gesture detector see
        // it.
        ev.offsetLocation(totalScrollOffset[0], totalScrollOffset[1]);
        boolean result = super.onTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (flinging) {
                    flinging = false;
                    scroller.abortAnimation();
                }
                // Begins a vertical nested scroll for the gesture; the parent may decline it.
                this.startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                totalScrollOffset[0] = 0;
                totalScrollOffset[1] = 0;
                this.stopNestedScroll();
                break;
        }
        // The detector runs after WebView, so onScroll and onFling see the event already offset.
        gestureDetector.onTouchEvent(ev);
        return result;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        boolean result = false;

        nestedScrollOffset[0] = 0;
        nestedScrollOffset[1] = 0;
        int[] consumed = new int[2];
        boolean hasNestAction = this.hasNestedScrollingParent();
        // An existing parent is reused, or one is started. If the parent takes the pre-scroll,
        // WebView does not apply the delta and result stays false.
        if ((hasNestAction || this.startNestedScroll(SCROLL_AXIS_VERTICAL))
                && dispatchNestedPreScroll(deltaX, deltaY, nestedScrollOffset, consumed)) {
            totalScrollOffset[0] += consumed[0];
            totalScrollOffset[1] += consumed[1];
            // During a fling (not a touch), reaching the top while moving up or the bottom while
            // moving down hands the rest to the parent.
            if (!isTouchEvent && flinging && ((scrollY == 0 && deltaY < 0) || (scrollY == scrollRangeY && deltaY > 0))) {
                this.dispatchRemainingFlings(deltaY < 0);
            }
        } else {
            // With no parent or a declined pre-scroll, the WebView scrolls normally.
            result = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
        }
        return result;
    }

    public void setLongClickAndScrollStatus(boolean status) {
        longClickAndScroll = status;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll();
    }
}
