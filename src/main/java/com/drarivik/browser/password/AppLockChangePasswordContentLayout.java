/*
 * A RelativeLayout that, once opted in through setFitSystemWindowsSelf and while fitsSystemWindows
 * is true, adds the system window insets to its own padding, then clears fitsSystemWindows so
 * later inset passes fall through to the default handling.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AppLockChangePasswordContentLayout extends RelativeLayout {

	private boolean fitSystemWindowsSelf = false;

	public AppLockChangePasswordContentLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		boolean handled = false;
		if (fitSystemWindowsSelf && getFitsSystemWindows()) {
			// Apply the insets as extra padding on this layout
			setPadding(getPaddingLeft() + insets.left,
					getPaddingTop() + insets.top,
					getPaddingRight() + insets.right,
					getPaddingBottom() + insets.bottom);
			// Apply the insets only once
			setFitsSystemWindows(false);
		} else {
			// The opted-in branch leaves handled false, so the insets are reported as not
			// consumed.
			handled = super.fitSystemWindows(insets);
		}
		return handled;
	}

	public void setFitSystemWindowsSelf(boolean fitSystemWindows) {
		this.fitSystemWindowsSelf = fitSystemWindows;
	}

}
