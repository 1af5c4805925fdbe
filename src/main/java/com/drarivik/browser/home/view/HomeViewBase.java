/*
 * Abstract home-page layout that concrete home views extend. It declares the hooks the browser
 * calls on the home view: history updates, grid edit and drag state, quick-site adds, state save
 * and restore, and screenshots. It also holds the content and info-bar frame containers that
 * subclasses fill in. Resume, activity results, quick-access height and card data have do-nothing
 * defaults, so a subclass overrides them only when needed. isIncognito is a shared helper that
 * reads the current tab's private flag through the activity's main controller.
 */
package com.drarivik.browser.home.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.screen.BrowserActivity;

import java.util.ArrayList;
import java.util.Vector;

public abstract class HomeViewBase extends RelativeLayout {
    /**
     * Plain holder for a list position and a vertical scroll offset, with no behaviour of its own.
     */
    static public class State {
        public int fristVisiblePosition;
        public int scrollY;
    }

    /**
     * Assigned by subclasses; both getters return null until a subclass sets them.
     */
    protected FrameLayout mContainer;
    protected FrameLayout mInfoBarContainer;
    private HomeViewDelegate mDelegate = null;
    private OnHomeDataLoadedListener mOnDataLoadedListener = null;

    public HomeViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewGroup getContainer() {
        return mContainer;
    }

    public ViewGroup getInfoBarContainer() {
        return mInfoBarContainer;
    }

    public abstract void onHistoryUpdated(Vector<HistoryEntry> vh);

    public abstract void onDestroy();

    public abstract void setData(HomeDataManager mDataManager);

    public abstract void resetGridEditStatus();

    public abstract void showWeatherTips(boolean iscancel);

    public abstract void updateSearchEnginLogo(boolean isCurrent);

    public abstract void setDragGridViewBlocked(boolean blocked);

    public abstract boolean isGridEditStatus();

    public abstract boolean isDragGridViewBlocked();

    /**
     * Returns false unless the main controller, its tab controller and a current tab all exist;
     * otherwise it returns the current tab's own incognito flag.
     */
    protected boolean isIncognito() {
        boolean isIncognito = false;
        MainController mainController = BrowserActivity.getInstance().getMainController();
        if (mainController != null) {
            KTabController tabController = mainController.getTabController();
            if (tabController != null && tabController.getCurrentTab() != null) {
                isIncognito = tabController.getCurrentTab().isIncognito();
            }
        }
        return isIncognito;
    }

    public void onActivityResume() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public abstract void addQuickSite(Intent shortcutData);

    public abstract void PrepareForHomeViewGridEditMode(boolean isGrideditMode);

    /**
     * Default height is 0, so a view without a quick-access area adds nothing to layout math that
     * reads it.
     */
    public int getQuickAccessHeight() {
        return 0;
    }

    public abstract void enableQuickAccessAdd();

    public abstract Object saveState();

    public abstract void resetState(Object savedState);

    public abstract void setInterceptTouchEvent(boolean isIntercept);

    public abstract void EnterHomePage(boolean isEnter);

    public abstract void setMutiWinAniState(boolean isRun);

    public abstract Bitmap getScreenshotWithoutScroll();

    /**
     * Default is null rather than an empty list, so callers must null-check before iterating.
     */
    public ArrayList<TipsCardUtil.TipsCardInfo> getHomeCardData() {
        return null;
    }

    public void setDelegate(HomeViewDelegate delegate) {
        this.mDelegate = delegate;
    }

    public void setDataLoadedListener(OnHomeDataLoadedListener listener) {
        this.mOnDataLoadedListener = listener;
    }

    public interface OnHomeDataLoadedListener {
        public void onHomeDataLoaded();
    }
}
