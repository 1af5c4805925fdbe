/*
 * Links the main browser controller to the home page view. It holds the current HomeViewBase with
 * its container, address bar and intercept views, passes visibility, layout and lifecycle changes
 * to them, and turns home-page callbacks into navigation on MainController. setHomeView has to run
 * before most other calls, because it creates both infobar containers and registers this object as
 * delegate and data-loaded listener. restoreState, saveState and showDefaultBrowserTip use
 * homeView directly. Once home data has loaded, a background task decides whether to offer the
 * default-browser tip, and that tip is shown at most once per controller.
 */
package com.drarivik.browser.view.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.View;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.content.widget.infobar.BottomInfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBarActionListener;
import com.drarivik.browser.content.widget.infobar.InfoBarContainer;
import com.drarivik.browser.content.widget.infobar.InfoBarOnShowListener;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.view.HomeView;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.view.InterceptRelativeLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.impl.AddressBar;

import java.util.Calendar;
import java.util.Vector;

public class HomePageController implements
        HomeViewDelegate,
        HomeView.OnMoveScrollStateListener,
        HomeViewBase.OnHomeDataLoadedListener{

    private final MainController mainController;

    private HomeViewBase homeView = null;

    private InfoBarContainer contentInfoBarContainer;

    private InfoBarContainer infoBarContainer;

    private BottomInfoBar defaultBrowserInfoBar;

    private InterceptRelativeLayout interceptLayout;

    private InterceptView interceptView;

    private AddressBar addressBar;

    private FrameLayout containerLayout;

    private final Context context;

    /**
     * Set when the tip is first shown, so a later data load on this controller cannot add it
     * again.
     */
    private boolean defaultBrowserTipShown = false;

    /**
     * The eligibility check reads preferences and the device's default-browser state off the UI
     * thread. The result comes back on the UI thread through onPostExecute.
     */
    private class DefaultBrowserTipTask extends
            AsyncTask<Intent, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Intent... params) {
            return shouldShowDefaultBrowserTip(params);
        }

        @Override
        protected void onPostExecute(Boolean value) {
            onTipCheckDone(value);
        }

        /**
         * Returns true only when an intent array was passed, this is not the first launch, the
         * browser is not already the default, and the stored next-show time has been reached. For
         * example, a stored time one hour in the past gives true and one an hour ahead gives
         * false.
         */
        protected Boolean shouldShowDefaultBrowserTip(Intent... params) {
            if (null == params) {
                return false;
            }

            if (BrowserPrefs.isFirstLaunch()) {
                return false;
            }

            if (DeviceUtils.isDefaultBrowser(mainController.getActivity())) {
                return false;
            }
            long nextShowTime = PrefSettingsModel.getInstance()
                    .getTripsSetDefaultOpenTime();

            if (nextShowTime <= Calendar.getInstance().getTimeInMillis()) {
               return true;
            }

            return false;
        }

        /**
         * Runs on the UI thread. Checking and setting the flag together make any second true
         * result do nothing.
         */
        protected void onTipCheckDone(Boolean value) {
            super.onPostExecute(value);
            if (value && !defaultBrowserTipShown) {
                defaultBrowserTipShown = true;
                showDefaultBrowserTip();
            }
        }
    }

    public HomePageController(MainController mainController) {
        this.mainController = mainController;
        this.context = mainController.getContext();
    }

    private void showDefaultBrowserTip() {
        // Posting to the view's queue builds and adds the infobar on the UI thread, after pending
        // view work.
        homeView.post(new Runnable() {
            @Override
            public void run() {
                // The tip is skipped when the content container already holds an infobar. The bar
                // itself is added to the separate infoBarContainer.
                if (!contentInfoBarContainer.hasCurrentInfoBar()) {
                    defaultBrowserInfoBar = new BottomInfoBar(null, context,
                            InfoBar.InfoBarType.DefaultBrowserTip);
                    // One listener object handles both the buttons and the show event; it is cast
                    // to each listener interface.
                    InfoBarActionListener listener = new InfoBarActionListener(
                            defaultBrowserInfoBar);
                    defaultBrowserInfoBar
                            .setListener((BottomInfoBar.BottomInfoBarListener) listener);
                    defaultBrowserInfoBar
                            .setShowListener((InfoBarOnShowListener) listener);
                    defaultBrowserInfoBar.setSortOrder(0x7FFFFF9B);
                    defaultBrowserInfoBar
                            .bind(BottomInfoBar.ContentMode.ONLY_CONTENT,
                                    context.getString(R.string.setting_default_browser_success),
                                    context.getString(R.string.infobar_cancel),
                                    context.getString(R.string.infobar_set), -1,
                                    null, null);
                    infoBarContainer.addInfoBar(defaultBrowserInfoBar);
                }
            }
        });

    }

    public InfoBarContainer getContentInfoBarContainer() {
        return this.contentInfoBarContainer;
    }

    public void setHomeTranslationX(float x) {
        if (null != homeView) {
            homeView.setTranslationX(x);
        }
        if (null != containerLayout) {
            containerLayout.setTranslationX(x);
        }
    }

    /**
     * The address bar is shown opposite to the container. A VISIBLE container makes the bar
     * INVISIBLE, keeping its layout space, and any other visibility shows the bar again.
     */
    public void setContainerVisibility(int visibility) {
        if (null != containerLayout) {
            containerLayout.setVisibility(visibility);
        }
        if (null != addressBar) {
            if (visibility == View.VISIBLE)
                addressBar.setVisibility(View.INVISIBLE);
            else
                addressBar.setVisibility(View.VISIBLE);
        }
    }

    public void addQuickSite(Intent intent) {
        if (null != homeView) {
            homeView.addQuickSite(intent);
        }
    }

    public void setContainerLayout(FrameLayout layout) {
        containerLayout = layout;
    }

    /**
     * Ignored when mainController or home is null, or when home is already the current view.
     * Otherwise the old view is destroyed first, and both infobar containers are rebuilt around
     * the new view's containers.
     */
    public void setHomeView(HomeViewBase home) {
        if (mainController != null) {
            if (home == null || home == homeView)
                return;
            if (homeView != null)
                homeView.onDestroy();
            homeView = home;
            homeView.setDelegate(this);

            contentInfoBarContainer = new InfoBarContainer(mainController.getActivity(), homeView.getContainer(), true);
            infoBarContainer = new InfoBarContainer(mainController.getActivity(), homeView.getInfoBarContainer(), true);

            homeView.setDataLoadedListener(this);

            // Only the HomeView subclass reports move and scroll ends back to this controller.
            if (homeView instanceof HomeView) {
                ((HomeView) homeView).setOnMoveScrollStateListener(this);
            }

        }
    }

    public void setInterceptLayout(InterceptRelativeLayout layout) {
        interceptLayout = layout;
    }

    public void setInterceptView(InterceptView view) {
        interceptView = view;
    }


    public void setAddressBar(AddressBar addressBar) {
        this.addressBar = addressBar;
    }

    public void restoreState(Object state) {
        homeView.resetState(state);
    }

    @Override
    public void onUrlSubmitted(String lastUrl) {
        mainController.openTabWithEntry(new UrlEntity(lastUrl), 0, 2);
    }

    public void updateHistory(Vector<HistoryEntry> history) {
        if(homeView != null) {
            homeView.onHistoryUpdated(history);
        }
    }

    /**
     * Showing prepares the grid for edit mode, turns on touch interception in both intercept views
     * and may rebuild the current tab. Hiding turns interception off.
     */
    @Override
    public void onVisibilityChanged(boolean bShow) {
        if (homeView != null) {
            homeView.PrepareForHomeViewGridEditMode(bShow);
        }
        if (interceptLayout != null) {
            interceptLayout.setInterceptEnabled(bShow);
        }
        if (interceptView != null) {
            interceptView.setInterceptEnabled(bShow);
        }

        if (mainController != null && bShow) {
            refreshCurrentTab();
        }

    }

    /**
     * Always returns true, whether or not a home view has been set.
     */
    public boolean setHomeData(final HomeDataManager data) {
        if (homeView != null)
            homeView.setData(data);
        return true;
    }

    public InfoBarContainer getInfoBarContainer() {
        return this.infoBarContainer;
    }

    public void setHomeTranslationY(float y) {
        if (null != homeView) {
            homeView.setTranslationY(y);
        }
        if (null != containerLayout) {
            containerLayout.setTranslationY(y);
        }
    }

    @Override
    public void onTitleChanged(String lastUrl) {
        mainController.openUrl(lastUrl);
    }

    @Override
    public void onEditModeChanged(boolean bEnter) {
        if (mainController != null) {
            mainController.setSwitching(bEnter);
        }
    }

    public Object saveState() {
        return homeView.saveState();
    }

    @Override
    public void onSearchRequested(String url) {
        mainController.openUrlFromWidget(url);
    }

    /**
     * The same flag both enters or leaves the home page and shows or hides the weather tips.
     */
    public void enterHomePage(boolean enter) {
        if (null != homeView) {
            homeView.EnterHomePage(enter);

            homeView.showWeatherTips(enter);

        }
    }

    /**
     * Renders the home view into an RGB_565 bitmap as wide as the view and as tall as the main
     * controller's content rect, or the view height when there is no main controller. Returns null
     * if the view is missing or unmeasured, the height is not positive, or drawing hits a null or
     * runs out of memory.
     */
    public Bitmap captureScreenshot() {
        if (null == homeView || homeView.getWidth() <= 0 || homeView.getHeight() <=0) {
            return null;
        }
        try {
            Rect rect = new Rect();
            int height;
            if (null != mainController) {
                mainController.getContentRect(rect);
                height = rect.height();
            } else {
                height = homeView.getHeight();
            }
            if (height <= 0) {
                return null;
            }

            Bitmap bmp = Bitmap.createBitmap(homeView.getWidth(), height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bmp);
            // The canvas is shifted down by logo_map_height before filling and drawing. The fill
            // still covers the whole bitmap, but the view is drawn that many pixels below the top
            // edge.
            canvas.translate(0, context.getResources().getDimensionPixelSize(R.dimen.logo_map_height));
            canvas.drawColor(-14669776);
            homeView.draw(canvas);

            return bmp;
        } catch (NullPointerException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    public void setDragBlocked(boolean isBlocked) {
        if (homeView != null)
            homeView.setDragGridViewBlocked(isBlocked);
    }

    public void reloadScreenShots() {
        HomeScreenShotLoadManager.getInstance().reset();
    }

    /**
     * Re-applies home mode to match private mode, then refreshes the search engine logo, the
     * home-page state and the weather tips to match the view's current visibility.
     */
    public void refreshHomeView() {
        if (null != mainController) {
            mainController.setHomePageMode(mainController.isPrivateMode());
        }
        if (null != homeView) {
            homeView.updateSearchEnginLogo(false);
            homeView.EnterHomePage(homeView.getVisibility() == View.VISIBLE);
            homeView.showWeatherTips(homeView.getVisibility() == View.VISIBLE);
        }
    }

    public void onActivityResumed() {
        if (null != homeView) {
            homeView.onActivityResume();
        }
    }

    public void onActivityPaused() {
    }

    public HomeViewBase getHomeView() {
        return homeView;
    }

    public FrameLayout getContainerLayout() {
        return containerLayout;
    }

    public void refreshWeatherTips()
    {
        if (null != homeView) {
            homeView.EnterHomePage(homeView.getVisibility() == View.VISIBLE);
            homeView.showWeatherTips(homeView.getVisibility() == View.VISIBLE);
        }
    }
    public void enableQuickAccess() {
        if (homeView != null) {
            homeView.enableQuickAccessAdd();
        }
    }

    /**
     * Returns false when no home view is set.
     */
    public boolean isGridEditMode() {
        return homeView != null ? homeView.isGridEditStatus() : false;
    }

    public void exitGridEditMode() {
        if (homeView != null) {
            homeView.resetGridEditStatus();
        }
    }

    /**
     * Only acts where DeviceUtils reports that the WebView needs a refresh. There it removes the
     * current tab's WebView and shows the tab again so the view is attached afresh.
     */
    public void refreshCurrentTab() {
        if (DeviceUtils.needsWebViewRefresh()) {
            KTabController tabController = mainController.getTabController();
            if (tabController != null) {
                WebTab tab = tabController.getCurrentTab();
                if (tab != null) {
                    mainController.removeWebView(tab);
                    mainController.showTab(tab);
                }
            }
        }
    }

    /**
     * Starts the tip check on the shared thread pool and passes the activity's launch intent.
     */
    @Override
    public void onHomeDataLoaded() {
        Logger.log("_tag", "onHomeDataLoaded");
        DefaultBrowserTipTask task = new DefaultBrowserTipTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                mainController.getActivity().getIntent());
    }

    /**
     * After a drag or scroll settles, the main controller re-applies its full-screen state.
     */
    @Override
    public void onMoveOrScrollEnd() {
        mainController.refreshFullScreen();
    }

}
