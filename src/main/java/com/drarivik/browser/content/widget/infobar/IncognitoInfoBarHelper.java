/*
 * Shows bottom info bars and a short-lived popup that suggest private browsing or a night or day
 * display mode, then reacts to the user's answer. showVisitHelper (through onVisitUrl) and
 * showNightModeTip each set the shared state field and build a BottomInfoBar with this object as
 * its listener. onConfirm and onCancel then branch on whichever state was set last. Show counts,
 * the last counted URL and the declined URLs are kept in PrefSettingsModel through the nested
 * IncognitoPrefs helpers. The constructor registers with SafeService, so phishing checks also
 * overwrite currentUrl and phishingLevel.
 */
package com.drarivik.browser.content.widget.infobar;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.safe.SafeService;

/**
 * 无痕浏览及夜间模式提示的辅助类
 */
public class IncognitoInfoBarHelper implements BottomInfoBar.BottomInfoBarListener, InfoBarOnShowListener, SafeService.PhishingUrlListener {
    private MainController mainController;
    private KTabController tabController;
    /**
     * URL the private-browsing suggestion was last shown for; onCancel adds it to the declined
     * list.
     */
    private String lastUrl;
    /**
     * Written both by onVisitUrl and by phishing callbacks, whichever ran last, and used as the
     * label of the suggestion's logs.
     */
    private String currentUrl;
    private ViewGroup container;
    /**
     * Set by the show paths before a bar or popup appears; onConfirm, onCancel and
     * showIncognitoPopup branch on it. While it is still null, onConfirm takes its else branch.
     */
    private IncognitoInfoBarState state;
    private int phishingLevel;
    /**
     * Replaced on every createPrivacyBar call; showNightModeTip passes whatever it holds at that
     * moment, which is null if no privacy bar was created yet.
     */
    InfoBarDismissedListener dismissListener;
    private LinearLayout popupLayout;
    /**
     * Set to true by onConfirm on the suggestion path, read by callers through isPending.
     */
    private boolean pending;

    /**
     * nightmode and daytimemode come from the night-mode paths, sexy from the URL suggestion.
     */
    private enum IncognitoInfoBarState {
        nightmode, sexy, daytimemode, visitremind
    }
    /**
     * 捕获安全扫描的回调接口
     */
    @Override
    public void onPhishingUrlChecked(SafeService.PhishingUrlListener l,
                                 int status, String url, int id, int localLevel) {
        // Stores the URL and local level of every check, whatever the status or listener argument.
        this.currentUrl = url;
        this.phishingLevel = localLevel;
    }

    public IncognitoInfoBarHelper(MainController mainController, KTabController tabController) {
        this.mainController = mainController;
        this.tabController = tabController;
        // After this registration, phishing results start updating currentUrl as soon as the
        // helper exists.
        SafeService.getInstance().addPhishingUrlListener(this);
    }

    /**
     * Static wrappers over PrefSettingsModel keys, with no state of their own.
     */
    public static class IncognitoPrefs {
        // 启动无痕提示次数
        public static int getShowTimes() {
            // Number of counted suggestion showings; isUrlAllowed stops showing once it reaches 3.
            return PrefSettingsModel.getInstance().getInt(
                    "incognito_infobar_show_times");
        }

        public static void setShowTimes(int showTimes) {
            PrefSettingsModel.getInstance().setPrefInt(
                    "incognito_infobar_show_times", showTimes);
        }
        // 最后访问的url
        public static void setLastVisitUrl(String url) {
            PrefSettingsModel.getInstance().putPrefStringNoSync(
                    "last_visit_url", url);
        }

        public static String getLastVisitUrl() {
            return PrefSettingsModel.getInstance().getString(
                    "last_visit_url");
        }
        // 无痕浏览禁止url
        public static boolean isForbidden(String url) {
            // Plain substring test against the whole "|"-joined string, so a stored "|a.com/x"
            // also makes "a.com" count as declined.
            return PrefSettingsModel.getInstance()
                    .getString("has_fobidden_show_infobar")
                    .contains(url);
        }

