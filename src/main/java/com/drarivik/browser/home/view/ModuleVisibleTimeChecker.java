/*
 * Counts how often an attached view is on screen while its parent is marked visible, and reports
 * each recount to an optional listener. OnParentVisibleChange must be called first, because scroll
 * and size updates add nothing while the parent flag is false. Each parent visibility change
 * resets the count to 1 or 0.
 */
package com.drarivik.browser.home.view;

import android.graphics.Rect;
import android.view.View;

public class ModuleVisibleTimeChecker {

	public interface IVisibleTimeChange {
		public void OnVisibleTimeChange(View v, int visibleTime);
	};

	private View mAttatchView = null;
	private int mVisibleTimes = 0;
	private IVisibleTimeChange mNotify = null;


	private boolean mParentVisible = false;

	public ModuleVisibleTimeChecker(View view)
	{
		this(view, null);
	}

	public ModuleVisibleTimeChecker(View attachView, IVisibleTimeChange notifyer)
	{
		mAttatchView = attachView;
		mNotify = notifyer;
	}

	private void OnVisibleTimeChange() {
		if (mNotify != null) {
			mNotify.OnVisibleTimeChange(mAttatchView, mVisibleTimes);
		}
	}

	private void addEnterTimes() {
		Rect r = new Rect();
		// getLocalVisibleRect is true when any part of the view is on screen. So every scroll
		// event with the view partly shown adds one, not only a fresh entry into view.
		if ( mParentVisible && mAttatchView.getLocalVisibleRect(r) ) {
			++mVisibleTimes;
			OnVisibleTimeChange();
		}
	}

	private void initEnterTimes() {
		Rect r = new Rect();
		if ( mParentVisible && mAttatchView.getLocalVisibleRect(r) ) {
			mVisibleTimes = 1;
		} else {
			mVisibleTimes = 0;
		}
		OnVisibleTimeChange();
	}


	public void OnParentVisibleChange(boolean visible) {
		mParentVisible = visible;
		if ( mAttatchView.getVisibility() == View.VISIBLE ) {
			initEnterTimes();
		}
	}

	public void OnScrollChange() {
		if ( mAttatchView.getVisibility() == View.VISIBLE ) {
			addEnterTimes();
		}
	}

	public void OnSizeChanged() {
		if ( mParentVisible ) {
			if ( mAttatchView.getVisibility() == View.VISIBLE ) {
				addEnterTimes();
			} else {
				// When the parent is visible but the view is not VISIBLE, the count drops to 0 and
				// the listener is not told.
				mVisibleTimes = 0;
			}
		}
	}

	public int VisibleTime() {
		return mVisibleTimes;
	}

	public boolean isFisrtShow() {
		return VisibleTime() == 1;
	}
}
