package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * Panel over the page: with setIsInterceptTouch(true), touches on it that no child takes stop
 * here instead of reaching the page below.
 */
public class InterceptTouchRelativeLayout extends RelativeLayout {

    private boolean interceptTouch;

    public InterceptTouchRelativeLayout(Context context) {
        super(context);
    }

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InterceptTouchRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setIsInterceptTouch(boolean intercept) {
        interceptTouch = intercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event) || interceptTouch;
    }
}