        public static void addForbiddenUrl(String url) {
            String forbiddenUrls = PrefSettingsModel.getInstance()
                    .getString("has_fobidden_show_infobar");
            // Each URL is appended after a "|", so adding x.com and then y.com ends the stored
            // string with "|x.com|y.com"; the same URL can be appended more than once.
            forbiddenUrls += "|" + url;
            PrefSettingsModel.getInstance().putPrefStringNoSync(
                    "has_fobidden_show_infobar", forbiddenUrls);
        }

        // 是否已经进入无痕浏览模式
        public static boolean hasSwitchedIncognito() {
            return PrefSettingsModel.getInstance().getPrefBoolSimple(
                    "has_switch_incognito_mode");
        }

        public static void clearSwitchedIncognito() {
            // Stores true under the key that hasSwitchedIncognito reads, so that method returns
            // true after this call.
            PrefSettingsModel.getInstance().setPrefTrue(
                    "has_switch_incognito_mode");
        }
    }

    /**
     * All of these must hold: a non-empty URL, a current tab that is not home, not already
     * incognito, no substring match in the declined list, and fewer than 3 counted showings.
     */
    private boolean isUrlAllowed(String url) {
        return !TextUtils.isEmpty(url)
                && !mainController.isCurrentTabHome()
                && !MultiWindowController.isIncognito()
                && !IncognitoPrefs.isForbidden(url)
                && (IncognitoPrefs.getShowTimes() < 3);
    }

    /**
     * The daytime popup needs all of these: not shown before, night mode on, a visible address bar
     * and an hour from 8 to 18 inclusive. For example, at hour 19 it returns without marking
     * anything, so a later call can still show it.
     */
    private void showDaytimeTip(Context context, ViewGroup container){

        if (!PrefSettingsModel.getInstance().hasShowSwitchDaytimeModePopup()){
            if(PrefSettingsModel.getInstance().isNightMode()) {

                if (mainController != null && mainController.getAddressBar() != null && mainController.getAddressBar().getVisibility() == View.VISIBLE) {
                    int hourOfDay = UIUtil.getHourOfDay();
                    if (!(hourOfDay >= 8 && hourOfDay <= 18)) {
                        //at night already
                        return;
                    }
                    // state must be set before showIncognitoPopup, because the popup picks its
                    // image and text from state and, for daytimemode, resets the saved
                    // night-mode-from-infobar flag.
                    state = IncognitoInfoBarState.daytimemode;
                    showIncognitoPopup(context, container);
                    PrefSettingsModel.getInstance().markDaytimeModePopupShown();
                }
            }
        }
    }

    private void showVisitHelper(String url) {
        // Only a shown suggestion switches confirm and cancel to the suggestion handling.
        if (isUrlAllowed(url)) {
            state = IncognitoInfoBarState.sexy;
            lastUrl = url;
            // The counter only grows when the URL differs from the stored one. Visiting a, a, b
            // counts 2, yet the bar is shown on each of the three visits while the count stays
            // under 3.
            if (!IncognitoPrefs.getLastVisitUrl().equals(lastUrl)) {
                IncognitoPrefs.setShowTimes(IncognitoPrefs.getShowTimes() + 1);
                IncognitoPrefs.setLastVisitUrl(lastUrl);
            }

            // Without a current tab the count and last URL are still updated, but nothing is shown
            // or logged.
            WebTab tab = tabController.getCurrentTab();
            if (tab != null) {
                InfoBar infoBar = createPrivacyBar(mainController.getContext());
                tab.showInfoBar(infoBar);
                //无痕浏览模式的infobar弹出一次时，log就写
                UserBehaviorLogManager.report("89", "0");
            }
        }
    }

    /**
     * Entry point for each visited URL; it records the URL before checking whether to suggest
     * private browsing.
     */
    public void onVisitUrl(String url) {
        currentUrl = url;
        showVisitHelper(url);
    }

    @Override
    public void onConfirm(View view) {
        // On the suggestion path, confirming takes back this showing's count and clears the stored
        // last URL, so the next visit counts again. It also stores the switched flag and marks
        // pending. Every other state toggles private browsing instead and records that the
        // night-mode switch came from an info bar.
        if (state == IncognitoInfoBarState.sexy) {
            setPending(true);
            mainController.onActivityResume();
            IncognitoPrefs.setShowTimes(IncognitoPrefs.getShowTimes() - 1);
            IncognitoPrefs.setLastVisitUrl("");
            IncognitoPrefs.clearSwitchedIncognito();
            UserBehaviorLogManager.reportWithLabel("89", "2", currentUrl);
        } else {
            mainController.togglePrivateBrowsing();
            PrefSettingsModel.getInstance().saveSwitchNightModeFromInfobar(true);
            int hourOfDay = UIUtil.getHourOfDay();
            // The current hour is sent as the log label.
            UserBehaviorLogManager.reportWithLabel("97", "4", String.valueOf(hourOfDay));
        }
    }

