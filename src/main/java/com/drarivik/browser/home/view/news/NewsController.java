/*
 * Keeps a per-tab news navigation history of stages (home, list, details, last-home) in back and
 * forward lists. It also drives the slide animations of the home view and of a news-list view
 * hosted in a container inserted into the browser layout. The public execute methods act only when
 * the tab is the current one and has history; they delegate to goBack, goForward or goHome, which
 * move a stage between the two lists, animate the views and fill a StageResult. The caller passes
 * that StageResult to commitStageResult to notify the listener. openNewsList and openNewsDetail
 * push a new stage and notify the listener at once. Most per-tab methods call checkTab first, so a
 * history is created on first use.
 */
package com.drarivik.browser.home.view.news;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.LanguageCountry;
import com.drarivik.browser.home.view.HomeView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.BrowserMainView;
import com.news.base.NewsLogger;
import com.news.news.NewsItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Owns the news container, the cached home view and the current list view, plus one TabHistory per
 * tab in mTabs.
 */
public class NewsController {

    /**
     * Used as the log tag, and also inside the start-report log message.
     */
    private static final String TAG = "NewsController";
    
    public static void clearNewsReport() {
    }
    
    /**
     * onOpenAndShowTab is sent from executeOpenPage before switchTab runs, onCurrentStageChanged
     * from changeStage, and onSwitchTab from switchTab.
     */
    public interface ControllerListener {
        void onOpenAndShowTab(WebTab tab);
        void onCurrentStageChanged(WebTab tab, Action action, Stage prev, Stage now);
        void onSwitchTab(WebTab tab);
    }
    
    /**
     * LAST_HOME is the stage goHome pushes, which keeps it apart from the starting HOME stage;
     * executeOpenPage wipes a tab's history when its current stage is LAST_HOME.
     */
    public static enum Stage {
        HOME,
        LIST,
        DETAILS,
        LAST_HOME
    }
    
    public static enum Action {
        BACK,
        FORWARD,
        HOME
    }
    
    /**
     * Holds one computed transition so the caller can deliver it later through commitStageResult.
     * Fields are filled only when a move actually runs; otherwise they stay null and the listener
     * receives nulls.
     */
    public static class StageResult {
        public WebTab mTab;
        public Action mAction;
        public Stage mPrev;
        public Stage mNow;
    }
    
    /**
     * mBackList works as a stack whose top is the last element, and it holds the stages entered so
     * far. mForwardList holds the stages popped by goBack, with the next one to replay at the end.
     * mCurStage is the stage now shown, and it starts at HOME with both lists empty.
     */
    private final class TabHistory {
        public TabHistory() {
            this.mBackList = new ArrayList<Stage>();
            this.mForwardList = new ArrayList<Stage>();
            this.mCurStage = Stage.HOME;
        }
        
        public List<Stage> mBackList;
        public List<Stage> mForwardList;
        public Stage mCurStage;
        /**
         * Set by startReport to the news item being reported for this tab.
         */
        public NewsItem mCurNews;
    }
    
    private MainController mMainController;
    /**
     * Inflated again on every openNewsList call, and set to null when the current tab is closed.
     */
    private HomeView mNewsListView;
    private HomeView mHomeView;
    /**
     * Created lazily by initNewsContainer on the first openNewsList call, then reused;
     * clearHistory and closeTab empty it.
     */
    private HomeView mNewsContainer;
    private BrowserMainView mNewsLayout;
    /**
     * The tab whose news views occupy the container. The execute methods do nothing for any other
     * tab, and goHome always works on this tab.
     */
    private WebTab mTab;
    /**
     * Entries are created by checkTab and removed only in closeTab.
     */
    HashMap<WebTab, TabHistory> mTabs;
    private ControllerListener mControllerListener;
    
