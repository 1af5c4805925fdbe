/*
 * A HomeViewBase subclass in which every override does nothing or returns a fixed default.
 * saveState and getScreenshotWithoutScroll return null, and isDragGridViewBlocked and
 * isGridEditStatus return false. So callers get no saved state, screenshot, grid editing, quick
 * sites or weather tips from this view.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.HistoryEntry;

import java.util.Vector;

public class BrowserHomeView extends HomeViewBase {

    public BrowserHomeView(Context context, AttributeSet attrs) {
        // Passes defStyle 0, so inflation from XML goes through the three-argument constructor
        // with no default style.
        this(context, attrs, 0);

    }

    public BrowserHomeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void enableQuickAccessAdd() {

    }

    @Override
    public Object saveState() {
        // Callers get null here, and resetState ignores whatever it is given.
        return null;
    }

    @Override
    public void resetState(Object o) {

    }

    @Override
    public Bitmap getScreenshotWithoutScroll() {
        return null;
    }

    @Override
    public void onHistoryUpdated(Vector<HistoryEntry> topSites) {

    }

    @Override
    public boolean isDragGridViewBlocked() {
        // Always false, and setDragGridViewBlocked stores nothing, so the drag grid never reports
        // itself as blocked.
        return false;
    }

    @Override
    public void setDragGridViewBlocked(boolean block) {

    }

    @Override
    public void updateSearchEnginLogo(boolean noload) {

    }

    @Override
    public void setData(HomeDataManager dataManager) {

    }

    @Override
    public boolean isGridEditStatus() {
        return false;
    }

    @Override
    public void PrepareForHomeViewGridEditMode(boolean enable) {

    }

    @Override
    public void resetGridEditStatus() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void addQuickSite(Intent intent) {

    }

    @Override
    public void setMutiWinAniState(boolean isInAni) {

    }

    @Override
    public void setInterceptTouchEvent(boolean bIntercept) {

    }

    @Override
    public void EnterHomePage(boolean full) {

    }

	@Override
	public void showWeatherTips(boolean mIsFirst) {
		
	}

}
