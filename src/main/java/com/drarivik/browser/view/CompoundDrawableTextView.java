/*
 * Detects taps on the left or right compound drawable and sends them to a listener. The drawables
 * are cached by each constructor and after every setter override. On ACTION_DOWN the touch x is
 * compared with each drawable's intrinsic width plus the view padding and drawablePadding.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.armorfly.premium.R;

public class CompoundDrawableTextView extends TextView {

	private Drawable[] compoundDrawables;
	/**
	 * Gap in pixels, read from a dimension resource and truncated to an int.
	 */
	private int drawablePadding;
	/**
	 * When null, touches go straight to normal TextView handling.
	 */
	private CompoundDrawableOnClickListener clickListener;

	public CompoundDrawableTextView(Context context) {
		super(context);
		initDrawableState();
	}

	public CompoundDrawableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDrawableState();
	}

	public CompoundDrawableTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initDrawableState();
	}

	public CompoundDrawableTextView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initDrawableState();
	}

	private void initDrawableState() {
		drawablePadding = (int) getResources().getDimension(
				R.dimen._1_5dp);
		compoundDrawables = getCompoundDrawables();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is tested. On a hit, the listener's return value becomes the touch
		// result and super is not called.
		if (clickListener != null && event.getAction() == MotionEvent.ACTION_DOWN) {
			if (compoundDrawables != null) {
				int i;
				for (i = 0; i < compoundDrawables.length; i++) {
					if (compoundDrawables[i] != null) {
						float viewX = event.getX();
						// Indices 1 and 3 (top and bottom) are never hit-tested.
						switch (i) {
						case 0:
							// Example: padding 10, gap 2 and a 24px drawable make any x below 36 a
							// left hit.
							if (viewX < (drawablePadding
									+ getPaddingLeft() + compoundDrawables[i]
									.getIntrinsicWidth())) {
								return clickListener.onDrawableClick(this,
										compoundDrawables[i], i);
							}
							break;
						case 2:
							// Example: width 300, right padding 10, gap 2 and a 24px drawable make
							// any x above 264 a right hit.
							if (viewX > (getWidth() - getPaddingRight()
									- drawablePadding - compoundDrawables[i]
									.getIntrinsicWidth())) {
								return clickListener.onDrawableClick(this,
										compoundDrawables[i], i);
							}
							break;
						}
					}
				}
			}
		}
		// Touches that miss both drawables, or any other action, get normal handling.
		return super.onTouchEvent(event);
	}

	public void setCompoundDrawableOnClickListener(
			CompoundDrawableOnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void setCompoundDrawables(int leftResId, int topResId,
			int rightResId, int bottomResId) {
		setCompoundDrawablesWithIntrinsicBounds(leftResId, topResId,
				rightResId, bottomResId);
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top,
			Drawable right, Drawable bottom) {
		super.setCompoundDrawables(left, top, right, bottom);
		// The cache is refreshed so that hit tests use the drawables now set.
		compoundDrawables = getCompoundDrawables();
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
			int right, int bottom) {
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		compoundDrawables = getCompoundDrawables();
	}

	@Override
	public void setCompoundDrawablesWithIntrinsicBounds(Drawable left,
			Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
		compoundDrawables = getCompoundDrawables();
	}

	/**
	 ** drawable点击事件
	 */
	public interface CompoundDrawableOnClickListener {
		/**
		 * @param direction
		 *            0 : left, 1 : top, 2 : right, 3 : bottom.
		 */
		boolean onDrawableClick(TextView clickedView, Drawable drawable,
				int direction);
	}
}
