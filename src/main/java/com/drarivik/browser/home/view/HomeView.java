/*
 * The home page of the browser. It hosts a vertical scroll container with a drag grid of
 * quick-access sites, a most-visited section, a trending-search section and a module-manager
 * entry, and shows or hides each of them from preferences. Data arrives through setData and
 * onHistoryUpdated, which inflate the view stubs on first use. EnterHomePage starts and stops the
 * per-visit work, including mTask, which cycles stored hot words through the search TextSwitcher
 * every five seconds while hasRunPost is set. Night-mode changes arrive on NotificationService
 * channel one and are repainted through setNightModeBg. getScreenshotWithoutScroll draws a
 * snapshot with some sections hidden, then restores their visibility, the layout and the scroll
 * offset.
 */
package com.drarivik.browser.home.view;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager;
import com.drarivik.browser.data_manage.provider.trending_searches.RequestListener;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.HomeViewDelegate;
import com.drarivik.browser.home.data.HomeDataManager;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.KProgressBar;
import com.drarivik.browser.screen.controller.ChoiceSearchEngineController;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.style.HomeViewStyle;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.OrientationHelper;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.view.AsyncColorImageView;
import com.drarivik.browser.view.InterceptLinearLayout;
import com.drarivik.browser.view.draggrid.DragGridView;
import com.drarivik.browser.view.draggrid.DragGridViewController;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.toolkit.ToolkitActivity;
import common.ui.text.font.TextStyler;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.chromium.base.ThreadUtils;

/**
 * Listens for clicks on the search controls and the most-visited delete icon, supplies the child
 * TextViews for the search TextSwitcher, forwards vertical scroll changes to children, and
 * receives night-mode notifications.
 */
