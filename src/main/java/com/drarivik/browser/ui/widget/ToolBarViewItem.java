/*
 * Ties visibility to alpha: setAlpha at or below 0 makes the text view INVISIBLE, and any positive
 * alpha makes it VISIBLE again. As a result, an alpha animation that fades it out also hides it,
 * and fading it back in shows it.
 */
package com.drarivik.browser.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class ToolBarViewItem extends TextView {

    public ToolBarViewItem(Context context) {
        super(context);
    }

    public ToolBarViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolBarViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        if (alpha <= 0.0f) {
            setVisibility(View.INVISIBLE);
        } else {
            if (getVisibility() != View.VISIBLE) {
                setVisibility(View.VISIBLE);
            }
        }
    }
}
