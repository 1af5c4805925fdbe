/*
 * While the flag is on both touch methods return true, so touches stop at this view: intercepting
 * the down event keeps each gesture here, and claiming it in onTouchEvent keeps its later events
 * coming. The flag starts off, leaving RelativeLayout's handling in place.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * While interception is enabled the children get no touches; the layout takes them itself.
 */
public class InterceptRelativeLayout extends RelativeLayout {

    private boolean interceptEnabled;

    public InterceptRelativeLayout(Context context) {
        super(context);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterceptEnabled(boolean enabled) {
        interceptEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return interceptEnabled || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true without calling the base method also means click and long-click listeners
        // on this layout don't fire while enabled.
        return interceptEnabled || super.onTouchEvent(event);
    }
}
