/*
 * Vertical container that stacks several children in one child layout and hands drags and flings
 * between itself and nested web views, so that each child is scrolled through before the container
 * moves on. Content positions map to children by summing the heights of visible children. Holders
 * of a KWebView resolve to the web view inside them. computeScroll stops the container's own fling
 * at a child boundary and passes the velocity to a following NestedScrollWebView, and
 * onNestedPreScroll decides how much of a child's drag the container consumes. The parent's fling
 * scroller is read by reflection; if that fails, computeScroll does no work.
 */
package com.drarivik.browser.ad;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.OverScroller;

import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.KAndroidWebViewHolder;

import java.lang.reflect.Field;

public class MyNestedScrollView extends NestedScrollView {
    /**
     * NestedScrollView's own fling scroller, so computeScroll sees the flings the container runs.
     */
    private OverScroller scroller;

     public MyNestedScrollView(Context context) {
         this(context,null);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MyNestedScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSmoothScrollingEnabled(false);
        try {
            // Reads the support library's private field; if the field is absent, the exception is
            // logged and scroller stays null.
            Field field = NestedScrollView.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            scroller = (OverScroller) field.get(this);
        } catch (Exception e) {
            Log.w("MyNestedScrollView", "no fling scroller: " + e);
        }
    }

    /**
     * Returns the visible child whose vertical span contains y, for example with heights 300 and
     * 800, y=299 gives the first child and y=300 gives the second; past the end, the last child
     * examined is returned.
     */
    private View getViewByPos(int y){
        ViewGroup viewGroup = (ViewGroup) getChildAt(0);
        View view = null;
        int step = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            view = viewGroup.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                step += view.getHeight();
                if (y < step) {
                    break;
                }
            }
        }
        if (view instanceof  KAndroidWebViewHolder) {
            // Assumes the holder's first child is a KWebView; the inner web view replaces the
            // holder as the result.
            KWebView webView = (KWebView) ((KAndroidWebViewHolder) view).getChildAt(0);
            if (webView != null) {
                view = webView.getWebView();
            }
        }
        return view;
    }

    /**
     * Returns the content y where target starts by summing the visible heights before it, for
     * example 300 for the second of children 300 and 800. A holder whose inner web view is target
     * also stops the sum; if target is not found, the total visible height is returned.
     */
    private int getViewScrollOffset(View target) {
        ViewGroup viewGroup = (ViewGroup) getChildAt(0);
        int step = 0;
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view.getVisibility() != VISIBLE) {
                continue;
            }
            if (view == target) {
                break;
            }
            if (view instanceof  KAndroidWebViewHolder) {
                KWebView webView = (KWebView) ((KAndroidWebViewHolder) view).getChildAt(0);
                if (webView != null && target == webView.getWebView()) {
                    break;
                }
            }
            step += view.getHeight();
        }
        return step;
    }

    /**
     * Returns the part of y that the web view cannot scroll itself. With range 500, scrollY 450
     * and y 100, over is 50 and 50 is returned; with scrollY 20 and y -50, -30 is returned; within
     * range the result is 0. For a view that is not a NestedScrollWebView, all of y is returned.
     */
    private int isTargetOverScroll(View target, int y) {
        int over = 0;
        if (target instanceof NestedScrollWebView) {
            NestedScrollWebView webView = (NestedScrollWebView) target;
            // Scroll range is the scaled content height minus the visible height.
            int wvHeight = (int) (webView.getContentHeight() * webView.getScale() - webView.getHeight());
            int targetY = webView.getScrollY() + y;
            if (targetY < 0) {
                over = -webView.getScrollY();
            } else if (targetY > wvHeight) {
                over = wvHeight - webView.getScrollY();
            } else {
                over = y;
            }
        }
        return y - over;
    }

    @Override
    public void computeScroll() {
        if (scroller != null && scroller.computeScrollOffset()) {
            int currentX = getScrollX();
            int currentY = getScrollY();
            int newX = scroller.getCurrX();
            int newY = scroller.getCurrY();
            int scrollY = newY - currentY;
            if (currentX != newX || currentY != newY) {
                boolean down = scrollY < 0;
                int velocity = (int)scroller.getCurrVelocity();
                // getCurrVelocity gives a magnitude, so this sets its sign to match the scroll:
                // negative when scrollY < 0, positive otherwise.
                velocity = down ? (velocity < 0 ? velocity : -velocity) : (velocity > 0 ? velocity : -velocity);
                // 看是否跨View
                View currentView = this.getViewByPos(currentY);
                View nextView = this.getViewByPos(newY);
                int needToScroll = 0;
                if (currentView != nextView) {
                    // Moving down stops at the top of the next view, moving up at the top of the
                    // current one: with children 300 and 800, currentY 280 and newY 320 give
                    // to=300 and needToScroll=20.
                    int to = scrollY > 0 ? this.getViewScrollOffset(nextView) : this.getViewScrollOffset(currentView);
                    needToScroll = to - currentY;
                    // Already on the boundary, so the whole step is taken to cross it.
                    if (needToScroll == 0) {
                        needToScroll = scrollY;
                    }
                }
                if (needToScroll == 0) {
                    // The fling stays inside one child, so the base class applies it.
                    super.computeScroll();
                } else {
                    this.scrollBy(0, needToScroll);
                    // After snapping to the boundary, the container's fling ends and the next web
                    // view continues at the same velocity.
                    scroller.abortAnimation();

                    if (nextView instanceof NestedScrollWebView) {
                        ((NestedScrollWebView) nextView).flingScroll(0, velocity);
                    }
                }
            }
        }
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 stops the container from scrolling on its own to bring a focused child on
        // screen.
        return 0;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A new touch stops any fling the container is still running.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && scroller != null) {
            if (!scroller.isFinished()) {
                scroller.abortAnimation();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        return super.onNestedFling(target, velocityX, velocityY, consumed);
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // 未停在子视图边界时由自身处理 fling
        boolean preFling = this.getViewScrollOffset(this.getViewByPos(this.getScrollY())) != this.getScrollY();
        if (preFling) {
            this.fling((int) velocityY);
        }
        return preFling;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        // Three cases: the container is not at target's top, or the drag stays in one child, or it
        // crosses into another child.
        int currentY = this.getScrollY();
        View currentView = this.getViewByPos(currentY);
        View nextView = this.getViewByPos(currentY + dy);

        if (currentY != this.getViewScrollOffset(target)) {
            int height = this.getHeight();

            // A drag that would pass the container's own height is clamped to end exactly there,
            // for example height 1000, currentY 900, dy 200 gives dy 100.
            if (currentY < height && currentY + dy > height) {
                dy = height - currentY;
            }
            else if (currentY > height && currentY + dy < height) {
                dy = height - currentY;
            }

            if (nextView instanceof NestedScrollWebView) {
                NestedScrollWebView webView = (NestedScrollWebView) nextView;
                // Remaining distance to the web view's bottom, scrolled at once so that content is
                // entered from its end.
                int wvScrollY = (int) (webView.getContentHeight() * webView.getScale() - webView.getScrollY() - webView.getHeight());
                if (wvScrollY != 0) {
                    Log.d("MyNestedScrollView", "Scroll web view to bottom by " + wvScrollY);
                    webView.scrollBy(0, wvScrollY);
                }
            }
        }
        else if (currentView == nextView) {
            int over = this.isTargetOverScroll(target, dy);
            if (over != 0) {
                if (nextView instanceof NestedScrollWebView) {
                    BrowserActivity.getInstance().getMainController().onWebContentScroll();
                }
                dy = 0;
            } else {
                dy = 0;
            }
        }
        else {
            // Crossing into another child: the container takes only the part that target cannot
            // scroll itself.
            int over = this.isTargetOverScroll(target, dy);
            if (over == 0) {
                dy = 0;
            } else {
                dy = over;
            }
        }

        // consumed[1] tells the child how much of dy the container took; the container scrolls by
        // the same amount.
        consumed[1] = dy;
        if (dy != 0) {
            this.scrollBy(0, dy);
        }
    }

    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);
    }
}