    @Override
    public void onCancel() {
        // Declining the suggestion adds lastUrl to the declined list, so isUrlAllowed rejects it
        // afterwards. Cancelling the night-mode bar removes night-mode bars from all tabs.
        // daytimemode does nothing here.
        if (state == IncognitoInfoBarState.sexy) {
            UserBehaviorLogManager.reportWithLabel("89", "1", currentUrl);
            IncognitoPrefs.addForbiddenUrl(lastUrl);
        } else if (state == IncognitoInfoBarState.nightmode) {
            refreshAllTabs();
        }
    }

    /**
     * With night mode already on, this path shows the daytime popup instead. Otherwise it shows
     * the night-mode bar once, only from 23:00 to 05:59. For example, hour 5 passes (5 < 6) and
     * hour 6 returns.
     */
    public void showNightModeTip(Context context, ViewGroup container) {
        if (PrefSettingsModel.getInstance().isNightMode()) {
            showDaytimeTip(context, container);
            return;
        }
        if (PrefSettingsModel.getInstance().hasShowNightModeInfobar()){
            return;
        }
        int hourOfDay = UIUtil.getHourOfDay();
        if (!(hourOfDay >= 23 || hourOfDay < 6)) {
            //not at night
            return;
        }
        this.container = container;
        // Set before the bar exists, so that its confirm and cancel take the night-mode branches.
        state = IncognitoInfoBarState.nightmode;
        String content = context.getString(R.string.night_mode_infobar_content);

        BottomInfoBar infoBar = new BottomInfoBar(dismissListener,
                context, InfoBar.InfoBarType.NightMode);
        infoBar.setListener(this);
        // Relative sort values here: privacy bar MAX_VALUE-200, clipboard URL bar MAX_VALUE-400,
        // this bar MAX_VALUE-500, security bar MAX_VALUE.
        infoBar.setSortOrder((Integer.MAX_VALUE - 500));
        infoBar.bind(BottomInfoBar.ContentMode.IMAGE_AND_CONTENT, content,
                context.getString(R.string.infobar_cancel),
                context.getString(R.string.infobar_incognito_switch),
                R.drawable.night_mode_infobar_icon, null, null);

        WebTab tab = tabController.getCurrentTab();
        if (tab != null) {
            tab.showInfoBar(infoBar);
            //夜间模式的infobar弹出时，log就写
            UserBehaviorLogManager.reportWithLabel("97", "3", String.valueOf(hourOfDay));
            // Marked only once a tab has shown the bar, so with no current tab the tip can be
            // tried again later.
            PrefSettingsModel.getInstance().markNightModeInfobarShown();

        }
    }

    /**
     * Each call installs a new dismiss listener. It logs only when the count is exactly 3 and the
     * switched flag is not set.
     */
    public BottomInfoBar createPrivacyBar(Context context) {
        dismissListener = new InfoBarDismissedListener() {
            @Override
            public void onDismissed(InfoBar info) {
                // 无痕浏览次数已用尽，且未进入无痕浏览模式则记录一次结果
                if (IncognitoPrefs.getShowTimes() == 3
                        && !IncognitoPrefs.hasSwitchedIncognito()) {
                    UserBehaviorLogManager.report("89", "4");
                }
            }
        };

        String content = context.getString(R.string.infobar_switch_to_incognito);

        BottomInfoBar infoBar = new BottomInfoBar(dismissListener,
                context, InfoBar.InfoBarType.PrivacyMode);
        infoBar.setListener(this);
        infoBar.setSortOrder((Integer.MAX_VALUE - 200));
        infoBar.bind(BottomInfoBar.ContentMode.IMAGE_AND_CONTENT, content,
                context.getString(R.string.infobar_incognito_continue),
                context.getString(R.string.infobar_incognito_switch),
                R.drawable.infobar_incognito, null, null);

        return infoBar;
    }

