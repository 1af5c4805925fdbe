package com.drarivik.browser.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.drarivik.browser.home.view.AsyncImageView;

public class AsyncColorImageView extends AsyncImageView {

	public AsyncColorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncColorImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * ACTION_UP clears the pressed tint here, before the event reaches normal touch handling. A
	 * clickable view is left pressed, so that handling performs the click and then clears it.
	 */
	@Override
	public boolean onFilterTouchEventForSecurity(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP && !isClickable())
		  setPressed(false);
		  
		return super.onFilterTouchEventForSecurity(event);
	}
	private boolean pressedState = false;

	/**
	 * Multiplies the drawable by grey while pressed. pressedState skips repeated calls. The view's
	 * own pressed state is always passed to super; with no drawable nothing else changes.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		Drawable drawable = getDrawable();
		if (null != drawable) {
			if (pressedState != pressed) {
				pressedState = pressed;
				if (pressedState) {
					drawable.setColorFilter(Color.rgb(153, 153, 153),
							PorterDuff.Mode.MULTIPLY);
				} else {
					drawable.clearColorFilter();
				}
				invalidate();
			}
		}
	}
}
