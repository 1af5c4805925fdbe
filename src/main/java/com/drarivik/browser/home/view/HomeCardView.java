/*
 * A home-page view that fills a quick-access site grid, a most-visited block with a module-manager
 * button, and a list of tip cards from HomeDataManager, inflating the last two from ViewStubs only
 * when first needed. setData pushes sites to the grid controller, history entries to the
 * most-visited adapter, then cards to the card adapter. EnterHomePage and private browsing mode
 * decide whether the most-visited part shows. Card clicks, closes and an address-bar callback
 * share one path: save preferences, clear the engine's cached card list, delete the card from the
 * provider and the adapter. Grid edit mode dims the home background, stops scrolling and switches
 * touch interception on the child layouts.
 */
package com.drarivik.browser.home.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import text.style.font.util.TextStyler;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.adapter.HomeCardAdapter;
import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.env.StringArrayMap;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.HomepageCardStats;
import com.drarivik.browser.ui.animation.SlideItemAnimator;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.view.InterceptLinearLayout;
import com.drarivik.browser.view.InterceptView;
import com.drarivik.browser.view.draggrid.DragGridView;
import com.drarivik.browser.view.draggrid.DragGridViewController;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.observable.ObservableScrollView;
import com.drarivik.toolkit.ToolkitActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class HomeCardView extends HomeViewBase implements ViewTreeObserver.OnGlobalLayoutListener,
        HomeCardAdapter.OnHomeCardClickListener {

    public static final String TAG = "TipsCardHomeView";

    private long mLastClickTime;

    /**
     * Null until checkHomeCardInit inflates the card stub; getHomeCardData and deleteCardFromDB
     * check this view or its adapter before use.
     */
    private RecyclerView mHomeCardView;

    private HomeCardAdapter mHomeCardAdapter;

    private LayoutInflater mLayoutInflater;

    private LinearLayoutManager mHomeCardManager;

    private DragGridViewController mDragGridViewController;
    private DragGridView mQuickAccessDragView;

    private InterceptLinearLayout mMostVisitLinearLayout;
    private LinearLayout mMostVisitDataLinearLayout;
    private LinearLayout mMostVisitDataEmptyLinearLayout;
    private TextView mMostVisitTitleDeleteIcon;
    private MostVisitDataAdapter mMostVisitAdapter;
    private InterceptLinearLayout mHomeModuleManager;
    private MainController.PageState mStage;
    private View mDivider;
    private InterceptView mHomeAddressBarOverlay;
    private RelativeLayout mHomeView;

    /**
     * Last value passed to EnterHomePage; it starts false, so a first EnterHomePage(false) returns
     * at once.
     */
    private boolean mIsInHomePage;
    private boolean mIsMutiWinAnimating = false;
    private boolean mInterceptTouchEvent = false;

    private InterceptLinearLayout mHomeCardLayout;
    private HomeViewDelegate mHomeViewDelegate;
    /**
     * Set only when leaving the home page, to whether private mode was on then; while true, each
     * later entry outside private mode reloads the most-visited list.
     */
    private boolean mWithPassword = false;

    private Context mContext;
    private ObservableScrollView mScrollView;

    private MainController mMainController;


    /**
     * Forwards any search-engine change to updateSearchEnginLogo as a user-made change.
     */
    private ChoiceSearchEngineController.SearchEngineChangeListener mListener = new ChoiceSearchEngineController.SearchEngineChangeListener() {
        @Override
        public void onChange(String searchEngineName, int position) {
            updateSearchEnginLogo(true);
        }
    };
    /**
     * Notified by setData after grid sites and most-visited data are applied but before the tip
     * cards are set.
     */
    private OnHomeDataLoadedListener mOnDataLoadedListener;

    public HomeCardView(Context context,
                        AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

    }

    /**
     * Runs its body again whenever either the list or its adapter is still null. The list gets a
     * vertical LinearLayoutManager, a slide animator and an adapter that reports clicks and closes
     * back to this view.
     */
    private void checkHomeCardInit() {
        if (mHomeCardView == null ||
                mHomeCardAdapter == null) {
            // Once a ViewStub is inflated it is replaced in the hierarchy, so this lookup returns
            // null on later passes and inflate is skipped.
            ViewStub viewStub = (ViewStub) findViewById(R.id.vs_card_list_layout);
            if (viewStub != null) {
                viewStub.inflate();
            }
            mHomeCardView = (RecyclerView) findViewById(R.id.card_list);
            mHomeCardLayout = (InterceptLinearLayout) findViewById(R.id.card_list_layout);
            mHomeCardManager = new LinearLayoutManager(mContext, OrientationHelper.VERTICAL, false);
            mHomeCardView.setLayoutManager(mHomeCardManager);
            mHomeCardView.setHasFixedSize(false);
            // With nested scrolling off, the list does not dispatch nested scroll events to its
            // scrolling parent.
            mHomeCardView.setNestedScrollingEnabled(false);
            SlideItemAnimator itemAnimator = new SlideItemAnimator(
                    new AccelerateDecelerateInterpolator());
            mHomeCardView.setItemAnimator(itemAnimator);
            // Applies to removeCard, which runs either at once or after a card's close animation
            // in deleteCardFromDB.
            mHomeCardView.getItemAnimator().setRemoveDuration(500L);
            mHomeCardAdapter = new HomeCardAdapter(mContext);
            mHomeCardAdapter.setClickListener(this);
            mHomeCardView.setAdapter(mHomeCardAdapter);
        }
    }

    /**
     * Must run before mMostVisitAdapter, mHomeModuleManager or mDivider is touched;
     * setMostVisitData and EnterHomePage call it first. It inflates the stub and wires the title
     * delete icon and the module-manager button.
     */
    private void checkMostVisitViewInit() {
        if (mMostVisitLinearLayout == null || mHomeModuleManager == null) {
            ViewStub viewStub = (ViewStub) findViewById(R.id.most_visit_stub);
            if (viewStub != null) {
                viewStub.inflate();
            }
            mMostVisitLinearLayout = (InterceptLinearLayout) findViewById(R.id.ll_most_visit_content);
            mMostVisitDataLinearLayout = (LinearLayout) mMostVisitLinearLayout.findViewById(
                    R.id.most_visited_items);
            mMostVisitDataEmptyLinearLayout = (LinearLayout) mMostVisitLinearLayout.findViewById(
                    R.id.most_visited_empty);
            TextView titleTextView = (TextView) mMostVisitLinearLayout.findViewById(R.id.title_text);
            TextStyler.applyStyle(getContext(), titleTextView);
            mDivider = findViewById(R.id.no_visit_divider);
            mMostVisitTitleDeleteIcon = (TextView) mMostVisitLinearLayout.findViewById(R.id.title_right_img);
            // Each tap opens a two-button confirm dialog and reports the stats event whether or
            // not the user goes on to clear.
            mMostVisitTitleDeleteIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    SmartDialog smartDialog = new SmartDialog(getContext());
                    String[] items = new String[]{
                            getResources().getString(R.string.clear_all_most_visit_clear),
                            getResources().getString(R.string.clear_all_most_visit_cancel),};
                    smartDialog.showDialogByType(
                            1,
                            getResources().getString(R.string.clear_all_most_visit_content),
                            new String[]{ },
                            items);
                    smartDialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
                        @Override
                        public void onDialogClosed(int clickPos, boolean[] whichChoice) {
                            // Position 0 is the first entry of items, the clear label; the cancel
                            // button leaves everything as it was.
                            if (clickPos == 0) {
                                // The empty placeholder is shown and the delete icon disabled
                                // before the adapter is cleared.
                                mMostVisitDataLinearLayout.setVisibility(GONE);
                                mMostVisitDataEmptyLinearLayout.setVisibility(VISIBLE);
                                setMostVisitedTitleEnable(false);

                                mMostVisitAdapter.clearAllMostVisit();
                            }
                        }
                    });

                    smartDialog.showWithDelay();

                    HashMap<String, String> map = new HashMap<>();
                    map.put("action", "9");
                    map.put("page", "1");
                    map.put("types", "0");
                    StatsReporter.reportEvent("armorfly_browsing_page_operation", map);
                }
            });

            // The adapter takes mHomeViewDelegate as it is at this moment; a later setDelegate
            // call passes the new value on to it.
            mMostVisitAdapter = new MostVisitDataAdapter(mContext, mMostVisitDataLinearLayout, null);
            mMostVisitAdapter.setHomeViewDelegate(mHomeViewDelegate);

            mHomeModuleManager = (InterceptLinearLayout) findViewById(R.id.home_module_manager);
            // Opens the toolkit screen with the home settings layout; the cast requires the view's
            // context to be an Activity.
            mHomeModuleManager.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ToolkitActivity.startToolkit(
                            (Activity) mContext, R.layout.home_setting_activity);
                    HashMap<String, String> map = new HashMap<>();
                    map.put("action", "10");
                    map.put("page", "1");
                    map.put("types", "0");
                    StatsReporter.reportEvent("armorfly_browsing_page_operation", map);
                }
            });
        }
    }

    @Override
    public boolean isGridEditStatus() {
        return mDragGridViewController != null && mDragGridViewController.isSitesEditing();
    }

    /**
     * Returns the controller's edit mode, as set by setDragGridViewBlocked; false when no grid was
     * found in onFinishInflate.
     */
    @Override
    public boolean isDragGridViewBlocked() {
        if (mDragGridViewController != null) {
            return mDragGridViewController.isEditMode();
        }
        return false;
    }

    @Override
    public void resetGridEditStatus() {
        if (mDragGridViewController != null) {
            mDragGridViewController.resetDrag();
        }
    }

    @Override
    public void setInterceptTouchEvent(boolean interceptTouchEvent) {
        this.mInterceptTouchEvent = interceptTouchEvent;
    }

    public void setMainController(MainController mainController) {
        this.mMainController = mainController;
    }


    /**
     * A null manager changes nothing, not even visibility. Otherwise the view is made visible only
     * after all three parts have been given their data.
     */
    @Override
    public void setData(HomeDataManager homeData) {
        if (null == homeData) {
            return;
        }
        if (mDragGridViewController != null) {
            mDragGridViewController.setSites(homeData.getPrimaryItems());
        }
        setMostVisitData(homeData.getModelItems());
        if (mOnDataLoadedListener != null) {
            mOnDataLoadedListener.onHomeDataLoaded();
        }
        setHomeCardData(homeData.getTipsCards());
        setVisibility(VISIBLE);
    }

    /**
     * A null or empty list returns before checkHomeCardInit, so the stub stays uninflated and any
     * cards already in the adapter stay as they are.
     */
    private void setHomeCardData(List<TipsCardUtil.TipsCardInfo> data) {
        if (isNeedShowCardList(data)) {
            checkHomeCardInit();
            mHomeCardAdapter.setCards(data);
        }
    }

    /**
     * Private mode returns before any inflation. Otherwise the module manager is shown and the
     * isShowHomeMostVisit preference picks the layout: on shows the section and hides the divider,
     * off hides the section and shows the divider. With the section on, null or zero entries show
     * the empty placeholder with the delete icon disabled; one or more show the items with it
     * enabled.
     */
    private void setMostVisitData(Vector<HistoryEntry> historyEntries) {
        if (BrowserModeUtil.isPrivateBrowsingMode()) {
            return;
        }

        checkMostVisitViewInit();

        if (mMostVisitAdapter == null) {
            return;
        }

        mHomeModuleManager.setVisibility(VISIBLE);
        if (PrefSettingsModel.getInstance().isShowHomeMostVisit()) {
            mMostVisitLinearLayout.setVisibility(VISIBLE);
            mDivider.setVisibility(GONE);
            if (historyEntries != null) {
                if (historyEntries.size() == 0) {
                    mMostVisitDataLinearLayout.setVisibility(GONE);
                    mMostVisitDataEmptyLinearLayout.setVisibility(VISIBLE);
                    setMostVisitedTitleEnable(false);
                } else {
                    mMostVisitDataLinearLayout.setVisibility(VISIBLE);
                    mMostVisitDataEmptyLinearLayout.setVisibility(GONE);
                    setMostVisitedTitleEnable(true);
                }
            } else {
                mMostVisitDataLinearLayout.setVisibility(GONE);
                mMostVisitDataEmptyLinearLayout.setVisibility(VISIBLE);
                setMostVisitedTitleEnable(false);
            }
        } else {
            mMostVisitLinearLayout.setVisibility(GONE);
            mDivider.setVisibility(VISIBLE);
        }
        // The adapter gets the entries even when the section is hidden, so EnterHomePage can later
        // decide from its count.
        mMostVisitAdapter.setData(historyEntries);
        mMostVisitAdapter.notifyDataSetChanged();
    }

    /**
     * Enabled gives the icon white text and lets it take clicks; disabled greys it and blocks
     * clicks. Nothing happens before the most-visited stub is inflated.
     */
    private void setMostVisitedTitleEnable(boolean enabled) {
        if (mMostVisitTitleDeleteIcon != null) {
            if (enabled) {
                mMostVisitTitleDeleteIcon.setEnabled(true);
                mMostVisitTitleDeleteIcon.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                mMostVisitTitleDeleteIcon.setEnabled(false);
                mMostVisitTitleDeleteIcon.setTextColor(Color.parseColor("#969696"));
            }
        }
    }


    /**
     * Null until the first non-empty card list has built the adapter.
     */
    @Override
    public ArrayList<TipsCardUtil.TipsCardInfo> getHomeCardData() {
        return mHomeCardAdapter == null ? null : mHomeCardAdapter.getCards();
    }

    private boolean isNeedShowCardList(List<TipsCardUtil.TipsCardInfo> homeData) {
        boolean isShow = true;
        if (homeData == null || homeData.isEmpty()) {
            isShow = false;
        }
        return isShow;
    }

    /**
     * true stops the scroll view, lets the address-bar overlay intercept touches, darkens the home
     * background with black_60 and switches each child layout; false undoes all of it with a
     * transparent background. Any view not found or not yet inflated is skipped.
     */
    @Override
    public void PrepareForHomeViewGridEditMode(boolean mode) {
        if (mScrollView != null) {
            mScrollView.setScrollEnabled(!mode);
        }

        if (mHomeAddressBarOverlay != null) {
            mHomeAddressBarOverlay.setInterceptEnabled(mode);
        }

        if (mHomeView != null) {
            int colorId = mode ? R.color.black_60 : R.color.transparent;
            mHomeView.setBackgroundColor(getContext().getResources().getColor(colorId));
        }

        if (mMostVisitLinearLayout != null) {
            mMostVisitLinearLayout.PrepareForHomeViewGridEditMode(mode);
        }

        if (mHomeModuleManager != null) {
            mHomeModuleManager.PrepareForHomeViewGridEditMode(mode);
        }

        if (mHomeCardLayout != null) {
            mHomeCardLayout.PrepareForHomeViewGridEditMode(mode);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityResume() {
    }

    /**
     * Does nothing if no site grid was found in onFinishInflate.
     */
    @Override
    public void addQuickSite(final Intent data) {
        if (mDragGridViewController != null) {
            mDragGridViewController.addSiteFromIntent(data);
        }
    }

    @Override
    public void setMutiWinAniState(boolean isMutiWinAnimating) {
        this.mIsMutiWinAnimating = isMutiWinAnimating;
    }

    /**
     * Repeated calls with the same value return early. Example: leaving while private sets
     * mWithPassword true; a later non-private entry shows the section from the adapter's current
     * count, then reloads it from up to 6 top suggestions through setMostVisitData. Entering while
     * private only hides the most-visited views and the module manager.
     */
    @Override
    public void EnterHomePage(boolean enter) {
        if (enter == mIsInHomePage) {
            return;
        }

        mIsInHomePage = enter;

        boolean isPrivateMode = BrowserModeUtil.isPrivateBrowsingMode();
        if (!enter) {
            mWithPassword = isPrivateMode;
        }

        if (enter) {
            if (isPrivateMode) {
                setMostVistedRelatedGone();
                return;
            }

            checkMostVisitViewInit();
            mHomeModuleManager.setVisibility(VISIBLE);
            if (mMostVisitLinearLayout != null) {
                if (PrefSettingsModel.getInstance().isShowHomeMostVisit()) {
                    mMostVisitLinearLayout.setVisibility(VISIBLE);
                    mDivider.setVisibility(GONE);
                    // The count comes from the last entries stored by setMostVisitData, even if
                    // the section was hidden at that time.
                    if (mMostVisitAdapter.getCount() > 0) {
                        mMostVisitDataLinearLayout.setVisibility(VISIBLE);
                        mMostVisitDataEmptyLinearLayout.setVisibility(GONE);
                        setMostVisitedTitleEnable(true);
                    } else {
                        mMostVisitDataLinearLayout.setVisibility(GONE);
                        mMostVisitDataEmptyLinearLayout.setVisibility(VISIBLE);
                        setMostVisitedTitleEnable(false);
                    }
                } else {
                    mMostVisitLinearLayout.setVisibility(GONE);
                    mDivider.setVisibility(VISIBLE);
                }

                if (mWithPassword) {
                    Vector<HistoryEntry> entries = UrlSuggestionQuery.loadTopSuggestions(
                            BrowserEngine.getAppContext(), 6);
                    setMostVisitData(entries);
                }
            }
        }
    }

    /**
     * Unlike the preference-off case, the divider is hidden too, so nothing of the most-visited
     * area stays on screen.
     */
    private void setMostVistedRelatedGone() {
        if (mMostVisitLinearLayout != null) {
            mMostVisitLinearLayout.setVisibility(GONE);
        }

        if (mDivider != null) {
            mDivider.setVisibility(GONE);
        }

        if (mHomeModuleManager != null) {
            mHomeModuleManager.setVisibility(GONE);
        }
    }

    /**
     * Null when the view has no children; otherwise a fresh State with no fields set here, which
     * resetState ignores.
     */
    @Override
    public Object saveState() {
        View indexView = getChildAt(0);
        if (indexView == null) {
            return null;
        }
        return new HomeViewBase.State();
    }

    @Override
    public void resetState(Object state) {
    }

    @Override
    public void showWeatherTips(boolean show) {

    }

    /**
     * While the grid is in editing, no capture is taken and null is returned.
     */
    @Override
    public Bitmap getScreenshotWithoutScroll() {
        return isGridEditStatus() ? null : HomeScreenShotLoadManager.getInstance().captureView(this);
    }

    @Override
    public void onDestroy() {
        // The most-visited adapter registered itself for night mode; it stops listening with
        // this home view.
        if (mMostVisitAdapter != null) {
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, mMostVisitAdapter);
        }
    }

    public void reset() {
    }

    /**
     * Returns the measured height, which is 0 until the grid has been measured and also 0 when no
     * grid exists.
     */
    @Override
    public int getQuickAccessHeight() {
        if (mQuickAccessDragView == null) {
            return 0;
        }

        return mQuickAccessDragView.getMeasuredHeight();
    }


    /**
     * Expects the grid controller built in onFinishInflate, as it is used without a null check.
     */
    @Override
    public void enableQuickAccessAdd() {
        mDragGridViewController.resetOpening();
    }

    @Override
    public void onGlobalLayout() {

    }

    /**
     * The grid controller exists only if this layout holds site_grid. The overlay, home container
     * and scroll view are looked up in the whole Activity window, not under this view; any of them
     * may be null, and PrepareForHomeViewGridEditMode checks each.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mLayoutInflater = LayoutInflater.from(mContext);

        mQuickAccessDragView =
                (DragGridView) this.findViewById(R.id.site_grid);

        if (mQuickAccessDragView != null) {
            mDragGridViewController = new DragGridViewController(mContext, mQuickAccessDragView);
        }

        mHomeAddressBarOverlay = (InterceptView) ((Activity) mContext)
                .findViewById(R.id.home_address_bar_overlay);

        mHomeView = (RelativeLayout) ((Activity) mContext)
                .findViewById(R.id.home);

        mScrollView = (ObservableScrollView) ((Activity) mContext)
                .findViewById(R.id.scroll_view);

    }

    /**
     * Goes through the same private-mode check and layout choice as setData.
     */
    @Override
    public void onHistoryUpdated(Vector<HistoryEntry> historyData) {
        setMostVisitData(historyData);
    }

    @Override
    public void updateSearchEnginLogo(boolean isByUser) {

    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
    }

    /**
     * 动态设置卡片高度
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = findViewById(R.id.home_card_view);
        view.setMinimumHeight(MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The grid controller and, once built, the most-visited adapter get the delegate at once.
     */
    @Override
    public void setDelegate(HomeViewDelegate delegate) {

        if (null != mDragGridViewController) {
            mDragGridViewController.setHomeDelegate(delegate);
        }
        mHomeViewDelegate = delegate;
        if (mMostVisitAdapter != null) {
            mMostVisitAdapter.setHomeViewDelegate(delegate);
        }
    }

    /**
     * Blocking maps onto the controller's edit mode, which isDragGridViewBlocked reads back.
     */
    @Override
    public void setDragGridViewBlocked(boolean isBlocked) {
        if (mDragGridViewController != null) {
            mDragGridViewController.setEditMode(isBlocked);
        }
    }

    /**
     * Only type 6 has handling: two preference flags are saved, the engine's cached card list is
     * emptied, and the card is deleted with its close animation. Every close, of any type, is
     * reported with code 3.
     */
    @Override
    public void onClickClose(HomeCardAdapter.TipsCardViewHolder holder, int position, TipsCardUtil.TipsCardInfo mTipsCardInfo) {
        switch (mTipsCardInfo.type) {
            case 6:
                PrefSettingsModel.getInstance().saveVideoDownloadCardShown(true);
                PrefSettingsModel.getInstance().saveFirstLaunchAndShowVideoDownloadCard(false);
                if (BrowserEngine.getInstance().getHomeData() != null && BrowserEngine.getInstance().getHomeData().getTipsCards() != null) {
                    // Empties the engine's cached card list in place, so later reads of that home
                    // data get no cards.
                    BrowserEngine.getInstance().getHomeData().getTipsCards().clear();
                }
                deleteCardFromDB(mTipsCardInfo.type, true);
                break;
        }

        HomepageCardStats.reportHomepageCard(mTipsCardInfo, (byte) 3);
    }

    /**
     * A null card is ignored entirely. For type 6 the card is removed at once, without animation,
     * and its URL is opened through the delegate when both exist. Every non-null click is reported
     * twice: a browsing-page event whose types value comes from StringArrayMap.getLimitForType,
     * and a card stat with code 2.
     */
    @Override
    public void onItemClick(HomeCardAdapter.TipsCardViewHolder holder, int position, TipsCardUtil.TipsCardInfo mTipsCardInfo) {
        mLastClickTime = System.currentTimeMillis();
        if (mTipsCardInfo != null) {
            switch (mTipsCardInfo.type) {
                case 6:
                    PrefSettingsModel.getInstance().saveVideoDownloadCardShown(true);
                    PrefSettingsModel.getInstance().saveFirstLaunchAndShowVideoDownloadCard(false);
                    if (BrowserEngine.getInstance().getHomeData() != null && BrowserEngine.getInstance().getHomeData().getTipsCards() != null) {
                        BrowserEngine.getInstance().getHomeData().getTipsCards().clear();
                    }
                    deleteCardFromDB(mTipsCardInfo.type, false);
                    if (mHomeViewDelegate != null && !TextUtils.isEmpty(mTipsCardInfo.url)) {
                        mHomeViewDelegate.onUrlSubmitted(mTipsCardInfo.url);
                    }
                    break;
            }

            HashMap<String, String> map = new HashMap<>();
            map.put("action", "5");
            map.put("page", "1");
            // The empty-string concatenation turns the lookup result into the string value the map
            // needs.
            map.put("types", "" + StringArrayMap.getLimitForType(mTipsCardInfo.type, mTipsCardInfo.subType));
            StatsReporter.reportEvent("armorfly_browsing_page_operation", map);

            HomepageCardStats.reportHomepageCard(mTipsCardInfo, (byte) 2);
        }
    }


    /**
     * Nothing happens, not even the provider delete, when the card list was never built or no card
     * of this type is in it (findCardPosition gives -1). Otherwise the provider row is deleted
     * first, then the adapter entry goes either at once or after the card's animation.
     */
    private void deleteCardFromDB(int type, boolean withAnim) {

        if (mHomeCardAdapter == null) {
            return;
        }
        final int index = mHomeCardAdapter.findCardPosition(type);
        if (index == -1) {
            return;
        }

        DataManager.getInstance().getTipsCardProvider().deleteByType(type);
        if (withAnim) {
            // A header takes layout position 0, so a card at adapter index 2 sits at position 3;
            // findViewByPosition returns null for a card that is not laid out on screen.
            View deleteView = mHomeCardManager !=null?mHomeCardManager.findViewByPosition( mHomeCardAdapter.hasHeader() ? index + 1 : index):null;
            RecyclerView.ViewHolder viewHolder = null;
            HomeCardAdapter.TipsCardViewHolder tipsViewHolder = null;
            // The assignment inside the condition fetches the holder only after the view and list
            // are known to be non-null.
            if (deleteView != null
                    && mHomeCardView != null
                    && (viewHolder = mHomeCardView.getChildViewHolder(deleteView)) != null
                    && viewHolder instanceof HomeCardAdapter.TipsCardViewHolder) {
                tipsViewHolder = (HomeCardAdapter.TipsCardViewHolder) viewHolder;
            }

            if (null != tipsViewHolder) {
                tipsViewHolder.startEntranceAnimation(new HomeCardAdapter.OnAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Uses the index captured before the animation started.
                                mHomeCardAdapter.removeCard(index);
                            }
                        }
                );
            }

        } else {
            mHomeCardAdapter.removeCard(index);
        }


    }

    /**
     * 判断一个卡片列表里面有没有制定的type的卡片
     *
     * @param datas :卡片列表
     * @param type  ：目标类型
     * @return ：-1 没有目标类型，其他则返回位置
     */
    private int hasCard(List<TipsCardUtil.TipsCardInfo> datas, int type) {
        if (null != datas) {
            for (int index = 0; index < datas.size(); index++) {
                TipsCardUtil.TipsCardInfo item = datas.get(index);
                if (null != item && item.type == type) {
                    return index;
                }
            }
        }

        return -1;
    }

    @Override
    public void setDataLoadedListener(OnHomeDataLoadedListener listener) {
        mOnDataLoadedListener = listener;
    }

    /**
     * Registers with the current BrowserActivity's address bar only if that bar exists at call
     * time. When it fires while a type-6 card is in the adapter, the same preference saving and
     * cache clearing as a click run, and the card is removed without animation.
     */
    public void setShowDownloadButtonTipsCountCallback() {
        if (BrowserActivity.getInstance().getMainController().getAddressBar() != null) {
            BrowserActivity.getInstance().getMainController().getAddressBar().setShowDownloadButtonTipsCountCallBack(new AddressBar.ShowDownloadButtonTipsCountCallBack() {
                @Override
                public void showCountCallBack() {
                    if (mHomeCardAdapter != null && mHomeCardAdapter.findCardPosition(6) != -1) {
                        PrefSettingsModel.getInstance().saveVideoDownloadCardShown(true);
                        PrefSettingsModel.getInstance().saveFirstLaunchAndShowVideoDownloadCard(false);
                        if (BrowserEngine.getInstance().getHomeData() != null && BrowserEngine.getInstance().getHomeData().getTipsCards() != null) {
                            BrowserEngine.getInstance().getHomeData().getTipsCards().clear();
                        }
                        deleteCardFromDB(6, false);
                    }
                }
            });
        }
    }
}
