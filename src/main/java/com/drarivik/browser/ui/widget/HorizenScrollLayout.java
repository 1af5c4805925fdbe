/*
 * Lays out visible children side by side in a horizontally scrolling row, and lets the user page
 * through them by dragging or flinging, snapping to whole pages. Page width is the view width
 * minus paddingLeft and paddingRight, which are read from XML attributes. onInterceptTouchEvent
 * uses the first move past touch slop to decide whether a gesture is horizontal, and claims it if
 * so. onTouchEvent then drags with scrollBy, and on release calls snapToScreen, which starts a
 * Scroller animation that computeScroll advances frame by frame. curScreen and page hold the
 * target page; PageListener hears each snap and OnScrollListener hears each scroll change.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.cmcm.res.R;

public class HorizenScrollLayout extends ViewGroup {

    private PageListener pageListener;
    private OnScrollListener scrollListener;
    private OnTouchListener interceptTouchListener;

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;
    /**
     * A gesture that turned out mostly vertical; children keep receiving its events until the next
     * ACTION_DOWN resets the state.
     */
    private static final int TOUCH_STATE_TILT_SCROLLING = 2;

    private int initialPage = 0;
    /**
     * Mirrors curScreen after each snap and is the value reported to PageListener.
     */
    private int page = 0;

    private int touchState = TOUCH_STATE_REST;
    private int touchSlop;
    private int curScreen;

    private VelocityTracker velocityTracker;
    private float lastTouchX;
    private float lastTouchY;
    private Scroller scroller;

    /**
     * Custom paddings read from attributes, separate from View padding; they shrink the page width
     * and offset every child.
     */
    private int paddingLeft;
    private int paddingRight;

    public interface PageListener {
        void onPageChanged(int aCurrentPageIndex);
    }

    public interface OnScrollListener {
        void onScrolled(int mScrollX, int mScrollY);
    }

    public HorizenScrollLayout(Context context, AttributeSet atts) {
        super(context, atts, 0);
        scroller = new Scroller(context);
        curScreen = initialPage;

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        readAttributes(context, atts);
    }

    private void dispatchScrollChanged(int x, int y) {
        if (scrollListener != null) {
            scrollListener.onScrolled(x, y);
        }
    }

    private void readAttributes(Context context, AttributeSet atts) {
        // Reads styleable indices 0 and 1 as left and right padding; the dimensions are truncated
        // to int.
        TypedArray a = context.getTheme().obtainStyledAttributes(atts, R.styleable.HorizenScrollLayout, 0, 0);

        paddingLeft = (int) a.getDimension(0, 0);
        paddingRight = (int) a.getDimension(1, 0);

        a.recycle();
    }

    /**
     * Invisible children are not pages. onLayout gives them zero bounds without advancing the x
     * position, so page indices line up with visible children only.
     */
    private int getVisibleChildCount() {
        int count = 0;

        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() == View.VISIBLE) {
                count++;
            }
        }

        return count;
    }

    public void snapToNearestPage() {
        // Rounds to the nearest page. With a page width of 1000 and scrollX 1600, (1600+500)/1000
        // = 2. A zero width is skipped to avoid dividing by zero.
        int screenWidth = getWidth() - paddingLeft - paddingRight;

        if (screenWidth != 0) {
            snapToScreen((getScrollX() + (screenWidth / 2)) / screenWidth);
        }
    }

    /**
     * Scrolls to the given screen, clamped to the range of visible children.
     */
    public void snapToScreen(int whichScreen) {
        // Clamps the request: with 3 visible children, a request for 5 becomes 2. With none
        // visible, min gives -1 and max lifts it back to 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getVisibleChildCount() - 1));

        int newX = whichScreen * (getWidth() - paddingLeft - paddingRight);
        final int delta = newX - getScrollX();
        // Duration equals the distance, one millisecond per pixel, so a 500 px move takes 500 ms
        // and a zero delta ends at once.
        scroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));

        curScreen = whichScreen;

        // Either branch fires, so PageListener is told on every snap, even when the page index is
        // unchanged.
        if (curScreen >= page) {
            page = curScreen;
            if (pageListener != null) {
                pageListener.onPageChanged(page);
            }
        } else if (curScreen < page) {
            page = curScreen;
            if (pageListener != null) {
                pageListener.onPageChanged(page);
            }
        }

        invalidate();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the animation ends, which stops this invalidate
        // loop.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            dispatchScrollChanged(getScrollX(), getScrollY());
            postInvalidate();
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Children get MarginLayoutParams because onMeasure and onLayout cast to that type.
        return new ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new ViewGroup.MarginLayoutParams(getContext(), attrs);
    }

    public int getCurScreen() {
        return curScreen;
    }

    public int getPage() {
        return page;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        requestLayout();
        // Re-snaps after a configuration change so the scroll offset lands on a page boundary
        // again.
        this.snapToNearestPage();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // An external listener gets first say on every event and can claim the gesture outright.
        if (interceptTouchListener != null && interceptTouchListener.onTouch(this, ev)) {
            return true;
        }

        final int action = ev.getAction();
        // Once dragging horizontally, later moves are claimed without being re-evaluated.
        if ((action == MotionEvent.ACTION_MOVE) && (touchState == TOUCH_STATE_SCROLLING)) {
            return true;
        }

        final float x = ev.getX();
        final float y = ev.getY();

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            lastTouchX = x;
            lastTouchY = y;

            // A down after a vertical gesture resets the state. Otherwise, if a snap is still
            // animating, interception starts at once, so the touch catches the moving page.
            if (touchState == TOUCH_STATE_TILT_SCROLLING) {
                touchState = TOUCH_STATE_REST;
            } else {
                touchState = scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            int dx = (int) Math.abs(lastTouchX - x);
            int dy = (int) Math.abs(lastTouchY - y);

            if (touchState != TOUCH_STATE_TILT_SCROLLING && touchState != TOUCH_STATE_SCROLLING) {
                if (dx > touchSlop || dy > touchSlop) {
                    // Horizontal wins unless dy clearly dominates. For example, dx=20 and dy=24
                    // gives 20 > 19.2, which counts as scrolling.
                    if (dx * 1.0f > dy * 0.8f) {
                        touchState = TOUCH_STATE_SCROLLING;
                    } else {
                        touchState = TOUCH_STATE_TILT_SCROLLING;
                    }
                }
            }

            break;
        }

        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP: {
            touchState = TOUCH_STATE_REST;
            break;
        }
        }
        // While scrolling horizontally, ancestors are asked not to intercept, so the row keeps the
        // gesture.
        requestDisallowInterceptTouchEvent(touchState == TOUCH_STATE_SCROLLING);
        return touchState == TOUCH_STATE_SCROLLING;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // childLeft accumulates margins and widths. Each child is shifted right by paddingLeft and
        // placed vertically by its top margin only.
        int childLeft = 0;
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.VISIBLE) {
                child.layout(0, 0, 0, 0);
                continue;
            }

            final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            child.layout(childLeft + lp.leftMargin + paddingLeft, lp.topMargin, childLeft + childWidth + lp.leftMargin + paddingLeft, lp.topMargin + childHeight);
            childLeft += lp.leftMargin + childWidth + lp.rightMargin;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxChildHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            final ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            final int childMeasuredWidthMeasureSpec = widthMeasureSpec - paddingLeft - paddingRight;
            child.measure(getChildMeasureSpec(childMeasuredWidthMeasureSpec, lp.leftMargin + lp.rightMargin, lp.width),
                            getChildMeasureSpec(heightMeasureSpec, lp.topMargin + lp.bottomMargin, lp.height));

            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }

        // Under wrap_content the height is View padding plus the tallest child including its
        // margins; otherwise heightMeasureSpec is passed through.
        setMeasuredDimension(widthMeasureSpec, getLayoutParams().height == LayoutParams.WRAP_CONTENT ? getPaddingTop() + maxChildHeight + getPaddingBottom() : heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Keeps the current page in view after a resize, using the new page width.
        scrollTo(curScreen * (w - paddingLeft - paddingRight), 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The tracker is created lazily on the first event of a gesture and recycled on ACTION_UP.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(e);

        final int action = e.getAction();
        float x = e.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            // Stops any running snap so the finger takes over from the current position.
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }

            lastTouchX = x;
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // a single child does not move, but the scroll position is still reported
            if (getChildCount() <= 1) {
                x = lastTouchX;
            }

            // The delta is positive when the finger moves left, which scrolls toward the next
            // page.
            int deltaX = (int) (lastTouchX - x);
            lastTouchX = x;
            scrollBy(deltaX, 0);
            dispatchScrollChanged(getScrollX(), getScrollY());

            break;
        }

        case MotionEvent.ACTION_CANCEL: {
            this.snapToNearestPage();
            touchState = TOUCH_STATE_REST;
            break;
        }

        case MotionEvent.ACTION_UP: {
            final VelocityTracker velocityTracker = this.velocityTracker;
            // Units of 1000 give pixels per second, which the 1000 px/s fling threshold below is
            // compared against.
            velocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) velocityTracker.getXVelocity();

            // A positive velocity means the finger moved right, so it goes to the previous page.
            // For example, +1500 px/s on page 2 snaps to page 1; slower releases snap to the
            // nearest page.
            if (velocityX > 1000 && curScreen > 0) {
                snapToScreen(curScreen - 1);
            } else if (velocityX < -1000 && curScreen < getVisibleChildCount() - 1) {
                snapToScreen(curScreen + 1);
            } else {
                this.snapToNearestPage();
            }

            if (this.velocityTracker != null) {
                this.velocityTracker.recycle();
                this.velocityTracker = null;
            }

            touchState = TOUCH_STATE_REST;
            break;
        }
        }
        return true;
    }

    public void setOnInterceptTouchEvent(OnTouchListener listener) {
        interceptTouchListener = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.scrollListener = listener;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }
}
