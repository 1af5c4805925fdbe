/*
 * A FrameLayout that, on KitKat and later, changes how system window insets become padding; by
 * default the bottom inset, such as the soft keyboard, is turned into bottom padding so the
 * content shrinks above it.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.drarivik.browser.utils.WindowInsetsUtils;

public class TranslucentFrameLayout extends FrameLayout {
	private boolean translucentEnabled = false;
	
	/**
	 * resize软件盘弹出是是否让内容区域所缩，默认为true，谨慎修改。
	 */
	private boolean resizeSoftInput = true;
	private boolean fitBottom = true;

	public TranslucentFrameLayout(Context context, AttributeSet set) {
		super(context, set);

		translucentEnabled = WindowInsetsUtils.isKitKatOrLater();
		setResizeSoftInputMode(true);
	}

	/**
	 * 往IME方向扩展。
	 */
	@Override
	protected boolean fitSystemWindows(Rect insets) {
		boolean b = false;
		if (translucentEnabled) {
			if (resizeSoftInput) {		
				setPadding(getPaddingLeft(), getPaddingTop(),
                        getPaddingRight(), insets.bottom);
                setFitsSystemWindows(false);
                // The bottom inset, now applied as padding, is zeroed before the remaining insets
                // are passed to super.
                insets.bottom = 0;	
			} else {
				if (!fitBottom) {
					int bottom = 0;
					// Inside this branch fitBottom is false, so the bottom padding stays as it was
					// while left and right insets are added and the top padding is replaced by the
					// top inset; returning false without calling super leaves the insets
					// unconsumed.
					if (!fitBottom) {
						bottom = 0;
					} else {
						bottom = insets.bottom;
					}
					setPadding(getPaddingLeft() + insets.left, insets.top,
							getPaddingRight() + insets.right, bottom
									+ getPaddingBottom());
					setFitsSystemWindows(false);
					return b;
				}
			}
		}
		b = super.fitSystemWindows(insets);
		
		return b;
	}
	
	/**
	 * resizeSoftInput为false时有效
	 */
	public void setFitBottomSystemWindows(boolean fitBottomSystemWindows) {
		fitBottom = fitBottomSystemWindows;
	}	
	/**
	 * resize软件盘弹出是是否让内容区域所缩，默认为true。
	 * 注意:此项一旦设为true，下面所有与translucent状态相关的设置均无效
	 * @param resizeSoftInput
	 */
	public void setResizeSoftInputMode(boolean resizeSoftInput) {
		this.resizeSoftInput = resizeSoftInput;
		// Turning the mode off does not clear a fitsSystemWindows flag set earlier, including the
		// one the constructor sets.
		if (translucentEnabled && this.resizeSoftInput) {
			setFitsSystemWindows(true);			
		}
	}
	
	
}
