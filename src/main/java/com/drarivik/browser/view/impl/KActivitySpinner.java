/*
 * Settings-style row on KWidget's attribute and inflate hooks, with a value text, a summary line
 * that can be shown or hidden, and a "new" marker dot. The value text and size stored by
 * readAttributes must already be set when onFinishInflate applies them to the inflated value view,
 * before it hands over to the superclass.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;

public class KActivitySpinner extends KWidget {

    protected TextView valueView;
    protected int textSize;
    private TextView summaryTextView;
    protected String text;

    public KActivitySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void readAttributes(TypedArray typedArray) {
        // Value text comes from attribute index 6 and its size from index 7. A size of 0 is the
        // default and means no size is applied.
        text = typedArray.getString(6);
        textSize = typedArray.getInt(7, 0);
    }


    @Override
    protected int getLayout() {
        return R.layout.k_activity_spinner;
    }

    @Override
    protected void onFinishInflate() {

        valueView = (TextView) findViewById(R.id.value);
        summaryTextView = (TextView) findViewById(R.id.summary);
        // Without attribute text, the value view keeps its layout visibility. With text, the view
        // is shown, and the size is applied in sp only when it is non-zero.
        if (!TextUtils.isEmpty(text)) {
            valueView.setVisibility(View.VISIBLE);
            valueView.setText(text);
            // 设置textSize
            if (0 != textSize) {
                valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
        }
        super.onFinishInflate();

    }

    public void setIsSummaryVisible(boolean isSummaryVisible) {
        if (isSummaryVisible) {
            summaryTextView.setVisibility(View.VISIBLE);
        } else {
            summaryTextView.setVisibility(View.GONE);
        }
    }

    public void setSummaryText(String summaryText) {
        summaryTextView.setText(summaryText);
    }

    /**
     * Shows or hides the "new" dot on the row.
     */
    public void setNewFuncTip(boolean show) {
        findViewById(R.id.new_func_tip).setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
