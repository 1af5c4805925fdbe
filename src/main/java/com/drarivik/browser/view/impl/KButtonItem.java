/*
 * Row widget with a single-line value text and a summary line, on KWidget's attribute and inflate
 * hooks. Every setter uses the value view or summary view found in onFinishInflate, so inflation
 * must finish before any setter is called.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;

public class KButtonItem extends KWidget {

	protected TextView valueView;
	protected int textSize;
	// 传来的字符串
	protected String text;

	public KButtonItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void readAttributes(TypedArray typedArray) {
		// Uses the same attribute indices as the other rows: 6 for the value text and 7 for its
		// size, with the size defaulting to 0.
		text = typedArray.getString(6);
		textSize = typedArray.getInt(7, 0);
	}

	@Override
	protected int getLayout() {
		return R.layout.k_button_item;
	}

	@Override
	protected void onFinishInflate() {

		valueView = (TextView) findViewById(R.id.value);
		summaryView = (TextView) findViewById(R.id.summary);
		if (!TextUtils.isEmpty(text)) {
			valueView.setVisibility(View.VISIBLE);
			valueView.setSingleLine(true);
			valueView.setText(text);
			// 设置textSize
			if (0 != textSize) {
				valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			}

		}
		super.onFinishInflate();
	}

	public void setContent(int id) {
		setValue(id);
	}

	public void setContent(String text) {
		setValue(text);
	}

	public void setContentBg(int resid) {
		valueView.setBackgroundResource(resid);
	}

	public void setContentTextColor(int res) {
		valueView.setTextColor(getResources().getColor(res));
	}

	@Override
	public void setEnabled(boolean enable) {
		if (enable) {
			valueView.setTextColor(Color.WHITE);
		} else {
			valueView.setTextColor(Color.GRAY);
		}
		valueView.setEnabled(enable);
		super.setEnabled(enable);
	}

	public void setIsSummaryVisible(boolean isSummaryVisible) {
		if (isSummaryVisible) {
			summaryView.setVisibility(View.VISIBLE);
		} else {
			summaryView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setSummary(String summary) {
		summaryView.setText(summary);
	}

	/**
	 * Resolves a string resource id and stores the result through the String overload. After any
	 * setter, text therefore matches what the value view shows.
	 */
	public void setValue(int id) {
		String txt = getContext().getString(id);
		setValue(txt);
	}

	public void setValue(String text) {
		this.text = text;
		valueView.setText(text);
	}
}
