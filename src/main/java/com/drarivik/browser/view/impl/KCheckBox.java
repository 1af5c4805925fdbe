/*
 * Settings row that wraps a SwitchButton toggle and a summary line; a tap anywhere on the row
 * flips the switch and reports the new state. onClick toggles the switch and calls onCheckChanged.
 * That method forwards to the registered KSwitchButton.OnKCheckBoxOnCheckListener, passing the row
 * itself as the view rather than the inner switch. The starting state comes from the attributes
 * and is pushed to the switch in onFinishInflate.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;

public class KCheckBox extends KWidget implements View.OnClickListener,
        KSwitchButton.OnKCheckBoxOnCheckListener {

    private SwitchButton switchButton;
    private KSwitchButton.OnKCheckBoxOnCheckListener checkListener;
    private boolean checked;

    public KCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void readAttributes(TypedArray typedArray) {
        // Starting checked state is read from attribute index 8 and defaults to unchecked.
        checked = typedArray.getBoolean(8, false);
    }

    @Override
    public void onCheckChanged(View view, boolean isChecked) {
        if (null != checkListener) {
            checkListener.onCheckChanged(this, isChecked);
        }
    }

    public boolean isChecked() {
        // The state is read back from the switch. The checked field only holds the starting value
        // from the attributes.
        return switchButton.isChecked();
    }

    @Override
    protected int getLayout() {
        return R.layout.k_switch_button;
    }

    @Override
    public void onClick(View view) {
        if (!switchButton.isChecked()) {
            switchButton.setChecked(true);
            onCheckChanged(view, true);
        } else {
            switchButton.setChecked(false);
            onCheckChanged(view, false);
        }
    }

    @Override
    protected void onFinishInflate() {
        switchButton = (SwitchButton) findViewById(R.id.switch_btn);
        summaryView = (TextView) findViewById(R.id.summary);
        switchButton.setChecked(checked);
        super.onFinishInflate();
        // The click listener goes on the whole row, so a tap anywhere reaches onClick.
        setOnClickListener(this);
    }

    /**
     * Sets the switch directly without calling the listener, unlike a tap through onClick.
     */
    public void setChecked(boolean isChecked) {
        switchButton.setChecked(isChecked);
    }

    public void setIsSummaryVisible(boolean isSummaryVisible) {
        if (isSummaryVisible) {
            summaryView.setVisibility(View.VISIBLE);
        } else {
            summaryView.setVisibility(View.GONE);
        }
    }

    public void setOnCheckListener(KSwitchButton.OnKCheckBoxOnCheckListener onCheckListener) {
        this.checkListener = onCheckListener;
    }

    @Override
    public void setSummary(String summary) {
        summaryView.setText(summary);
    }
}
