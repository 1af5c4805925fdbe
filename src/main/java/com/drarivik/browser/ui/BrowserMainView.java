/*
 * A FrameLayout with no behaviour of its own; it only exposes the three standard view constructors
 * so it can be inflated from layouts.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BrowserMainView extends FrameLayout {

    public BrowserMainView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BrowserMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BrowserMainView(Context context) {
        super(context);
    }
}
