package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay that, while interception is enabled, takes every touch so the views below get none;
 * otherwise touches pass through it.
 */
public class InterceptView extends View {

    private boolean interceptEnabled;

    public InterceptView(Context context) {
        super(context);
    }

    public InterceptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInterceptEnabled(boolean enabled) {
        interceptEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!interceptEnabled) {
            return false;
        }
        super.onTouchEvent(event);
        return true;
    }
}