public class HomeView extends HomeViewBase implements View.OnClickListener,
        ViewTreeObserver.OnGlobalLayoutListener, ViewSwitcher.ViewFactory, HomeViewScroll.OnScrollChangeListenet, NotificationService.Listener {

    /**
     * Duration in milliseconds that each of the four slide animations is forced to, whatever the
     * animation resource declares.
     */
    private static final int DURATION = 200;

    public static final String TAG = "HomeView";

    public static final int OVERSCROLL_DP = 40;

    private HomeViewScroll mHomeScroll;

    private HomeViewDelegate mDelegate;

    private DragGridViewController mDragGridViewController;

    private HotSpotsView mHotSpotsView;

    private InterceptLinearLayout mMostVisitLinearLayout;

    private KProgressBar mProgressBar;

    private MostVisitDataAdapter mMostVisitAdapter;

    private TextSwitcher mHomeSearchInput;

    private SearchEngine mSeachEngine;

    private ImageButton mHomeSearchBtn;

    private ImageButton mHomeSearchVoiceBtn;

    /**
     * EnterHomePage compares its argument with this flag and returns early on a repeat call with
     * the same value; onSizeChanged reinstalls the layout transition only while it is true.
     */
    private boolean mIsInHomePage;

    /**
     * While true, onInterceptTouchEvent claims every touch event without asking the superclass.
     */
    private boolean mIsExcutingCommand = false;

    /**
     * Set through setInterceptTouchEvent; while true, every touch is intercepted by this view.
     */
    private boolean mInterceptTouchEvent = false;

    /**
     * Set through setMutiWinAniState; while true, touches are intercepted so children see none of
     * them.
     */
    private boolean mIsMutiWinAnimating = false;

    private boolean mIsFeatureGuideViewInit = false;

    /**
     * EnterHomePage calls startWaitingTasks with the negation of its argument, so the value is
     * true when leaving and false when entering.
     */
    private SequenceAutoRequest mSequenceAutoRequest;

    /**
     * Set by PrepareForHomeViewGridEditMode; getScreenshotWithoutScroll returns null while it is
     * true.
     */
    private boolean mIsGridEditStatus = false;

    private ImageView mMostVisitTitleImage;
    private ImageView mMostVisitTitleDeleteIcon;

    private OnMoveScrollStateListener mOnMoveScrollStateListener;

    private HomeViewBase.OnHomeDataLoadedListener mOnDataLoadedListener;

    private InterceptLinearLayout mHomeModuleManager;

    /**
     * Cached night-mode flag, first read in the constructor and then updated by notify on channel
     * one; initMostVisitView uses it to colour the section when it is inflated.
     */
    private boolean mIsNightMode;
    private View mHomePageSelectDivViews;
    private TextView mHomePageSelectText;

    /**
     * Taken on entering the home page; leaving subtracts it from the current time to report how
     * long the page was shown, in milliseconds.
     */
    private long mTimeWhenEnterHomePage = 0;

    /**
     * Passed to HomeScreenShotLoadManager as the middle bitmap whenever the default engine is
     * named generalsearch.
     */
    private Bitmap mGeneralSearchBitmap;

    /**
     * Registers for channel-one notifications before any child view exists, so setNightModeBg
     * must, and does, cope with null views.
     */
    public HomeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
        mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
    }

    private RelativeLayout mLayoutSearchLogo;
    private AsyncColorImageView mHomeSearchLogo;
    private ImageView mHomeSearchArrowImageView;

    /**
     * Shows one hot word per run and moves mIndex forward with wrap-around. With three stored
     * words and mIndex 2, it shows the third word, increments mIndex to 3 and resets it to 0. If
     * the list has since shrunk to two entries while mIndex is 2, the first check resets mIndex to
     * 0 before reading.
     */
    private final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            if (mHomeSearchInput == null) return;
            // Reposting happens before the query, so the rotation keeps ticking even while the
            // database is empty; only removeCallbacks on mHandler stops it.
            mHandler.postDelayed(this, 5000);
            List<HotWord> templist = HotWordDatabase.queryAll();
            if (templist != null && templist.size() > 0) {
                if (mIndex >= templist.size()) {
                    mIndex = 0;
                }
                if (mIndex < templist.size()) {
                    String temp = templist.get(mIndex).getTitle();
                    mHomeSearchInput.setText(TextUtils.isEmpty(temp) ? "" : temp);
                    mIndex += 1;
                    if (mIndex == templist.size()) {
                        mIndex = 0;
                    }
                }
            }
        }
    };

    /**
     * Taken lazily from UIUtil.getHandler in showSearchData; it stays null until rotation is first
     * requested, which is why initHomeSearchInputData checks it before removing callbacks.
     */
    private Handler mHandler;
    /**
     * Position of the next hot word that mTask shows; it is kept between runs and across stops and
     * restarts of the rotation.
     */
    private int mIndex = 0;
    /**
     * Makes searchInputDataLog report only on its first call for this view instance.
     */
    private boolean mIsFirst = true;
    /**
     * True while mTask is posted on mHandler. showInputSearch and showSearchData check it so that
     * a second post, which would double the rotation speed, never happens.
     */
    private boolean hasRunPost = false ;

    /**
     * The search box is set up once; later data loads reuse it.
     */
    private void initSearchArea() {
        // setFactory has to run before any setText call, because the switcher gets its two child
        // TextViews from makeView at that point.
        if (mHomeSearchInput == null) {
            mHomeSearchInput = (TextSwitcher) findViewById(R.id.home_search_input);
            mHomeSearchInput.setFactory(this);
            mHomeSearchInput.setOnClickListener(this);
            mHomeSearchInput.setVisibility(VISIBLE);
        }
    }

    private void initWeather() {

    }

    private void initWeatherTipsView() {

    }

    /**
     * Counts how often the ad stub is placed near the bottom. While the stored count is below the
     * maximum, the ad stub and then the most-visited block are moved to the end of the child
     * order, so the most-visited block ends up last, and the count is increased. When the count
     * equals the maximum, a report is sent once and the count is pushed past the maximum, so later
     * calls do nothing. With a maximum of 3, counts 0, 1 and 2 reorder, 3 reports, and 4 or more
     * skip.
     */
    private void reOrderAdView(ViewStub adViewStub) {
        if (PrefSettingsModel.getInstance().getAdvAlreadyOnBottomShown()
                < PrefSettingsModel.getInstance().getAdvMaxOnBottomShown()) {

            adViewStub.bringToFront();
            if (mMostVisitLinearLayout != null) {
                mMostVisitLinearLayout.bringToFront();
            } else {
                // Before inflation the most-visited block exists only as its stub, so the stub
                // itself is moved to keep the same relative order.
                ViewStub stub = (ViewStub) findViewById(R.id.most_visit_stub);
                stub.bringToFront();
            }

            if (!DeviceUtils.isPhoneLayout()) {
                getParent().requestLayout();
            }

            PrefSettingsModel.getInstance().incrementAdvOnBottomShown();
        } else if (PrefSettingsModel.getInstance().getAdvAlreadyOnBottomShown()
                >= PrefSettingsModel.getInstance().getAdvMaxOnBottomShown()) {
            if (PrefSettingsModel.getInstance().getAdvAlreadyOnBottomShown()
                    == PrefSettingsModel.getInstance().getAdvMaxOnBottomShown()) {
                UserBehaviorLogManager.reportWithLabel("90", "12",
                        String.valueOf(PrefSettingsModel.getInstance()
                                .getAdvAlreadyOnBottomShown()));
                PrefSettingsModel.getInstance().incrementAdvOnBottomShown();
            }
        }
    }

    private void initFeatureGuidArea() {
        if (mIsFeatureGuideViewInit) {
            return;
        }
    }

    private void InitADView() {
        PrefSettingsModel.getInstance().isTopAdClosed();
        PrefSettingsModel.getInstance().isMiddleAdClosed();
        PrefSettingsModel.getInstance().isNeedFirstScanVideos();
    }

    /**
     * setAnimateParentHierarchy(false) limits the add and remove animations of sections to the
     * content group, so the scroll container and its ancestors are not animated along with it.
     */
    private void InitLayoutAnimation() {
        ViewGroup mContentView = (ViewGroup) mHomeScroll.findViewById(R.id.home_view_content);
        boolean homeView = mContentView.getLayoutAnimation() == null;
        if (homeView) {
            LayoutTransition layoutTransition = new LayoutTransition();
            layoutTransition.setAnimateParentHierarchy(false);
            mContentView.setLayoutTransition(layoutTransition);
        }
    }

    /**
     * Chooses a theme value of 256 for night mode or 0 for day, and looks up each colour or
     * drawable from HomeViewStyle by that value and a slot index. Each target is checked for null
     * because the sections come from stubs that may not be inflated yet, so this can run from the
     * constructor path, onSizeChanged or notify at any time.
     */
    private void setNightModeBg(boolean isNightMode) {
        int theme = isNightMode ? 256 : 0;
        Resources res = getContext().getResources();

        if (mMostVisitLinearLayout != null) {
            TextView textTitle = (TextView)mMostVisitLinearLayout.findViewById(R.id.title_text);
            if (textTitle != null) {
                textTitle.setTextColor(res.getColor(HomeViewStyle.getResource(theme, 7)));
            }

            View divider = mMostVisitLinearLayout.findViewById(R.id.divider);
            if (divider != null) {
                divider.setBackgroundColor(res.getColor(HomeViewStyle.getResource(theme, 9)));
            }
        }

        this.setBackgroundColor(res.getColor(HomeViewStyle.getResource(theme, 4)));

        if (mHomePageSelectDivViews != null) {
            mHomePageSelectDivViews.setBackgroundColor(res.getColor(HomeViewStyle.getResource(theme, 9)));
        }

        if (mHomePageSelectText != null) {
            mHomePageSelectText.setTextColor(res.getColor(HomeViewStyle.getResource(theme, 11)));
        }

        if (mMostVisitTitleDeleteIcon != null) {
            mMostVisitTitleDeleteIcon.setImageResource(HomeViewStyle.getResource(theme, 10));
        }

        if (mHomeSearchArrowImageView != null) {
            mHomeSearchArrowImageView.setImageResource(HomeViewStyle.getResource(theme, 12));
        }
    }

    /**
     * Posts to the UI thread, so children are told about the scroll after the current scroll
     * callback returns. Only direct children of the content group that implement IParentScrolled
     * are notified; nested views are not reached.
     */
    private void NotifyChildScrollChanged() {
        final ViewGroup v = (ViewGroup)mHomeScroll.findViewById(R.id.home_view_content);
        if (v != null) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < v.getChildCount(); i++) {
                        View view = v.getChildAt(i);
                        if (view instanceof IParentScrolled) {
                            ((IParentScrolled)view).OnParentScrollChanged();
                        }
                    }
                }
            });
        }
    }

    /**
     * Entering inflates the progress bar and hot spots once, starts the hot-word rotation if it is
     * not running, stamps the entry time and reports. Leaving reports the dwell time and shows it
     * in a toast when the preference for unwatched-video reminders is set. Both directions then
     * update hot spots, the most-visited visibility and the waiting tasks, and leaving also stops
     * mTask.
     */
    @Override
    public void EnterHomePage(boolean enter) {
        if (enter == mIsInHomePage)
            return;

        if (enter) {
            if (mProgressBar == null) {
                ViewStub stub = (ViewStub) findViewById(R.id.progress_bar_stub);
                View view = stub.inflate();
                mProgressBar = (KProgressBar) view;
                mProgressBar.setVisibility(VISIBLE);
            }

            initHotSpots();
            InitADView();

            showInputSearch();
            mTimeWhenEnterHomePage = System.currentTimeMillis();
            UserBehaviorLogManager.report("90", "3");
        } else {
            long time = System.currentTimeMillis() - mTimeWhenEnterHomePage;
            UserBehaviorLogManager.reportWithLabel("90", "7", Long.toString(time));
            if (PrefSettingsModel.getInstance().hasUnwatchedVideosForReminder()) {
                ToastHelper.show(getContext(), "Time stay in home:" + Long.toString(time) + "(ms)");
            }
        }

        if (mHotSpotsView != null) {
            mHotSpotsView.HomePageShow(enter);
        }

        // mMostVisitAdapter is created in the same step that inflates this layout, so it is
        // non-null whenever the layout is.
        if (mMostVisitLinearLayout != null) {
            mMostVisitLinearLayout.setVisibility(mMostVisitAdapter.getCount() > 0
                    && PrefSettingsModel.getInstance().isShowHomeMostVisit()?VISIBLE:GONE);
        }

        mSequenceAutoRequest.startWaitingTasks(!enter);
        mIsInHomePage = enter;

        // The rotation is cancelled only when leaving. hasRunPost is cleared so that the next
        // entry's showInputSearch posts mTask again.
        if (!mIsInHomePage && hasRunPost) {
            mHandler.removeCallbacks(mTask);
            hasRunPost = false;
        }
    }

    /**
     * A ViewStub can be inflated only once and leaves the hierarchy afterwards, so the null check
     * keeps the second lookup from returning null.
     */
    private void initHotSpots() {
        if (mHotSpotsView == null) {
            ViewStub stub = (ViewStub) findViewById(R.id.hot_search_news);
            mHotSpotsView = (HotSpotsView) stub.inflate();
        }
    }

    /**
     * Inflates the most-visited stub on first use, styles the title, hooks the delete icon to
     * onClick and builds the adapter. The adapter receives mDelegate as it is at this moment, and
     * setDelegate does not update it later, so setDelegate has to run before the first setData or
     * onHistoryUpdated.
     */
    private void initMostVisitView() {
        if(mMostVisitLinearLayout == null) {
            ViewStub stub = (ViewStub)findViewById(R.id.most_visit_stub);
            mMostVisitLinearLayout = (InterceptLinearLayout) stub.inflate();
            LinearLayout mostVisitLayout = (LinearLayout) mMostVisitLinearLayout.findViewById(R.id.most_visited_items);

            mMostVisitTitleImage = (ImageView) mMostVisitLinearLayout.findViewById(R.id.title_img);
            TextView textTitle = (TextView) mMostVisitLinearLayout.findViewById(R.id.title_text);
            TextStyler.apply(getContext(), textTitle);
            textTitle.setText(R.string.most_visit_title);

            mMostVisitTitleDeleteIcon = (ImageView)mMostVisitLinearLayout.findViewById(R.id.title_right_img);
            mMostVisitTitleDeleteIcon.setImageResource(R.drawable.kui_home_most_visit_clear);
            mMostVisitTitleDeleteIcon.setOnClickListener(this);

            mMostVisitTitleImage.setImageResource(R.drawable.home_section_most_visit);

            mMostVisitAdapter = new MostVisitDataAdapter(mContext, mostVisitLayout, null);
            mMostVisitAdapter.setHomeViewDelegate(mDelegate);
            setNightModeBg(mIsNightMode);

        }
    }

    /**
     * Records the edit state for the screenshot check and passes it to every section that has been
     * created; sections that are inflated later do not receive the earlier value.
     */
    @Override
    public void PrepareForHomeViewGridEditMode(boolean on) {
        mIsGridEditStatus = on;
        if (mMostVisitLinearLayout != null) {
            mMostVisitLinearLayout.PrepareForHomeViewGridEditMode(on);
        }

        if (mHotSpotsView != null) {
            mHotSpotsView.PrepareForHomeViewGridEditMode(on);
        }

        if (mHomeModuleManager != null) {
            mHomeModuleManager.PrepareForHomeViewGridEditMode(on);
        }

        if (mHotSpotsView != null) {
            mHotSpotsView.PrepareForHomeViewGridEditMode(on);
        }
    }

    /**
     * Looks up the fixed views, builds the drag-grid controller and attaches the scroll listeners.
     * The module-manager bar opens the home-module settings screen. After a 2.5 second delay, a
     * cold-start update of the trending words is requested.
     */
    @Override
    protected void onFinishInflate() {
        mHomeScroll = (HomeViewScroll) findViewById(R.id.home_view_scroll);              // 垂直滚动view
        mContainer = (FrameLayout) findViewById(R.id.default_browser_container);         // 容器view
        mInfoBarContainer = (FrameLayout) findViewById(R.id.infobar_container);

        // setDelegate and setDragGridViewBlocked-style callers use this controller, and
        // setDelegate dereferences it without a check, so callers must wait until inflation has
        // finished.
        mDragGridViewController = new DragGridViewController(
                mContext, (DragGridView) findViewById(R.id.grid_layout));

        mHomeScroll.setOnScrollInterceptListener(new MyOnScrollInterceptListener());
        mHomeScroll.setOnFlyingFinishedListener(new MyOnScrollFlyingFinishedListener());
        mHomeScroll.setOnScrollChangeListenet(this);

        mSequenceAutoRequest = new SequenceAutoRequest();

        mHomeModuleManager = (InterceptLinearLayout)findViewById(R.id.home_module_manager);
        mHomePageSelectDivViews = mHomeModuleManager.findViewById(R.id.homepage_select_div);
        mHomePageSelectText = (TextView)mHomeModuleManager.findViewById(R.id.homepage_select_text);

        mHomeModuleManager.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ToolkitActivity.startToolkit((Activity)HomeView.this.getContext(),
                        R.layout.setting_home_module_manager);
                UserBehaviorLogManager.report("104", "0");
            }
        });

        // Sends one report per home section flag, as "1" or "0", each time the view is inflated.
        homeContentDisplayBtnStatus();

        UIUtil.getHandler().postDelayed(new Runnable() {
            public void run() {
                HotWordsManager.getInstance(new RequestListener() {
                    @Override
                    public void onUpdate() {
                        // Moved to the UI thread so the view updates below run there, whatever
                        // thread delivers onUpdate.
                        ThreadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mHotSpotsView != null) {
                                    mHotSpotsView.updateUIForColdStart();
                                }

                                // While a cold start is pending, a preference flag is saved and
                                // the address bar reloads its hot words.
                                if (PrefSettingsModel.getInstance().isColdStartPending()) {
                                    PrefSettingsModel.getInstance().saveGpRateTips(true);
                                    AddressBar.refreshHotwords();
                                }
                            }
                        });
                    }
                }).updateDataOnColdStart();
            }
        }, 2500);
    }

    /**
     * Empty or null keywords are ignored. The default engine is re-read from preferences first, so
     * a change made in the engine dialog takes effect at once. If no default engine exists,
     * nothing is opened.
     */
    private void doSearch(String keyworkds) {
        if(TextUtils.isEmpty(keyworkds)) {
            return;
        }

        PrefSettingsModel.getInstance().saveSearchWord(keyworkds);
        updateSearchEngine();

        if(mSeachEngine != null) {
            PrefSettingsModel.getInstance().saveSearchWord(keyworkds);
            BrowserActivity.getInstance().getMainController().openTabWithEntry(
                    new UrlEntity(mSeachEngine.buildSearchUrl(keyworkds)),
                    Integer.MIN_VALUE, 0);
        }
    }

    /**
     * Does nothing when no BrowserActivity instance exists. The bundle tells the search screen
     * that it came from the home page and whether the tab is incognito.
     */
    private void enterSearchInput() {
        if (BrowserActivity.getInstance() != null) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("is_homepage",true);
            bundle.putBoolean("incognito", isIncognito());
            BrowserActivity.getInstance().getMainController().showSearchInput(
                    bundle);
        }
    }

    /**
     * Compares the default engine's name with the literal generalsearch; a missing engine counts
     * as not general search.
     */
    private boolean isGeneralSearch() {
        SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        return engine != null && engine.getName().equals("generalsearch");
    }

    @Override
    public void onClick(View view) {
        // The ids are handled in the switch; the delete icon is matched separately below by
        // identity, after the switch.
        switch (view.getId()) {
        case R.id.home_search_button:
            // A non-empty current view of the switcher holds the hot word on display, so the
            // button searches for that word. An empty one opens the full search input instead.
            if (mHomeSearchInput != null) {
                TextView inputView = ((TextView) mHomeSearchInput.getCurrentView());
                if (inputView != null && !TextUtils.isEmpty(inputView.getText().toString())) {
                    String keywords = inputView.getText().toString();

                    doSearch(keywords);

                    HashMap<String, String> map = new HashMap<>();
                    map.put("value", keywords);

                    if (mSeachEngine == null) {
                        updateSearchEngine();
                    }

                    if (mSeachEngine != null) {
                        map.put("value1", mSeachEngine.getKeyword());
                        map.put("value2", mSeachEngine.isEnabled()?"1":"0");
                    }
                    // Whole hours since trending words were last updated. value3 is "0" for 1 to
                    // 23 hours and "1" for 25 to 47 hours, and is left out otherwise. For example,
                    // 10 hours gives "0", 30 gives "1", and 24 or 48 gives no value3.
                    int h = getTrendingSearchLastTime();

                    if (!(h <= 0 || h >= 24)) {
                        map.put("value3", "0");
                    } else if (!(h <= 24 || h >= 48)) {
                        map.put("value3", "1");
                    }

                    UserBehaviorLogManager.reportWithParams("homepage",
                            "search_hot_click", map);
                } else {    // 进入大搜索
                    BrowserActivity.getInstance().getMainController().dismissSmartInput();
                    enterSearchInput();
                }
            } else {
                return;
            }
            break;
        // The logo, the arrow and the general-search entry all open the engine chooser, with the
        // current night mode; mListener refreshes the logo after a change.
        case R.id.general_search:
        case R.id.home_search_logo:
        case R.id.home_search_arrow:
            boolean nightMode = PrefSettingsModel.getInstance().isNightMode();
            ChoiceSearchEngineController.showSearchEngineDialog(mContext, nightMode, 0, mListener);
            break;
        // The handler opens the feedback popup and sends a report.
        case R.id.home_search_voice:    // 语音识别
            BrowserActivity.getInstance().getMainController().showFeedbackPopup();
            UserBehaviorLogManager.report("106", "1");
            break;
        case R.id.home_search_input:
            BrowserActivity.getInstance().getMainController().dismissSmartInput();
            enterSearchInput();
            break;
        }

        // Asks for confirmation with two buttons. Only a close type of 0 hides the section and
        // clears the stored most-visited list; any other close leaves both unchanged.
        if(view == mMostVisitTitleDeleteIcon){
            SmartDialog dialog = new SmartDialog(getContext());
            String[] itemText = new String[]{
                    getResources().getString(R.string.clear_all_most_visit_clear),
                    getResources().getString(R.string.clear_all_most_visit_cancel)};
            dialog.showDialogByType(1,
                    getResources().getString(R.string.clear_all_most_visit_content), new String[]{}, itemText);
            dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
                @Override
                public void onDialogClosed(int type, boolean[] check) {
                    if (type == 0){
                        mMostVisitLinearLayout.setVisibility(GONE);
                        mMostVisitAdapter.clearAllMostVisit();
                    }

                }
            });
            dialog.showWithDelay();
        }
    }

    @Override
    public void onDestroy() {
        // The most-visited adapter registered itself for night mode; it stops listening with
        // this home view.
        if (mMostVisitAdapter != null) {
            NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, mMostVisitAdapter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Called by the TextSwitcher for each of its two children. The text is drawn at 40 percent
     * alpha, starts at the left and is centred vertically, matching the hint-like look of rotating
     * hot words.
     */
    @Override
    public View makeView() {
        TextView grabView = new TextView(mContext);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        grabView.setLayoutParams(layout);
        grabView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        grabView.setTextColor(mContext.getResources().getColor(R.color.search_widget_text_color));
        grabView.setAlpha(0.4f);
        // getDimensionPixelSize already returns pixels, so the unit has to be COMPLEX_UNIT_PX to
        // avoid scaling the size a second time.
        grabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimensionPixelSize(R.dimen.home_search_input_title_size));
        return grabView;
    }

    private void setDrawableRight(TextView textview) {
        Resources resources = getResources();
        Bitmap arrow = BitmapFactory.decodeResource(resources, R.drawable.home_search_arrow);
        if (arrow != null) {
            Bitmap grayArrow = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(grayArrow);
            Paint grayPaint = new Paint();
            ColorMatrix grayMatrix = new ColorMatrix();
            // A saturation of 0 makes the colour matrix map every colour to its grey luminance.
            grayMatrix.setSaturation(0);
            grayPaint.setColorFilter(new ColorMatrixColorFilter(grayMatrix));
            canvas.drawBitmap(arrow, 0, 0, grayPaint);
            Drawable arrowDrawable = new BitmapDrawable(mContext.getResources(), arrow);
            if (arrowDrawable != null) {
                arrowDrawable.clearColorFilter();
                // SRC_ATOP paints white only where the bitmap has coverage, so the arrow keeps its
                // shape and alpha but turns solid white.
                arrowDrawable.setColorFilter(0xffffffff, PorterDuff.Mode.SRC_ATOP);
                // setCompoundDrawables draws the drawable within its current bounds, so they have
                // to be set from the minimum size first, or the arrow would have empty bounds.
                arrowDrawable.setBounds(0, 0, arrowDrawable.getMinimumWidth(),
                        arrowDrawable.getMinimumHeight());
                textview.setCompoundDrawables(null, null, arrowDrawable, null);
            }
        }
    }

    /**
     * Runs on every global layout pass. In portrait, with generalsearch as the default engine, the
     * screenshot manager is given the general-search bitmap again; in landscape nothing is sent.
     */
    @Override
    public void onGlobalLayout() {
        if (!OrientationHelper.getInstance().isLandscape(getContext()) && isGeneralSearch()) {
            HomeScreenShotLoadManager.getInstance().setMiddleBitmap(mGeneralSearchBitmap);
        }
    }

    /**
     * Any change of engine refreshes the logo and passes true to updateSearchEnginLogo.
     */
    private ChoiceSearchEngineController.SearchEngineChangeListener mListener = new ChoiceSearchEngineController.SearchEngineChangeListener(){
        @Override
        public void onChange(String url, int type) {
            updateSearchEnginLogo(true);
        }
    };

    @Override
    public void showWeatherTips(boolean show) {
    }

    /**
     * Walks the info-bar children in order and stops at the first one for which
     * getLocalVisibleRect reports a visible part on screen.
     */
    public void showWeatherTips(){
        if(mInfoBarContainer != null && mInfoBarContainer.getChildCount() > 0){
            int count = mInfoBarContainer.getChildCount();
            for(int i = 0; i < count; ++i) {
                View v = mInfoBarContainer.getChildAt(i);
                Rect rcFrame  = new Rect();
                if (v != null) {
                    if (v.getLocalVisibleRect(rcFrame) == true){
                        break;
                    }
                }
            }
        }
    }

    /**
     * A touch-up or a fling ends a move, so both notify the move-state listener; a plain move does
     * not.
     */
    private class MyOnScrollInterceptListener implements HomeViewScroll.OnScrollInterceptListener {

        @Override
        public boolean onTouchUp(float x, float y) {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }

        @Override
        public boolean onFling(float x, float y, int velocityX, int velocityY) {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }

        @Override
        public boolean onTouchMove(float x, float y) {
            return false;
        }
    }

    /**
     * Also signals the end of a move when a fling's momentum runs out, so the listener hears about
     * it after the scroll settles.
     */
    private class MyOnScrollFlyingFinishedListener implements HomeOverScroller.OnFlyingFinishedListener {

        @Override
        public boolean onFlyingFinished() {
            if (mOnMoveScrollStateListener != null) {
                mOnMoveScrollStateListener.onMoveOrScrollEnd();
            }
            return false;
        }
    }

    /**
     * On a size change, the layout transition is reinstalled while the page is shown, and colours
     * are read again from preferences rather than from the cached mIsNightMode.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mIsInHomePage) {
            InitLayoutAnimation();
        }
        setNightModeBg(PrefSettingsModel.getInstance().isNightMode());
    }

    public void setOnMoveScrollStateListener(OnMoveScrollStateListener l) {
        mOnMoveScrollStateListener = l;
    }

    public OnMoveScrollStateListener getOnMoveScrollStateListener() {
        return mOnMoveScrollStateListener;
    }

    @Override
    public boolean isDragGridViewBlocked() {
        return mDragGridViewController != null ? mDragGridViewController.isEditMode() : false;
    }

    /**
     * Gives the scroll content a minimum height equal to this view's height, so it fills the
     * screen even when most sections are hidden. It is set before super.onMeasure so that the
     * current pass already uses it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View viewContent = findViewById(R.id.home_scroll_content);
        viewContent.setMinimumHeight(MeasureSpec.getSize(heightMeasureSpec));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public interface OnMoveScrollStateListener {
        void onMoveOrScrollEnd();
    }

    @Override
    public void enableQuickAccessAdd() {
        if (mDragGridViewController != null) {
            mDragGridViewController.resetOpening();
        }
    }

    @Override
    public void setMutiWinAniState(boolean isStart) {
        mIsMutiWinAnimating = isStart;
    }

    @Override
    public void setInterceptTouchEvent(boolean isIntercept) {
        mInterceptTouchEvent = isIntercept;
    }

    /**
     * mPoint counts the pointers of the current gesture: ACTION_DOWN sets it to 1 and each
     * second-pointer down adds one. On up or cancel during a multi-touch gesture in grid edit
     * mode, the event is consumed and the count is kept until the next ACTION_DOWN. For example,
     * down, second pointer down, then up while editing gives a count of 2, and the event is
     * intercepted.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPoint=1;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if(mPoint >= 2 && isGridEditStatus()) {
                    return true;
                } else {
                    mPoint = 0;
                }
                break;

            case MotionEvent.ACTION_POINTER_2_DOWN:
                mPoint += 1;
                break;
        }
        boolean intercepted = false;
        // Any one of the three flags makes the view claim the event; only with all three false
        // does the superclass decide.
        if(!mIsMutiWinAnimating && mInterceptTouchEvent == false && mIsExcutingCommand == false) {
            intercepted = super.onInterceptTouchEvent(ev);
        } else {
            intercepted = true;
        }

        return intercepted;
    }

    /**
     * The news-module report carries two values: the user's news setting and whether
     * NewsController finds the module available.
     */
    private void homeContentDisplayBtnStatus() {
        UserBehaviorLogManager.reportWithLabel("104", "1", PrefSettingsModel.getInstance().isNeedFirstScanVideos()?"1":"0");
        UserBehaviorLogManager.reportWithLabel("104", "4", PrefSettingsModel.getInstance().isBookmarksShown()?"1":"0");
        UserBehaviorLogManager.reportWithLabel("104", "6", PrefSettingsModel.getInstance().isShowHomeMostVisit()?"1":"0");
        UserBehaviorLogManager.reportWithLabel("104", "2", PrefSettingsModel.getInstance().isBrowserSearchShown()?"1":"0");
        UserBehaviorLogManager.reportWithLabel("104", "3", PrefSettingsModel.getInstance().isShowHomeTrendingSearch()?"1":"0");

        String appModuleStatus = PrefSettingsModel.getInstance().isNewsModule()?"1":"0";
        HashMap<String, String> maps = new HashMap<>();
        maps.put("value", appModuleStatus);
        maps.put("value1", NewsController.isModuleAvailable(mContext)?"1":"0");
        UserBehaviorLogManager.reportWithParams("104", "5", maps);
    }

    /**
     * Returns null while the grid is being edited or before the view has a size. The visible
     * sections listed below are hidden, the scroll view is measured and laid out at the full size
     * and drawn, then the sections are shown again and the layout and scroll offset are restored.
     * An OutOfMemoryError recycles any partial bitmap and yields null.
     */
    @Override
    public Bitmap getScreenshotWithoutScroll() {
        if (mIsGridEditStatus) {
            return null;
        }

        Bitmap result = null;

        if (getWidth() <= 0 || getHeight() <= 0) {
            return result;
        }

        try {
            int height = getHeight();
            boolean isFullScreen = PrefSettingsModel.getInstance().isFullScreen();
            // In full-screen mode the status-bar height is added, so the bitmap is taller than the
            // view and covers the area the status bar would take; a negative height is ignored.
            if (isFullScreen) {
                int temp = DeviceUtils.getStatusBarHeight(BrowserActivity.getInstance());
                if (temp >= 0) {
                    height += temp;
                    Logger.d(TAG, "HomeView Add statusBar height:" + height);
                }
            }
            // RGB_565 uses two bytes per pixel with no alpha, which is why the canvas is filled
            // white first. A 1080 by 1920 shot takes 4,147,200 bytes, half of ARGB_8888.
            result = Bitmap.createBitmap(getWidth(), height, Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(result);
            canvas.drawColor(Color.WHITE);

            ViewGroup content = (ViewGroup)mHomeScroll.findViewById(R.id.home_view_content);
            LayoutTransition layoutTransition = content.getLayoutTransition();
            // The transition is removed while sections are hidden and shown again, so those
            // changes are not animated and the drawn frame is the final layout; it is put back at
            // the end.
            content.setLayoutTransition(null);

            //clear
            Pair[] items = new Pair[] {
                    new Pair(mMostVisitLinearLayout, mMostVisitLinearLayout != null && mMostVisitLinearLayout.getVisibility() == VISIBLE),
                    new Pair(mHotSpotsView, mHotSpotsView != null && mHotSpotsView.getVisibility() == VISIBLE),
                    new Pair(mHomeModuleManager, mHomeModuleManager != null && mHomeModuleManager.getVisibility() == VISIBLE),
                    new Pair(mHomeSearchInput, mHomeSearchInput != null && mHomeSearchInput.getVisibility() == VISIBLE)
            };
            // Saved before the relayouts and written back once the sections are visible again, so
            // the user's position is kept.
            int scrollY = mHomeScroll.getScrollY();
            boolean needRestore = false;
            for (Pair item : items) {
                // Only sections that were visible are hidden, and the same flags decide which ones
                // are made visible again, so sections that were already hidden stay hidden.
                if ((Boolean)item.second) {
                    ((View)item.first).setVisibility(GONE);
                    needRestore = true;
                }
            }
            //relayout
            if (needRestore) {
                //layout
                measureChildWithMargins(mHomeScroll, MeasureSpec.makeMeasureSpec(getWidth(),MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0);
                mHomeScroll.layout(mHomeScroll.getLeft(), mHomeScroll.getTop(), mHomeScroll.getRight(), mHomeScroll.getBottom());
                mHomeScroll.draw(canvas);
            } else {
                mHomeScroll.draw(canvas);
            }
            //restore
            if (needRestore) {
                for (Pair item : items) {
                    if ((Boolean)item.second) {
                        ((View)item.first).setVisibility(VISIBLE);
                    }
                }
                //layout
                measureChildWithMargins(mHomeScroll, MeasureSpec.makeMeasureSpec(getWidth(),MeasureSpec.EXACTLY), 0,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY), 0);
                mHomeScroll.layout(mHomeScroll.getLeft(), mHomeScroll.getTop(), mHomeScroll.getRight(), mHomeScroll.getBottom());
                mHomeScroll.setScrollY(scrollY);
            }
            content.setLayoutTransition(layoutTransition);
        } catch (OutOfMemoryError e) {
            if (result != null) {
                result.recycle();
                result = null;
            }
        }

        return result;
    }

    /**
     * Also passes the delegate to the grid controller, which onFinishInflate creates, so this call
     * has to come after inflation.
     */
    @Override
    public void setDelegate(HomeViewDelegate delegate) {
        mDelegate = delegate;
        mDragGridViewController.setHomeDelegate(delegate);
    }

    /**
     * Creates the search box when the cloud config shows it, starts the hot-word rotation, fills
     * the grid from the primary items and the most-visited section from the model items. The
     * loaded listener is notified even when data is null, and the module bar is always made
     * visible before colours are reapplied.
     */
    @Override
    public void setData(HomeDataManager data) {
        if (CloudConfig.isHomeSearchShown()) {
            initSearchArea();
        }
        initFeatureGuidArea();
        showInputSearch();
        if (data != null) {
            if (mDragGridViewController != null) {
                mDragGridViewController.setSites(data.getPrimaryItems());
            }
            setMostVisitData(data.getModelItems());
        }
        if (mOnDataLoadedListener != null) {
            mOnDataLoadedListener.onHomeDataLoaded();
        }

        mHomeModuleManager.setVisibility(VISIBLE);
        setNightModeBg(PrefSettingsModel.getInstance().isNightMode());
    }

    @Override
    public void setDataLoadedListener(HomeViewBase.OnHomeDataLoadedListener l) {
        mOnDataLoadedListener = l;
    }

    @Override
    public void addQuickSite(Intent bookmark) {
        if (mDragGridViewController != null) {
            mDragGridViewController.addSiteFromIntent(bookmark);
        }
    }

    /**
     * Only vertical changes reach the children; a horizontal-only scroll is ignored.
     */
    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {

        if (t != oldt) {
            NotifyChildScrollChanged();
        }
    }

    /**
     * Null scrolls to the top, and a State from saveState restores its scrollY; any other object
     * throws IllegalArgumentException.
     */
    @Override
    public void resetState(Object state) {
        if (state == null) {
            mHomeScroll.scrollTo(0, 0);
        } else {
            if (state instanceof HomeViewBase.State) {
                HomeViewBase.State s = (HomeViewBase.State) state;
                mHomeScroll.scrollTo(0, s.scrollY);
            } else {
                throw new IllegalArgumentException("state must be from saveState()");
            }
        }
    }

    @Override
    public Object saveState() {
        HomeViewBase.State state = new HomeViewBase.State();
        state.scrollY = mHomeScroll.getScrollY();
        return state;
    }

    /**
     * Reports whether the controller is editing sites, which is a separate state from the edit
     * mode that isDragGridViewBlocked reads.
     */
    @Override
    public boolean isGridEditStatus() {
        return mDragGridViewController != null ? mDragGridViewController.isSitesEditing() : false;
    }

    /**
     * Blocking the grid is done by switching the controller's edit mode.
     */
    @Override
    public void setDragGridViewBlocked(boolean block) {
        if (mDragGridViewController != null) {
            mDragGridViewController.setEditMode(block);
        }
    }

    /**
     * Reports once per instance. When shown, the label is 1 only for strictly more than 24 and
     * fewer than 48 hours since the trending update, so 30 hours gives 1 and 24 gives 0. When
     * hidden, it reports the trending-search preference.
     */
    private void searchInputDataLog(boolean isShown) {
        if(mIsFirst) {
            if (isShown) {
                int trendingSearchLastTime = getTrendingSearchLastTime();
                UserBehaviorLogManager.reportWithLabel("homepage", "1",
                        String.valueOf(trendingSearchLastTime > 24 && trendingSearchLastTime < 48 ? 1 : 0));
            } else {
                UserBehaviorLogManager.reportWithLabel("homepage", "0",
                        PrefSettingsModel.getInstance().isShowHomeTrendingSearch()?"1":"0");
            }
            mIsFirst = false;
        }
    }

    @Override
    public void resetGridEditStatus() {
        if (mDragGridViewController != null) {
            mDragGridViewController.resetDrag();
        }
    }

    /**
     * The enter animations also make the view visible; the out animations leave visibility as it
     * is, so hiding after them is up to the caller.
     */
    public void enterFromRightAnim() {
        Animation enterLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_right_in);
        enterLeftAnimation.setDuration(DURATION);
        startAnimation(enterLeftAnimation);
        setVisibility(View.VISIBLE);
    }

    public void enterFromLeftAnim() {
        Animation enterLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_left);
        enterLeftAnimation.setDuration(DURATION);
        startAnimation(enterLeftAnimation);
        setVisibility(View.VISIBLE);
    }

    public void outToLeftAnim() {
        Animation leftOutLeftAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_left_out);
        leftOutLeftAnimation.setDuration(DURATION);
        startAnimation(leftOutLeftAnimation);
    }

    public void outToRightAnim() {
        Animation leftOutRightAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        leftOutRightAnimation.setDuration(DURATION);
        startAnimation(leftOutRightAnimation);
    }

    /**
     * The value on channel one is unboxed to a boolean, so a null or non-Boolean value there
     * throws; other channels are ignored.
     */
    @Override
    public void notify(int channelId, Object value, Object extra) {
        if (channelId == NotificationService.CHANNEL_ONE) {
            mIsNightMode = (boolean)value;
            setNightModeBg(mIsNightMode);
        }
    }

    /**
     * Pointer count for the gesture in progress, kept by onInterceptTouchEvent.
     */
    private int mPoint = 0;

    /**
     * Skipped while the rotation is already posted, so repeated setData or page entries do not
     * restart it.
     */
    private void showInputSearch() {
        if (!hasRunPost) {
            initHomeSearchInputData();
        }
    }

    /**
     * Does nothing until the search box exists. With trending search enabled, the words always
     * rotate. With it disabled, they still rotate until the stored words are more than 48 hours
     * old; after that the box is cleared and the rotation stops. For example, 48 hours still
     * rotates and 49 clears.
     */
    private void initHomeSearchInputData() {
        if (mHomeSearchInput != null) {
            if (PrefSettingsModel.getInstance().isShowHomeTrendingSearch()) {
                showSearchData();
            } else {
                int trendingSearchLastTime = getTrendingSearchLastTime();
                if (trendingSearchLastTime > 48) {
                    mHomeSearchInput.setText("");
                    if (mHandler != null) {
                        mHandler.removeCallbacks(mTask);
                        hasRunPost = false;
                    }
                    searchInputDataLog(false);
                } else {
                    showSearchData();
                }
            }
        }
    }

    /**
     * Current time in seconds minus the stored update time, narrowed to int and divided by 3600
     * with truncation. For example, a difference of 9,000 seconds gives 2 hours.
     */
    private int getTrendingSearchLastTime() {
        int refreshTime = (int) (System.currentTimeMillis() / 1000L - PrefSettingsModel.getInstance().getTrendingSearchUpdateTime()) / 3600;
        return refreshTime;
    }

    /**
     * The first post has no delay, so a hot word appears at once, and mTask then repeats every
     * five seconds. The shown-state log is sent only when the rotation starts.
     */
    private void showSearchData() {
        if (mHandler == null) {
            mHandler = UIUtil.getHandler();
        }
        if (hasRunPost == false) {
            mHandler.post(mTask);
            hasRunPost = true;
            searchInputDataLog(true);
        }
    }

    /**
     * Nothing happens when preferences have no default engine.
     */
    @Override
    public void updateSearchEnginLogo(boolean downloadAd) {
        SearchEngine engine = PrefSettingsModel.getInstance().getDefaultSearchItem();
        if (engine != null) {
            updateHomeSearchLogo(engine);

            requstSearchEngineAd(downloadAd);
        }
    }

    private void updateSearchEngine() {
        mSeachEngine = PrefSettingsModel.getInstance().getDefaultSearchItem();
    }

    /**
     * Only acts once the logo container exists. General search hides the logo and gives its bitmap
     * to the screenshot manager. Other engines show the logo, using the engine's ready icon bitmap
     * or loading from its home URL, and clear the manager's middle bitmap.
     */
    private void updateHomeSearchLogo(SearchEngine engine) {
        if (mLayoutSearchLogo != null) {
            if (engine.getName().equals("generalsearch")) {
                mLayoutSearchLogo.setVisibility(View.GONE);
                HomeScreenShotLoadManager.getInstance().setMiddleBitmap(mGeneralSearchBitmap);
            } else {
                mLayoutSearchLogo.setVisibility(View.VISIBLE);

                if(mHomeSearchLogo != null) {
                    if (engine.getIconBitmap() != null) {
                        mHomeSearchLogo.removeImageURLTask();
                        mHomeSearchLogo.setImageBitmap(engine.getIconBitmap());
                    }else{
                        mHomeSearchLogo.setImageURL(engine.getHomeUrl());
                    }
                }

                HomeScreenShotLoadManager.getInstance().setMiddleBitmap((Bitmap)null);
            }
        }
    }

    private void requstSearchEngineAd(boolean downloadAd) {
    }

    @Override
    public void onHistoryUpdated(Vector<HistoryEntry> mostVisitList) {
        setMostVisitData(mostVisitList);
    }

    /**
     * Inflates the section on first use even for an empty list. A null or empty list hides it but
     * is still passed to the adapter, so old rows are cleared. A non-empty list shows it only when
     * the most-visited preference is on.
     */
    private void setMostVisitData(Vector<HistoryEntry> mostVisitList) {
        initMostVisitView();
        if (mMostVisitAdapter != null) {

            if (mostVisitList == null || mostVisitList.size() == 0) {
                if (mMostVisitLinearLayout != null && mMostVisitLinearLayout.getVisibility() == VISIBLE) {
                    mMostVisitLinearLayout.setVisibility(GONE);
                }
                mMostVisitAdapter.setData(mostVisitList);
                mMostVisitAdapter.notifyDataSetChanged();
            } else {
                mMostVisitLinearLayout.setVisibility(
                        PrefSettingsModel.getInstance().isShowHomeMostVisit()? VISIBLE:GONE);
                mMostVisitAdapter.setData(mostVisitList);
                mMostVisitAdapter.notifyDataSetChanged();
            }
        }
    }

    private boolean mFlag = false;
}
