/*
 * Makes a TextView draw fake bold when the first BoldTextView styleable attribute is set (default
 * false), keeps the values passed to setMaxLines and setSingleLine, and calls an optional listener
 * after each layout.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cmcm.res.R;

public class BoldTextView extends TextView {

	private boolean fakeBold;
	private int maxLines;
	private boolean singleLine;
	private OnLayoutListener layoutListener = null;

	public BoldTextView(Context context) {
		this(context, null);
	}

	public BoldTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.BoldTextView, defStyle, 0);
		// This index points into the BoldTextView styleable array, and defStyle is also passed to
		// obtainStyledAttributes.
		this.fakeBold = array.getBoolean(0,
				false);
		applyFakeBold();
		array.recycle();
	}

	private void applyFakeBold() {
		// Fake bold changes only the paint's stroke, not the typeface.
		getPaint().setFakeBoldText(fakeBold);
	}

	public int getMaxLinesInternal() {
		return maxLines;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs after super.onLayout, so the listener sees the finished line layout; setting null
		// removes it.
		if (layoutListener != null) {
			layoutListener.onLayoutDone(this);
		}
	}

	@Override
	public void setMaxLines(int maxLines) {
		super.setMaxLines(maxLines);
		// This only records values that pass through this setter.
		this.maxLines = maxLines;
	}

	public void setOnLayoutListener(OnLayoutListener layoutListener) {
		this.layoutListener = layoutListener;
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		this.singleLine = singleLine;
	}

	public interface OnLayoutListener {

		public void onLayoutDone(BoldTextView textView);
	}

}
