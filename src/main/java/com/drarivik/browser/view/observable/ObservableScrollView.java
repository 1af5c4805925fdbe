/*
 * Tracks each touch gesture and reports scroll events to one optional callbacks object. A DOWN,
 * seen by either onInterceptTouchEvent or onTouchEvent, resets the gesture state, and MOVE events
 * update the direction. UP or CANCEL clears dragging, reports the direction and starts a poll that
 * calls onScrollStopped once the offset holds still across one check. onScrollChanged reads the
 * flags that the touch handlers set, so each reported offset carries the gesture state current at
 * that moment.
 */
package com.drarivik.browser.view.observable;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView that reports to ObservableScrollViewCallbacks: every scroll offset (with whether it
 * is the first of a gesture and whether a finger is down), on release the direction of the
 * gesture (UP when the finger moved up, so the content scrolled on), and the moment the scroll
 * comes to rest. Scrolling by touch can be switched off.
 */
public class ObservableScrollView extends ScrollView implements Scrollable {

    private static final long STOP_CHECK_DELAY = 50;

    private ObservableScrollViewCallbacks callbacks;
    private boolean scrollEnabled = true;
    private boolean dragging;
    private boolean firstScroll;
    private float lastY;
    private ScrollDirection direction = ScrollDirection.STOP;
    private int lastCheckedScrollY = -1;

    private final Runnable stopChecker = new Runnable() {
        @Override
        public void run() {
            // Two equal readings 50 ms apart count as stopped: released at 300, a reading of 420
            // at the first poll posts another check, and 420 again at the next reports the stop.
            if (getScrollY() == lastCheckedScrollY) {
                if (callbacks != null) {
                    callbacks.onScrollStopped();
                }
            } else {
                lastCheckedScrollY = getScrollY();
                postDelayed(this, STOP_CHECK_DELAY);
            }
        }
    };

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }

    public int getCurrentScrollY() {
        return getScrollY();
    }

    public void scrollToY(int y) {
        scrollTo(0, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            callbacks.onScrollChanged(t, firstScroll, dragging);
        }
        // Only the first offset change after a DOWN is reported with firstScroll true, and offsets
        // from a fling after release report dragging false.
        firstScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, returning false lets touches go to children and parents, and no gesture
        // state is recorded.
        if (!scrollEnabled) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startGesture(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startGesture(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float y = ev.getY();
                // The direction follows the last non-zero step, not the net travel: 500 to 480
                // gives UP, and a later step to 490 gives DOWN. Equal readings keep the old value,
                // and no movement at all leaves STOP.
                if (y < lastY) {
                    direction = ScrollDirection.UP;
                } else if (y > lastY) {
                    direction = ScrollDirection.DOWN;
                }
                lastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (callbacks != null) {
                    callbacks.onScrollDirectionChanged(direction);
                }
                lastCheckedScrollY = getScrollY();
                removeCallbacks(stopChecker);
                postDelayed(stopChecker, STOP_CHECK_DELAY);
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void startGesture(MotionEvent ev) {
        dragging = true;
        firstScroll = true;
        lastY = ev.getY();
        direction = ScrollDirection.STOP;
        removeCallbacks(stopChecker);
    }
}
