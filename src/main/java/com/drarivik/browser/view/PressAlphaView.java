/*
 * Clears the view's pressed state on every global layout pass of its window's view tree, listening
 * only while attached.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import org.chromium.base.ApiCompatibilityUtils;

public class PressAlphaView extends View implements ViewTreeObserver.OnGlobalLayoutListener {
    public PressAlphaView(Context context) {
        super(context);
    }

    public PressAlphaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PressAlphaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void registerLayoutListener() {
        // The listener goes on the tree observer that is current at attach time.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    private void unregisterLayoutListener() {
        ApiCompatibilityUtils.removeOnGlobalLayoutListener(this, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerLayoutListener();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the listener on detach stops layout passes from reaching a view that has left
        // the window.
        unregisterLayoutListener();
        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        // Any layout change anywhere in the tree resets pressed, so a pressed state does not
        // outlast a relayout.
        setPressed(false);
    }
}
