/*
 * A title-bar lock icon: a frame that inflates a lock glyph and an arrow glyph and exposes only
 * the arrow's visibility.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class LockTitleIcon extends FrameLayout {
    private TextView lockTextView;
    private TextView arrowTextView;

    public LockTitleIcon(Context context) {
        super(context);
        initView(context);
    }

    public LockTitleIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LockTitleIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.lock_title_icon, this);
        lockTextView = (TextView) findViewById(R.id.lock);
        arrowTextView = (TextView) findViewById(R.id.arrow);
    }

    /**
     * Takes a View visibility constant; LockProtectionController shows the arrow only while its
     * tip panel is open.
     */
    public void setArrowVisibility(int visibility) {
        arrowTextView.setVisibility(visibility);
    }

}