    public void setPending(boolean b) {
        pending = b;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * Builds an icon-plus-text row and adds it on top of container. Its top margin is
     * address_height minus pop_padding_top. Its left margin is half the screen width in landscape
     * and a fifth of the screen height in portrait. A Handler created without a looper binds to
     * the calling thread's looper, so this must run on a looper thread.
     */
    public void showIncognitoPopup(Context context, final ViewGroup container) {
        popupLayout = new LinearLayout(context);
        popupLayout.setOrientation(LinearLayout.HORIZONTAL);

        int popupImgRes = 0;
        int popupTxtRes = 0;
        int bgImgRes = 0;
        if (state == IncognitoInfoBarState.sexy){
            popupImgRes = R.drawable.img_incognito_info;
            popupTxtRes = R.string.switch_normal_from_slidingmenu;
            bgImgRes = R.drawable.switch_normal_from_slidingmenu_bg;
        }else if (state == IncognitoInfoBarState.daytimemode){
            popupImgRes = R.drawable.night_mode_infobar_popup_icon;
            popupTxtRes = R.string.switch_night_mode_from_slidingmenu;
            bgImgRes = R.drawable.img_incognito_pop_tips;
            // The daytime popup resets the night-mode-from-infobar flag to false.
            PrefSettingsModel.getInstance().saveSwitchNightModeFromInfobar(false);
        }else {
            popupImgRes = R.drawable.night_mode_infobar_popup_icon;
            popupTxtRes = R.string.switch_night_mode_from_slidingmenu;
            bgImgRes = R.drawable.img_incognito_pop_tips;
        }

        ImageView imageView = new ImageView(context);
        imageView.setImageResource(popupImgRes);
        LinearLayout.LayoutParams leftParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        imageView.setPadding(context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) ,
                context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) ,
                context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding_right) ,
                context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) );

        leftParam.gravity = Gravity.CENTER;
        popupLayout.addView(imageView, leftParam);

        TextView txtView = new TextView(context);
        txtView.setText(context.getString(popupTxtRes));
        LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources()
                .getDimensionPixelSize(R.dimen.incognito_infobar_textsize));
        txtView.setTextColor(context.getResources().getColor(R.color.black));

        rightParam.gravity = Gravity.CENTER_VERTICAL;
        txtView.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) ,
                context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) ,
                context.getResources().getDimensionPixelSize(R.dimen.incognito_infobar_pop_padding) );
        popupLayout.addView(txtView, rightParam);

        FrameLayout.LayoutParams popupParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int leftMargin = 0;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Integer arithmetic: a width of 1080 gives 540; in portrait a height of 1920 gives
            // 384.
            leftMargin = DeviceUtils.getScreenWidth() * 1 /2;
        }else {
            leftMargin = DeviceUtils.getScreenHeight() * 1 /5;
        }

        popupParams.setMargins(leftMargin, context
                        .getResources().getDimensionPixelOffset(R.dimen.address_height)
                        - context.getResources().getDimensionPixelOffset(R.dimen.incognito_infobar_pop_padding_top),
                context.getResources().getDimensionPixelOffset(R.dimen.incognito_infobar_pop_margin_right), 0);

        popupLayout.setBackgroundResource(bgImgRes);
        popupLayout.setLayoutParams(popupParams);

        container.addView(popupLayout);

        final Handler popupHandler = new Handler();
        popupHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 6000 ms later and removes whatever layout the popupLayout field refers to
                // at that time.
                container.removeView(popupLayout);
            }
        }, 6000);
        //无痕浏览模式的popup弹出时记录一次
        UserBehaviorLogManager.report("89", "3");
    }

    @Override
    public void onShow(InfoBar info, boolean visible) {
    }

    /**
     * Dismisses the night-mode bar on every tab index from 0 to count-1. It returns at once when
     * there is no current tab.
     */
    public void refreshAllTabs() {
        WebTab currentTab = tabController.getCurrentTab();
        if (currentTab == null) return;
        int tabCount = tabController.getTabCount();
        for (int i = 0; i < tabCount; ++i) {
            WebTab tab = tabController.getTab(i);
            if (tab != null) {
                tab.dismissNightModeBar();
            }
        }
    }
}