    /**
     * initHomeView caches the home view if the layout already contains it; if not, later
     * initHomeView calls retry the lookup.
     */
    public NewsController(BrowserMainView layout, MainController mainController) {
        mTabs = new HashMap<WebTab, TabHistory>();
        mNewsLayout = layout;
        mMainController = mainController;
        initHomeView();
    }
    
    /******************************** 逻辑变化 *******************************/
    
    /**************************************************************************
     * TabHistory, fetch data mapping to WebTab, if the specific item is null
     * which means that there is none, then create one for mapping.
     **************************************************************************/
    public void checkTab(WebTab tab) {
        // A missing key yields null, so each tab gets one empty history starting at HOME the first
        // time it is seen.
        if(mTabs.get(tab) == null) {
            mTabs.put(tab, new TabHistory());
        }
    }

    /**************************************************************************
     * change the stage and notify
     **************************************************************************/
    private void changeStage(WebTab tab, Action action, Stage prev, Stage now) {
        // The listener is optional, and without one stage changes go unreported.
        if(mControllerListener != null) {
            mControllerListener.onCurrentStageChanged(tab, action, prev, now);
        }
    }
    

    /**************************************************************************
     * if it's in home, should check whether there is an item that's back+
     * or not
     **************************************************************************/
    public boolean isHomePage(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // The tab counts as on the home page when nothing has been pushed, or when the top is HOME
        // or LAST_HOME. For example, back [LIST] gives false, and back [LIST, LAST_HOME] gives
        // true.
        return (item.mBackList.size() == 0 ||
        		item.mBackList.get(item.mBackList.size() - 1) == Stage.HOME ||
        		item.mBackList.get(item.mBackList.size() - 1) == Stage.LAST_HOME);
    }

    /**************************************************************************
     * true if there is an item whose status is BACK
     **************************************************************************/
    public boolean canGoBackward(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        return item.mBackList.size() > 0;
    }

    /**************************************************************************
     * true if there is a forward stage that can be reached
     **************************************************************************/
    public boolean canGoForward(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean result = false;
        if(item.mForwardList.size() > 0) {
            Stage last = item.mForwardList.get(item.mForwardList.size() - 1);
            // A DETAILS entry counts only when the tab reports history entries, while any other
            // stage always counts. For example, forward [LIST] gives true, and forward [DETAILS]
            // on a tab without entries gives false.
            if(last == Stage.DETAILS && tab.hasHistoryEntries()) {
                result = true;
            } else if(last != Stage.DETAILS) {
                result = true;
            }
        }
        return result;
    }

    /**************************************************************************
     * Back to originations
     **************************************************************************/
    private boolean goBack(WebTab tab, boolean animate, StageResult result) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean jump = false;
        Stage last, prev = null;
        
        // Requires a non-empty back list; executeBack and clearHistory both check this before
        // calling.
        int index = item.mBackList.size() - 1;
        last = item.mBackList.get(index);
       
        // Popping LIST slides the list out to the right and the home view in from the left, and
        // this is the only case that returns true.
        if(last == Stage.LIST) {
            // switch to previous
            // hide list
            if(animate && mNewsListView != null)
                mNewsListView.outToRightAnim();
            initHomeView();
           if(animate &&  mHomeView != null)
            mHomeView.enterFromLeftAnim();
            if(mNewsListView != null) {
               
            }
            prev = Stage.HOME;
            jump = true;
        } else if(last == Stage.DETAILS) {
            // hide details, show list or home
            if(index == 0 || item.mBackList.get(index - 1) == Stage.HOME) {
                initHomeView();
              if(animate &&  mHomeView != null)
                mHomeView.enterFromLeftAnim();
                prev = Stage.HOME;
            } else {
                // back to list
                if(animate && mNewsListView != null)
                    mNewsListView.enterFromLeftAnim();
                prev = Stage.LIST;
            }
        } else if(last == Stage.HOME || last == Stage.LAST_HOME) {
            // For a home top, the stage below decides the destination, so at least one entry must
            // sit beneath it. If that entry is neither LIST nor DETAILS, the new stage stays null.
            Stage before = item.mBackList.get(index - 1);
            if(before == Stage.LIST) {
                if(animate && mNewsListView != null)
                    mNewsListView.enterFromLeftAnim();
                prev = Stage.LIST;
            } else if(before == Stage.DETAILS) {
                prev = Stage.DETAILS;
            }
            
            initHomeView();
            if(animate && mHomeView != null)
                mHomeView.outToRightAnim();
        }
        // Moves the popped stage onto the forward list so goForward can replay it.
        item.mBackList.remove(last);
        item.mForwardList.add(last);
        
