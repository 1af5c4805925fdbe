/*
 * Holds an edit-mode flag that, while set, makes the layout intercept and consume every touch so
 * no child sees any; when cleared, LinearLayout's own handling applies.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * Home page section: while the speed-dial grid is in edit mode its children get no touches.
 */
public class InterceptLinearLayout extends LinearLayout {

    private boolean gridEditMode;

    public InterceptLinearLayout(Context context) {
        super(context);
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void PrepareForHomeViewGridEditMode(boolean mode) {
        gridEditMode = mode;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting from the down event sends the whole gesture to onTouchEvent, which returns
        // true so the rest keeps coming.
        return gridEditMode || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base handling is skipped while set, so clicks on the layout itself don't fire
        // either.
        return gridEditMode || super.onTouchEvent(event);
    }
}
