package com.drarivik.browser;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.TextView;
import com.armorfly.premium.R;
import com.drarivik.browser.core.glue.GlueDelegate;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.GuideManager;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.home.view.news.NewsController;
import com.drarivik.browser.launch.LaunchManager;
import com.drarivik.browser.local.LocaleChangedReceiver;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.provider.PrivateAlbumContract;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.screen.controller.IActivityController;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;
import com.drarivik.browser.stats.CleanAnimationStats;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.ui.SlidingMenuPrimaryChecker;
import com.drarivik.browser.ui.SlidingMenuSecondaryChecker;
import com.drarivik.browser.ui.SlidingMenuSpec;
import com.drarivik.browser.ui.animation.ExitAnimationController;
import com.drarivik.browser.ui.animation.HWSwitchAnimation;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.AppUpgradeManager;
import com.drarivik.browser.utils.DeviceUtils2;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.view.SetDefaultBrowserDialog;
import com.drarivik.browser.view.controller.HomePageController;
import com.drarivik.browser.view.download.WatchingVideoReminderView;
import com.drarivik.browser.view.impl.AddressBar;
import com.drarivik.browser.view.observable.ObservableScrollViewCallbacks;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.browser.widget.materialripple.MaterialRippleLayout;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

@SuppressLint("DefaultLocale")
public class MainController
        implements Command.Filter, KTabController.Delegate, KTabController.IKTabActionListener, FullScreenStatus.IFullScreenObserver
        , IActivityController, HWSwitchAnimation.Delegate, ObservableScrollViewCallbacks {

    public enum MenuType {

        /**
         * Titles are read from resources when the enum class loads, so the application instance
         * must exist before MenuType is first used.
         */
        NORMAL(R.string.inputorsearch, new SlidingMenuPrimaryChecker()),
        NEWS(R.string.inputorsearch, new SlidingMenuSecondaryChecker());

        String title = null;
        SlidingMenuSpec menuSpec = null;

        private MenuType(int resId, SlidingMenuSpec spec) {
            title = KApplication.getInstance().getResources().getString(
                    resId);
            menuSpec = spec;
        }

        public SlidingMenuSpec getMenuSpec() {
            return menuSpec;
        }
    }

    public enum PageState {
        None, HomePage, WebPage, Address, Search;

        /**
         * Each constant is a single shared instance, so a mode set here applies app-wide to that
         * page state. It starts as NORMAL.
         */
        private MenuType mode = MenuType.NORMAL;

        public MenuType getMode() {
            return mode;
        }

        public void setMode(MenuType mode) {
            this.mode = mode;
        }
    }

    private static BrowserRootView rootView;
    private static ViewGroup rootContainer;
    private static Activity mActivity;
    public static int HOME_STATE = 1;
    public static int MODE_NEWS = 2;
    private static int defaultDelayMs = 1000;
    private View bottomView;
    private View bottomBarView;
    private View statusBarView;
    private HWSwitchAnimation switchAnimation;
    private Vector<HistoryEntry> historyEntries;
    private HomePageController bottomBarController;
    private MultiWindowController multiWindowController;
    private CustomViewHolder customViewHolder;
    private long customViewStartTime;
    private boolean finishing;
    private GlueDelegate glueDelegate;
    private NewsController newsController;
    private int openUrlSource;
    private WatchingVideoReminderView videoReminderView;
    // counts of pic/video/audio/apk/zip/doc/other files
    private int[] tempLocation;
    private boolean fromRestore;
    private boolean uiReady;
    private Runnable pendingTabRunnable;
    private DownloadPopupStateChangeCallback downloadPopupCallback;
    private boolean popupVisible;
    public AddressBar addressBar;
    protected int pageMode;
    private String pendingUrl;
    private boolean firstRunDone;
    private Intent pendingIntent;
    private boolean dataLoadingShown;
    private boolean cleanPending;
    private boolean cleanExitRequested;
    private Handler mainHandler;
    private Handler workHandler;
    private Runnable delayedRunnable;
    private long recordTime;
    private String launchSource;
    private String launchUrl;
    private IntentRunnable intentRunnable;
    Runnable delayedTask;
    private KTabController tabController;
    private final ExitAnimationController animationHelper;

    /**
     * 根据文件路径集合，解析出文件类型，统计各个类型文件的数量
     */
    private void loadFileTypeCounts() {
        // Rebuilt from zero on every call, so repeated calls never add to old totals. Index order
        // is pic, video, audio, apk, zip, doc, other. A null path list leaves all seven at zero.
        tempLocation = new int[]{0, 0, 0, 0, 0, 0, 0};
        List<String> filePathList = AlbumManager.getInstance().collectFilePaths();
        if (filePathList != null) {
            Iterator<String> it = filePathList.iterator();
            while (it.hasNext()) {
                String path = it.next();
                Uri uri = Uri.parse(path);
                String pathLastSegment = uri.getLastPathSegment();
                String extName = null;
                if (pathLastSegment != null) {
                    extName = FileUtils.getFileExtension(pathLastSegment);
                } else {
                    // A URI with no path segment is skipped entirely. It is not counted under
                    // "other".
                    continue;
                }
                // A null extension is also left uncounted. Any non-null extension outside the six
                // listed ones lands in index 6.
                if (extName != null) {
                    switch (extName) {
                        // 图片类
                        case "pic":
                            tempLocation[0]++;
                            break;
                        // 视频类
                        case "video":
                            tempLocation[1]++;
                            break;
                        case "audio":
                            tempLocation[2]++;
                            break;
                        // 应用程序
                        case "apk":
                            tempLocation[3]++;
                            break;
                        // 压缩包
                        case "zip":
                            tempLocation[4]++;
                            break;
                        // 文档
                        case "doc":
                            tempLocation[5]++;
                            break;
                        // 其他类型
                        default:
                            tempLocation[6]++;
                            break;
                    }
                }
            }
        }
    }

    private void showQuitDialog() {


        SmartDialog dialog = new SmartDialog(mActivity);
        Resources res = mActivity.getResources();
        String mText = res.getString(R.string.browser_quit3);
        String[] mOptions = new String[2];
        mOptions[0] = res.getString(R.string.browser_yes);
        mOptions[1] = res.getString(R.string.browser_no);

        dialog.showDialogByType(7, mText, new String[0], mOptions);

        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int which, boolean[] mOptionsSelected) {
                if (which == 0) {
                    UserBehaviorLogManager.report(
                            "set", "q_button_downloading");

                } else if (1 == which && (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || BrowserActivity.isForeground())) {
                    Intent intent = new Intent("PAUSE_DOWNLOAD");
                    Context context = BrowserActivity.getInstance().getApplicationContext();
                    intent.setComponent(new ComponentName(context, KBrowserService.class));
                    context.startService(intent);
                }
                // Choices 0 and 1 both exit. Any other value, such as a dismissal without a
                // button, keeps the app running and only records that an exit was requested.
                if (which == 0 || 1 == which) {
                    // When a clear-on-exit setting is on, exit waits for the clean animation to
                    // end. Pending settings are applied only on this path, before finishing.
                    if (hasCleanableData()) {
                        String msg = getActivity().getResources().getText(R.string.pb_toast_data_cleaned_hint).toString();
                        animationHelper.showWithMessage(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                applyPendingSettings();
                                finishAndExit();
                            }
                        }, msg);
                        CleanAnimationStats.reportCleanAnimation(2);
                    } else {
                        finishAndExit();
                    }

                } else {
                    cleanExitRequested = true;
                }
            }
        });

        dialog.showWithDelay();
    }

    /**
     * True if any of the four clear-on-exit options is enabled.
     */
    private boolean hasCleanableData() {
        PrefSettingsModel settings = PrefSettingsModel.getInstance();
        boolean hasHistoryData = settings.isClearHistoryRecord();
        boolean hasCacheData = settings.isClearCache();
        boolean hasPasswordData = settings.isClearPassword();
        boolean hasLocationData = settings.isClearLocationInfo();
        return hasHistoryData || hasCacheData || hasPasswordData || hasLocationData;
    }


    private void finishAndExit() {
        UrlEntity.clearAll();
        PrefSettingsModel mgr = PrefSettingsModel.getInstance();
        // Without kept tabs the stored tab type falls back to 0. Otherwise the tab state is pushed
        // with type 3 before the activity finishes.
        if (! mgr.shouldKeepTabs() ) {
            BrowserPrefs.setTabType(0);
        } else {
            updateTabGlue(3, true);
        }
        mActivity.finish();
        finishing = true;
    }

    private void checkVideoPlayTime() {
        long currTime = System.currentTimeMillis();
        Logger.debug("MainController", "checkVideoPlayTime:" + (currTime - customViewStartTime));
        // A start time of 0 means no custom view has started. The title is set only within 1000 ms
        // of the start: started at t and checked at t+800 sets it, checked at t+1500 does not.
        if (customViewStartTime != 0 &&
                (currTime - customViewStartTime) <= defaultDelayMs
                ) {
            if (getTabController() != null){
                WebTab tab = getTabController().getCurrentTab();
                if (tab != null){
                    customViewHolder.setVideoTitle(tab.getCurrentUrl());
                }
            }
        }
    }

    private void handleDefaultBrowserPrompt() {
        // 判断是否达到提示条件
        final int thirdOpenTimes = PrefSettingsModel.getInstance().getThirdOpenTimes();
        final int showTimes = PrefSettingsModel.getInstance().getShowTimes();
        final long latestThirdOpenTime = PrefSettingsModel.getInstance().getLatestThirdOpenTime();
        if (!DeviceUtils2.isTablet(mActivity)) {
            // The counter only climbs to 2 and then stays there. Counts 0 and 1 just increment,
            // and from the third open on the prompt may appear if it was last shown over three
            // days ago and the show count is below the threshold.
            if (thirdOpenTimes < 2) {
                PrefSettingsModel.getInstance().saveThirdOpenTimes(thirdOpenTimes + 1);
            } else if (thirdOpenTimes >= 2 && isOlderThanThreeDays(latestThirdOpenTime) && isBelowThreshold(showTimes)) {
                PrefSettingsModel.getInstance().saveShowTimes(showTimes + 1);
                SetDefaultBrowserDialog dialog = new SetDefaultBrowserDialog(mActivity);
                dialog.setListener(new SetDefaultBrowserDialog.ISetDefaultBrowserListener() {
                    @Override
                    public void onShow(Dialog dialog) {
                        WindowStats.reportWindow(9, 1, openUrlSource);
                    }

                    @Override
                    public void onKey2(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Only the release of the back key dismisses and reports. Other keys are
                        // ignored here.
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                            dialog.dismiss();
                            WindowStats.reportWindow(9, 9, openUrlSource);
                            return;
                        }
                    }

                    @Override
                    public void onDismiss2(Dialog dialog) {
                    }

                    @Override
                    public void onCancel(View v, Dialog dialog) {
                        dialog.dismiss();
                        WindowStats.reportWindow(9, 3, openUrlSource);
                    }

                    @Override
                    public void onConfirm(View v, Dialog dialog) {
                        dialog.dismiss();
                        WindowStats.reportWindow(9, 6, openUrlSource);
                        SetDefaultBrowserHelper.openDefaultBrowserSettings(mActivity, 1);
                    }
                });
                dialog.show();
                // Stored after showing, so the three-day gap counts from the last time the prompt
                // was shown, not from the last open.
                PrefSettingsModel.getInstance().saveLatestThirdOpenTime(System.currentTimeMillis());
            }

        } else {
            // Tablets never see the prompt, and their open counter is reset each time.
            PrefSettingsModel.getInstance().resetThirdOpen();
        }
    }

    private void restoreOrientation() {
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    private boolean isOpenedExternally() {
        return mActivity != null && IntentHelper.isExternalIntent(mActivity, mActivity.getIntent());
    }

    private void clearHomePageFlags() {
        if (tabController != null) {
            int count = tabController.getTabCount();
            for (int i = 0; i < count; i++) {
                WebTab tab = tabController.getTab(i);
                if (tab != null) {
                    tab.setHomePage(false);
                }
            }
        }
    }

    private void showMultiWindow() {
        if (!multiWindowController.isShowing()) {
            WebTab tab = tabController.getCurrentTab();
            if (tab != null && tab.getView() != null) {
                if (tab.isHomeOrLastHome()) {
                    leaveHomePage(tab);
                }
                if (bottomBarController != null) {
                    bottomBarController.setShowing(false);
                }
                // The current tab is told it is hidden 300 ms after the switcher starts. The
                // handle is kept so the task can be cancelled, and it clears itself once run.
                pendingTabRunnable = new Runnable() {
                    @Override
                    public void run() {
                        tab.onHidden();
                        MainController.this.pendingTabRunnable = null;
                    }
                };
                mainHandler.postDelayed(pendingTabRunnable, 300L);
                prepareTabSwitch();
                multiWindowController.show();
            }
        }
    }

    private WebTab openNewTab(KTabController.TabCreateOptions options) {
        WebTab result = null;
        resetNewsState();
        // When this flag is set the new tab is created and attached but not selected or shown, and
        // the current tab stays in front.
        boolean isNormalSession = options.isRestoredFlag();
        boolean inIncognito = options.isPrivateMode();
        boolean isPrivate = MultiWindowController.isIncognito();
        WebTab tab = tabController.createTab(false, options.getTitle(), null, isPrivate);
        if (tab != null) {
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                addressBar.ensureTabSettings(tab);
                addressBar.updateDownloadLayout(tab, 2);
            }
            WebTab currentTab = tabController.getCurrentTab();
            tabController.attachTab(tab);
            if (!isNormalSession) {
                boolean currentIsHome = currentTab != null && currentTab.isHomeOrLastHome();
                if (currentIsHome) {
                    leaveHomePage(currentTab);
                }
                tabController.selectTab(tab);
                // Animation needs private mode requested, more than one tab, flag 256 clear and
                // animations enabled.
                boolean animate = inIncognito && tabController.getTabCount() != 1 && !options.hasFlag(256)
                        && !isAnimationDisabled();
                // The snapshot is taken before showTab so it still shows the previous page. A home
                // page is captured from the bottom bar controller instead of the tab view.
                Bitmap bitmap = animate
                        ? (!currentIsHome && currentTab != null
                                ? currentTab.getView().captureSnapshot((Bitmap.Config) null)
                                : bottomBarController.captureBitmap())
                        : null;
                showTab(tab);
                bottomBarController.refresh((Object) null);
                updatePageState(false, true);
                if (animate) {
                    switchAnimation.startAnimation(bitmap);
                }
            }
            result = tab;
        }
        return result;
    }

    private void checkBookmarked(String url, String title) {
        // A null URL marks the page as not bookmarked without querying.
        if (url == null) {
            updateBookmarkState(false);
        } else {
            String bookmarkTitle = title == null ? url : title;
            IBookmark bookmark = CoreManager.getInstance().getDataModel().getBookmark();
            // The listener is added before the query so a result delivered at once is not missed.
            // It removes itself only for a result whose URL matches, and results for other URLs
            // leave it registered.
            bookmark.addListener(new IBookmark.ResultListener() {
                @Override
                public void onResult(IBookmark.BookmarkItem item, boolean exists) {
                    if (url.equals(item.url)) {
                        bookmark.removeListener(this);
                        MainController.this.updateBookmarkState(exists);
                    }
                }
            });
            IBookmark.BookmarkItem item = new IBookmark.BookmarkItem(false);
            item.title = bookmarkTitle;
            item.url = UrlUtils.normalize(url);
            bookmark.checkExists(item);
        }
    }

    private boolean isOlderThanThreeDays(long latestThirdOpenTime) {
        // A negative stored time is treated as never shown.
        if (latestThirdOpenTime < 0) {
            return true;
        } else {
            // 3 * 24 * 3600 * 1000 = 259,200,000 ms, which still fits in an int.
            long threeDays = 3 * 24 * 3600 * 1000;
            return (System.currentTimeMillis() - latestThirdOpenTime) > threeDays;
        }
    }

    private boolean hasWebData(SessionData sessionData) {
        // Null or an empty session both count as no web data.
        return sessionData != null && sessionData.getCount() > 0;
    }

    private void handlePendingIntent() {
        // The pending intent is handled first so the tab it opens is the one switched to.
        handleIncomingIntent(pendingIntent);
        switchToCurrentTab();
    }


    private void initLaunchUI() {
        final boolean useScreenshot = HomeScreenShotLoadManager.getInstance().shouldUseScreenshot(mActivity, fromRestore);
        DeviceUtils2.setupDevice(mActivity);
        // The staged launch path is taken only before the first run is done, when a home
        // screenshot is used and no data-loading view is shown. There, UI setup runs before init
        // and the launch intent after it. Otherwise both run at once.
        if (!firstRunDone && useScreenshot && !dataLoadingShown) {
            LaunchManager mLaunchManager = new LaunchManager();
            mLaunchManager.attach(new LaunchManager.OnInitUIListener() {
                @Override
                public void onPreInit() {
                    finishInitUi(false);
                }

                @Override
                public void onPostInit() {
                    handleLaunchIntent();
                }
            }, rootView);
        } else {
            finishInitUi(fromRestore);
            handleLaunchIntent();
        }
    }

    private void hideScreenshot() {
        if (null == bottomBarController) {
            return;
        }
        if (bottomBarController.isGridEditMode()) {
            bottomBarController.exitGridEditMode();
        }
    }

    private void clearWindowBackground() {
        Window window = mActivity.getWindow();
        window.setBackgroundDrawable(null);
    }


    private void registerLocaleReceiver() {
        Logger.debug("MainController", "registerForKeyConfigChange");
        Context appContext = KApplication.getInstance().getApplicationContext();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        mIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Registered on the application context, so it outlives this activity. Every call adds
        // another receiver.
        appContext.registerReceiver(new LocaleChangedReceiver(), mIntentFilter);
    }

    private void pushSyncIfEnabled() {
        if(AppUpgradeManager.getInstance().isNeedUpgrade()){
            refreshPushTopic();
        }
    }

    /**
     * 每隔5小时刷新一次
     */
    private void periodicPushSync() {
        long curTime = System.currentTimeMillis();
        long dueTime = PrefSettingsModel.getInstance().getDueTimeNextAliveReport();
        // A due time of 0 means nothing is scheduled yet. The first call only schedules 5 hours
        // ahead (18,000,000 ms). Example: at T it saves T + 18,000,000, and a call at or after
        // that refreshes and reschedules.
        if (dueTime == 0) {
            PrefSettingsModel.getInstance().saveDueTimeNextAliveReport(curTime + 5 * 60 * 60 * 1000);
        } else if (curTime >= dueTime) {
            PrefSettingsModel.getInstance().saveDueTimeNextAliveReport(curTime + 5 * 60 * 60 * 1000);
            refreshPushTopic();
        }
    }


    private void syncPushToken() {
        Context appContext = mActivity.getApplicationContext();
        boolean cheetahPushMode = com.cmcm.push.gcm.sdk.a_2.f(appContext);
        if (cheetahPushMode) {
            String current_device_token = com.cmcm.push.e.a(appContext).a();
            String identity = com.cmcm.push.e.a(appContext).b();
            // Posting happens only when both values are non-empty and differ.
            if (!TextUtils.isEmpty(current_device_token) && !TextUtils.isEmpty(identity)
                    && !current_device_token.equals(identity)
                    ) {
                schedulePostTask(identity);
            }
        }
    }

    private void refreshPushTopic() {
        runBackgroundTask("");
    }

    private void checkPushChange() {
        boolean config_changed = false;
        boolean save_new_config = false;

        String new_config_mcc = com.cmcm.push.d.f(mActivity.getApplicationContext());
        String old_config_mcc = PrefSettingsModel.getInstance().getConfigMcc();
        // The first non-empty value is stored without a refresh. A later, different non-empty
        // value is stored and triggers a refresh. An empty new value changes nothing.
        if (TextUtils.isEmpty(old_config_mcc) && !TextUtils.isEmpty(new_config_mcc)) {
            save_new_config = true;
        } else if (!TextUtils.isEmpty(new_config_mcc) && !new_config_mcc.equals(old_config_mcc)) {
            config_changed = true;
            save_new_config = true;
        }
        if (save_new_config) {
            PrefSettingsModel.getInstance().saveConfigMcc(new_config_mcc);
        }
        if (config_changed) {
            refreshPushTopic();
        }
    }

    private void checkGcmInstalled() {
        // installed Google GCM framework
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Reports "1" if the package exists and "2" if it is missing. Any other failure
            // reports nothing.
            pm.getPackageInfo("com.google.android.gsf", 0);
            UserBehaviorLogManager.reportEvent(true, "PushSys", "GCM", "1");
        } catch (PackageManager.NameNotFoundException e) {
            UserBehaviorLogManager.reportEvent(true, "PushSys", "GCM", "2");
        } catch (Exception e) {
            return;
        }
    }

    private void applyRippleEffect() {
        final View[] views = {bottomBarView, bottomView, statusBarView};
        for (View mView : views) {
            MaterialRippleLayout.on(mView)
                    .a(-1)
                    .rippleAlpha(0.2f)
                    .a(true)
                    .create();
        }
    }

    private WatchingVideoReminderView ensureVideoReminder() {
        // A ViewStub is found only until it is inflated, since inflating replaces it, so inflation
        // happens at most once.
        ViewStub viewStub = (ViewStub) rootView.findViewById(R.id.video_reminder_layout);
        if (viewStub != null) {
            viewStub.inflate();
        }
        if (videoReminderView == null) {
            videoReminderView = new WatchingVideoReminderView(this);
            View videoReminderLayout = rootView.findViewById(R.id.video_reminder);
            View reminderRoot = rootView.findViewById(R.id.video_reminder_root);
            TextView tv = (TextView) rootView.findViewById(R.id.video_reminder_text);
            if(videoReminderLayout == null){
                return null;
            }
            videoReminderView.setReminderView(videoReminderLayout);
            videoReminderView.setRootView(reminderRoot);
            videoReminderView.setReminderText(tv);
        }
        return videoReminderView;
    }

    private void checkVideoReminder() {

        if (CloudConfig.getPullTipsSwitch() == 1 && PrefSettingsModel.getInstance().isVideoReminderEnabled()) {
            //1.数据库中还有未看的视频
            Cursor cursor = mActivity.getContentResolver().query(PrivateAlbumContract.Videos.CONTENT_URI, new String[]{"_id"}, "is_video_played=?", new String[]{"0"}, "_id DESC LIMIT 1");
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    //2.判断是否是新的下载天
                    int currentday = (int) (System.currentTimeMillis() / (1000 * 3600 * 24)) + 1;
                    if (PrefSettingsModel.getInstance().getDownloadVideoDay() == currentday) {
                        //已经记录过该天
                        //3.显示次数在限定范围内
                        if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                            postBrowserTask(500);
                            PrefSettingsModel.getInstance().saveHaveUnwatchedVideos(false);
                        }
                    } else {
                        //新的下载天，存储记录天，记录提示次数为0
                        PrefSettingsModel.getInstance().saveDownloadVideoDay(currentday);
                        PrefSettingsModel.getInstance().saveDownloadVideoWatchingReminder(0);
                        if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                            postBrowserTask(500);
                            PrefSettingsModel.getInstance().saveHaveUnwatchedVideos(false);
                        }
                    }
                }
                // Closed on every path once the query returns a cursor.
                cursor.close();
            }
        }
    }

    /**
     * Button 0 clears private data, and a checked "don't ask again" also turns off the tab-clean
     * hint. Both choices are reported.
     */
    class TabCleanDialog extends BaseDownloadDialog {
        public TabCleanDialog() {
            mDialogType = 3;
            title = getString2(R.string.tab_clean_desc);
            options = new String[] {getString2(R.string.dialog_do_not_ask_again)};
            buttons = new String[] {getString2(R.string.dialog_btn_download), getString2(R.string.cancel)};
        }

        @Override
        public void prepare() {

        }

        @Override
        public void onResult(int which, String result) {
        }

        @Override
        public void onChecked(int which, boolean[] checks) {
            if (which == 0) {
                clearPrivateData();
                if (checks[0]) {
                    PrefSettingsModel.getInstance().saveCleanTabHint(false);
                }
                WindowStats.reportWindow(2, 6, 2);
            } else {
                WindowStats.reportWindow(2, 3, 2);
            }
        }

        @Override
        public void onCancel2(DialogInterface dialog) {

        }

    }



    private WebTab openTabFromRequest(KTabController.TabCreateOptions options) {
        WebTab currentTab = tabController.getCurrentTab();
        WebTab tab = null;
        UrlEntity entity = options.getEntity();
        String strTitle = options.getTitle();
        boolean isSingleton = options.hasFlag(64);
        // Flags here are tested by raw value. A tab is treated as a child only when these bits are
        // set.
        boolean isChildTab = options.hasFlag(-2147482624);
        boolean inIncognito = options.isPrivateMode();
        boolean isNormalSession = options.isRestoredFlag();
        boolean isHomePage = options.isHomePageFlag();

        // On a home tab that cannot save a session and is not loading, a singleton request reuses
        // that tab instead of opening a private one.
        if (isSingleton && currentTab != null && currentTab.isHomeOrLastHome() && !currentTab.canSaveSession()
                && !currentTab.isLoading()) {
            inIncognito = false;
        }
        if (isChildTab && currentTab != null && currentTab.isHomeOrLastHome()) {
            inIncognito = false;
        }

        // Captured before the current tab is hidden, and only for a private request with tabs open
        // outside the multi-window view.
        Bitmap bitmap = inIncognito && tabController.getTabCount() > 0 && !isInMultiWindow() ? captureCurrentScreen() : null;

        boolean isPrivate = MultiWindowController.isIncognito();

        String strUrl = "";

        if (entity != null) {
            strUrl = entity.getUrl();
        }

        initIconsDir();

        // For a non-private request the current tab is reused. It is hidden, and if it is a home
        // page that can save a session, history is skipped.
        if (!inIncognito && currentTab != null) {
            if (options.hasFlag(4)) {
                currentTab.setLoadDeferred(true);
            }
            if (currentTab.isHomeOrLastHome() && currentTab.canSaveSession()) {
                currentTab.setSkipHistory(true);
            }
            currentTab.setVisible(false);

            if (bottomBarController != null){
                bottomBarController.getHomeView();
            }
            tab = currentTab;
        } else {
            // The current tab is passed as the source only for a non-home request that is not a
            // last-home title and has the flag clear.
            boolean transitionFromApp = !isHomePage
                    && !isLastHome(strTitle)
                    && !options.hasFlag(-2147467264);

            tab = tabController.addTab(transitionFromApp ? currentTab : null, false, strTitle, strUrl, isPrivate);
            if (addressBar != null) {
                addressBar.refreshRemoteImages();
                addressBar.ensureTabSettings(tab);
                addressBar.updateDownloadLayout(tab, 2);
            }
        }

        boolean show;
        if (tab != null) {
            boolean isHome = tab.isHomeOrLastHome();
            tabController.setTabToWebPage(tab);
            tab.setHomePage(isHomePage);
            // The new tab becomes a child of the previous one only if it is a different, non-home
            // tab not opened from the browser and neither flag is set.
            if (currentTab != null && tab != currentTab && !isHomePage && !tab.isFromBrowser()
                    && !options.hasFlag(-2147467264)
                    && !options.hasFlag(-1073709056)) {
                currentTab.addChildTab(tab);
            }

            // Restored requests bind the tab without selecting or showing it.
            if (isNormalSession) {
                tabController.bindTab(tab, false, false);
                show = false;
            } else {
                tabController.bindTab(tab, true, false);
                tabController.selectTab(tab);

                boolean withAnimation = !options.hasFlag(4)
                        && !options.hasFlag(32)
                        && !options.hasFlag(-2147467264);

                showWebPage(isHomePage ? false : withAnimation, inIncognito, bitmap);
                show = true;
            }
            GuideManager.getInstance().showGuidePage(this, tab, strUrl);

            // With this flag the load carries the previous tab's back state.
            if (options.hasFlag(-2147467264) && currentTab != null) {
                tab.loadEntity(entity, isHome, isPrivate, currentTab.canGoBackward(), options.hasFlag(8),
                        isSingleton);
            } else {
                tab.loadEntity(entity, isHome, isPrivate, options.hasFlag(8),
                        isSingleton);
            }
        } else {
            show = false;
        }

        if (isHomePage) {
            UserBehaviorLogManager.reportWithLabel("links", "open", strUrl);
        }

        if (show && tab != null) {
            showTab(tab);
        }
        return tab;
    }


    private void saveTabTitle(String pageUrl, String pageTitle) {
         BookmarkFavorites.getInstance(this.getContext2()).cancelBookmark(pageUrl, pageTitle);
    }

    /**
     * Holds an intent so it can be replayed through onNewIntent later.
     */
    private class IntentRunnable implements Runnable {
        private Intent intent;

        IntentRunnable(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void run() {
            onNewIntent(intent);
        }

    }

}
