/*
 * The constructor inflates the subclass's layout and reads the title, the summary and any subclass
 * attributes from one TypedArray, which is recycled straight after; onFinishInflate then finds the
 * title and summary views and fills them.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

/**
 * Base of the settings rows (KCheckBox, KButtonItem, KActivitySpinner): inflates the row's layout,
 * shows the title and summary given in XML, and hands the styleable to the row for its own
 * attributes (6 and up).
 */
public abstract class KWidget extends RelativeLayout {

    protected TextView titleView;
    protected TextView summaryView;
    private CharSequence title;
    private CharSequence summary;

    public KWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(getLayout(), this, true);
        // The default row background applies only when XML set none.
        if (getBackground() == null) {
            setBackgroundResource(R.drawable.k_widget_row_bg);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KWidget);
        title = typedArray.getText(0);
        summary = typedArray.getText(1);
        // Runs inside the base constructor, before the subclass's own field initializers, and the
        // array is recycled right after, so a subclass must copy values out rather than keep it.
        readAttributes(typedArray);
        typedArray.recycle();
    }

    protected abstract int getLayout();

    protected void readAttributes(TypedArray typedArray) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.title);
        // Keeps a summary view that a subclass has already assigned.
        if (summaryView == null) {
            summaryView = (TextView) findViewById(R.id.summary);
        }
        if (titleView != null && title != null) {
            titleView.setText(title);
        }
        // Shown only when XML gave a summary; otherwise the layout's visibility stands.
        if (summaryView != null && summary != null) {
            summaryView.setText(summary);
            summaryView.setVisibility(View.VISIBLE);
        }
    }

    public void setSummary(String summary) {
        // Needs onFinishInflate to have found the summary view, and leaves its visibility as it
        // is.
        summaryView.setText(summary);
    }
}