        if(mNewsContainer != null) {
            mNewsContainer.setVisibility(View.VISIBLE);
        }
        
        result.mTab = tab;
        result.mAction = Action.BACK;
        // mPrev records the stage before the move and mNow the new stage, and only then is
        // mCurStage updated. For example, back [LIST] with current stage LIST gives mNow HOME and
        // forward [LIST].
        result.mPrev = item.mCurStage;
        result.mNow = prev;
        item.mCurStage = prev;
        return jump;
    }

    /**************************************************************************
     * Forward to the last stage of the forward list
     * 
     **************************************************************************/
    private boolean goForward(WebTab tab, boolean animate, StageResult result) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean jump = false;
        // Requires a non-empty forward list; executeForward checks this before calling.
        int index = item.mForwardList.size() - 1;
        Stage last = item.mForwardList.get(index);
        // Replaying LIST slides the list in from the right and the home view out to the left, and
        // returns true.
        if(last == Stage.LIST) {
            // show list page and hide others if any
            if(animate && mNewsListView != null)
                mNewsListView.enterFromRightAnim();
            initHomeView();
            if(animate && mHomeView != null)
                mHomeView.outToLeftAnim();
            jump = true;
        } else if(last == Stage.DETAILS) {
            if(mNewsListView != null) {
                // An empty back list means details were opened from home, so the list is hidden
                // and the home view slides out to the left.
                if(item.mBackList.size() == 0) {
                    if(mNewsListView != null) 
                        mNewsListView.setVisibility(View.GONE);
                    // home -> home
                    // hide home
                    initHomeView();
                    if(animate && mHomeView != null)
                        mHomeView.outToLeftAnim();
                } else {
                    Stage prev = item.mBackList.get(item.mBackList.size() - 1);
                    if(prev == Stage.LIST) {
                        // list -> list
                        if(animate && mNewsListView != null)
                            mNewsListView.outToLeftAnim();
                    }
                
                }
            }
            
        } else if(last == Stage.HOME || last == Stage.LAST_HOME) {
            // Reads the back-list top to learn what is being left, so the back list must not be
            // empty here.
            Stage prev = item.mBackList.get(item.mBackList.size() - 1);
            if(prev == Stage.LIST) {
                if(animate && mNewsListView != null)
                    mNewsListView.outToLeftAnim();
                // Leaving the list is the case that returns true; otherwise the list is hidden
                // without animation.
                jump = true;
            } else {
                if(mNewsListView != null)
                    mNewsListView.setVisibility(View.GONE);
            }
            initHomeView();
            if(animate && mHomeView != null)
                mHomeView.enterFromRightAnim();
        }
        // Puts the replayed stage back on top of the back list, which reverses goBack.
        item.mForwardList.remove(last);
        item.mBackList.add(last);
        
        if(mNewsContainer != null) {
            mNewsContainer.setVisibility(View.VISIBLE);
        }
        
        result.mTab = tab;
        result.mAction = Action.FORWARD;
        result.mPrev = item.mCurStage;
        result.mNow = last;
        item.mCurStage = last;
        return jump;
    }
    
    /**************************************************************************
     * Go home from everywhere
     * 
     **************************************************************************/
    private boolean goHome(StageResult result) {
        // Works on mTab rather than on a parameter; executeHome calls this only when its tab
        // equals mTab and has back history.
        checkTab(mTab);
        TabHistory item = mTabs.get(mTab);
        boolean jump = false;
        Stage last = item.mBackList.get(item.mBackList.size() - 1);
        // A LIST top slides the list out and returns true; any other top just hides the list.
        if(last == Stage.LIST) {
            // animation
            mNewsListView.outToLeftAnim();
            jump = true;
        } else {
            if(mNewsListView != null)
                mNewsListView.setVisibility(View.GONE);
        }
        
        initHomeView();
        mHomeView.enterFromRightAnim();
        // LAST_HOME is pushed instead of clearing the back list, so Back can still return to the
        // earlier stage, and the forward list is cleared because a new branch starts here. For
        // example, back [LIST] becomes [LIST, LAST_HOME], and a later goBack finds LIST below and
        // shows the list.
        item.mBackList.add(Stage.LAST_HOME);
        item.mForwardList.clear();
        
        result.mTab = mTab;
        result.mAction = Action.HOME;
        result.mPrev = item.mCurStage;
        result.mNow = Stage.LAST_HOME;
        item.mCurStage = Stage.LAST_HOME;
        return jump;
    }
    
    public Stage getCurPage(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        return item.mCurStage;
    }
    
    public Stage getNextPage(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // Returns null when there is no forward stage.
        Stage next = null;
        int index = item.mForwardList.size() - 1;
        if(index >= 0) {
            next = item.mForwardList.get(index);
        }
        return next;
    }
    
    public void clearHistory(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // Each non-animated goBack pops one entry, so the loop ends. Each result is committed at
        // once, so the listener sees every step.
        while(!item.mBackList.isEmpty()) {
            StageResult result = new StageResult();
            goBack(tab, false, result);
            commitStageResult(result);
        }
        // goBack moved every popped stage onto the forward list, so this drops them all.
        item.mForwardList.clear();
        
        // Without a container there is nothing to clear; otherwise its views go and it is hidden
        // until openNewsList fills it again.
        if(mNewsContainer != null) {
            mNewsContainer.removeAllViews();
            mNewsContainer.setVisibility(View.GONE);
        }
    }
    
    public void closeTab(WebTab tab, int index) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // Only the current tab releases the shared views, and every tab loses its history entry.
        if(tab == mTab) {
            if(mNewsContainer != null) {
                mNewsContainer.removeAllViews();
            }
            mNewsListView = null;
            mTab = null;
        }
        mTabs.remove(tab);
    }
    
    public void commitStageResult(StageResult result) {
        changeStage(result.mTab, result.mAction, result.mPrev, result.mNow);
    }
    
    public void setTab(WebTab tab) {
        mTab = tab;
    }
    
    public WebTab getTab() {
        return mTab;
    }
    
    /**
     * Clears the forward list, tells the listener, switches from mTab to this tab, and wipes the
     * history if the tab was on LAST_HOME.
     */
    public void executeOpenPage(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        item.mForwardList.clear();  // clear the ward list whatever the page is
        if(mControllerListener != null) {
            mControllerListener.onOpenAndShowTab(tab);
        }
        
        switchTab(mTab, tab);
        if(item.mCurStage == Stage.LAST_HOME) {
            clearHistory(tab);
        }
    }
    
    /**
     * This overload commits at once; the overload taking a StageResult leaves committing to the
     * caller.
     */
    public boolean executeBack(WebTab tab) {
        StageResult result = new StageResult();
        boolean jump = executeBack(tab, result);
        commitStageResult(result);
        return jump;
    }
    
    public boolean executeBack(WebTab tab, StageResult result) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean jump = false;
        // When the tab isn't current or has no back history, this returns false and leaves result
        // untouched.
        if(mTab == tab && item.mBackList.size() > 0) {
            jump = goBack(tab, true, result);
        }
        
        return jump;
    }
    
    public boolean executeForward(WebTab tab, StageResult result) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean jump = false;
                
        if(mTab == tab && item.mForwardList.size() > 0) {
            jump = goForward(tab, true, result);
        }
        return jump;
    }
    
    public boolean executeHome(WebTab tab, StageResult result) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean jump = false;
        
        // goHome reads the back-list top, so it runs only when the back list is not empty.
        if(mTab == tab && item.mBackList.size() > 0) {
            jump = goHome(result);
        }
        return jump;
    }
    
    public void openNewsList(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // The listener is told before any state changes, with the stage the tab was in as the
        // previous one.
        changeStage(tab, Action.FORWARD, item.mCurStage, Stage.LIST);
        
        item.mCurStage = Stage.LIST;
        
        mTab = tab;
        // Opening the list starts a fresh history: after this call the back list is [LIST] and the
        // forward list is empty.
        item.mBackList.clear();
        item.mForwardList.clear();
        if(mNewsContainer == null) {
            initNewsContainer();
        }
        
        
        // A new list view is inflated every time and replaces whatever the container held.
        mNewsListView = (HomeView)LayoutInflater.from(mMainController.getContext()).inflate(
                R.layout.layout_newslist, null);
        mNewsContainer.removeAllViews();
        mNewsContainer.addView(mNewsListView);
        mNewsContainer.setVisibility(View.VISIBLE);
        mNewsListView.enterFromRightAnim();
        initHomeView();
        mHomeView.outToLeftAnim();
        item.mBackList.add(Stage.LIST);
    }
    
    public void openNewsDetail(WebTab tab, NewsItem news) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        // Notifies the listener first, then records DETAILS as the current stage.
        changeStage(tab, Action.FORWARD, item.mCurStage, Stage.DETAILS);
        item.mCurStage = Stage.DETAILS;
        
		// The article itself opens as a browser tab entry through the main controller taken from
		// the BrowserActivity instance.
		MainController controller = BrowserActivity.getInstance().getMainController();
		if(controller != null) {
			controller.openTabWithEntry(new UrlEntity(news.getUrl()), 4, 1);
		}
		
        // Opening from home drops both lists, while opening from the list keeps the back list so
        // Back returns to the list. For example, back [LIST] becomes [LIST, DETAILS], and from
        // home the result is [DETAILS].
        if(isHomePage(tab)) {
            // home -> details
            // hide home
            item.mForwardList.clear();
            item.mBackList.clear();
            initHomeView();
            mHomeView.outToLeftAnim();
            if(mNewsListView != null)
                mNewsListView.setVisibility(View.GONE);
            
        } else {
            item.mForwardList.clear(); //clear forward list because a new one has added;
            
            if(mNewsListView != null)
                mNewsListView.outToLeftAnim();
            
        }
        item.mBackList.add(Stage.DETAILS);
        
    }
    
    private void initHomeView() {
        // Caches the first successful lookup, and a null result is retried on the next call.
        if(mHomeView == null) {
            mHomeView = (HomeView) mNewsLayout.findViewById(R.id.home_view);
        }
    }
    
    private void initNewsContainer() {
        mNewsContainer = new HomeView(mMainController.getContext(), null);
        setMarginTop(mNewsContainer);
        // Inserts the container at the menu view's index, placing it before the menu view among
        // the layout's children.
        int index = mNewsLayout.indexOfChild(mNewsLayout.findViewById(R.id.menu_view));
        mNewsLayout.addView(mNewsContainer, index);
    }
    
    public static boolean isModuleAvailable(Context context) {
        // Both the news preference and a US English locale are required.
        return PrefSettingsModel.getInstance().isShowHomeNews() && LanguageCountry.isUsEnglishLocale(context);
    }

    public boolean needToResetButtonsStatus(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        boolean result = false;
        // True only for the current tab when it has any back or forward history.
        if(mTab == tab && (item.mBackList.size() > 0 || item.mForwardList.size() > 0)) {
            result = true;
        }
        return result;
    }
    
    public void switchTab(WebTab lastTab, WebTab nowTab) {
            if(mNewsContainer != null) {
                // The container is shown only when the tab switched to is the one that owns it.
                if(nowTab != mTab) {
                    mNewsContainer.setVisibility(View.GONE);
                } else {
                    mNewsContainer.setVisibility(View.VISIBLE);
                }
            }
            
        if(mControllerListener != null) {
            mControllerListener.onSwitchTab(nowTab);
        }
        
        
    }
    
    public HomeView getNewsContainer() {
        return mNewsContainer;
    }
    
    public void showNewsContainer() {
        if(mNewsContainer != null) {
            mNewsContainer.setVisibility(View.VISIBLE);
        }
    }
    
    
    /******************************* Report ********************************/
    void startReport(WebTab tab, NewsItem news) {
        // Logs the tab's index from the tab controller, then records the news item on that tab's
        // history.
        NewsLogger.info(TAG, "Tab:" + mMainController.getTabController().indexOfTab(tab) + " " + TAG + " start report");
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
        Intent intent = new Intent();

        item.mCurNews = news;
    }
    
    void pauseReport(WebTab tab) {
        // Logs the tab's index from the tab controller.
        NewsLogger.info(TAG, "Tab:" + mMainController.getTabController().indexOfTab(tab) + " pause report");
        TabHistory item = mTabs.get(tab);
    }
    
    void resumeReport(WebTab tab) {
        // Logs the tab's index, then makes sure the tab has a history.
        NewsLogger.info(TAG, "Tab:" + mMainController.getTabController().indexOfTab(tab) + " resume report");
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }
    
    void stopReport(WebTab tab) {
        // Logs the tab's index, then makes sure the tab has a history.
        NewsLogger.info(TAG, "Tab:" + mMainController.getTabController().indexOfTab(tab) + " stop report");
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }
    
    /*********************************** 生命周期 ***********************************/
    
    public void onResume() {
        // Makes sure the current tab has a history, if there is a current tab.
        if(mTab != null) {
            checkTab(mTab);
            TabHistory item = mTabs.get(mTab);
        }
    }
    
    public void onPause() {
        Iterator<Map.Entry<WebTab, TabHistory>> it = mTabs.entrySet().iterator();
        for(; it.hasNext(); ) {
            Map.Entry<WebTab, TabHistory> entry = it.next();
            WebTab tab = entry.getKey();
            TabHistory item = entry.getValue();
            
        }
    }
    
    public void onDestroy() {
        KTabController controller = mMainController.getTabController();
        // Clears history for every tab the tab controller holds, so the listener gets one stage
        // change per popped entry.
        for(int i = 0; i < controller.getTabCount(); i++) {
            WebTab tab = controller.getTab(i);
            if(tab != null) {
                clearHistory(tab);
            }
        }
        if(mNewsListView != null) {
        }
    }
    
    public void onTabPause(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }
    
    public void onTabResume(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }

    public void onNewsPageResume(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }
    
    public void onNewsPagePause(WebTab tab) {
        checkTab(tab);
        TabHistory item = mTabs.get(tab);
    }
    
    
    
    /*************************** Setter ****************************/
    
    /**
     * @param controllerListener the controllerListener to set
     */
    public void setControllerListener(ControllerListener controllerListener) {
        // The listener set here receives every changeStage, open and switch notification.
        mControllerListener = controllerListener;
    }

    private void setMarginTop(View view) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Fills the parent with a top margin of address_height and a bottom margin of
        // homepage_toolbar_height, each cast from a float pixel value to int.
        lp.topMargin = (int)mMainController.getContext().getResources().getDimension(R.dimen.address_height);
        lp.bottomMargin = (int)mMainController.getContext().getResources().getDimension(R.dimen.homepage_toolbar_height);
        view.setLayoutParams(lp);
    }
}
