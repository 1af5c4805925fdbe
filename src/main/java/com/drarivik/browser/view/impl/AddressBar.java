/*
 * Runs the browser's address bar: the hint text that shows the URL or title, a web icon and
 * stop/refresh button that slide in or out when the page switches between home and web, security
 * styling, download tips, a row of two trending words, and a scan-then-status banner.
 * onFinishInflate calls initViews, which looks up the child views, applies the first style and
 * registers on the controller's EventBus; the rest of the class assumes those views exist.
 * KTabController callbacks set isLoading, securityResult and pageState, and the style, icon and
 * glyph methods read those fields. A single iconAnimator and its IconAnimState serve both
 * transition directions, so each run clears the listeners of the previous one. The status banner
 * runs in a fixed order: prepareTips, then the sweep in startScanAnimation, then
 * playTipsAnimation, then a delayed fade in hideShoppingLater.
 */
package com.drarivik.browser.view.impl;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.alterel.security.util.Validate;
import com.drarivik.browser.KFullScreenManager;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.MainController.PageState;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBarDismissedListener;
import com.drarivik.browser.content.widget.infobar.SecuritySiteInfoBar;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.event.UrlHolder;
import com.drarivik.browser.gallery.RemoteImageManager;
import com.drarivik.browser.home.GuideManager;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BookmarkFavorites;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.ActionReporter;
import com.drarivik.browser.style.AddressBarStyle;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.AddressBarPopupHelper;
import com.drarivik.browser.view.DownloadTipPopup;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.DownloadTaskStarter;
import com.drarivik.download_refactor.Request;
import com.drarivik.safe.SafeService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import ks.cm.antivirus.privatebrowsing.UrlNormalizer;
import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;
import ks.cm.antivirus.privatebrowsing.titlebar.SslBadgePresenter;

import org.chromium.base.ThreadUtils;

/**
 * Receives tab state changes from KTabController and passes each one to stateListeners before
 * updating its own views. It also handles clicks on its children, dismissal of the security info
 * bar, and night-mode notices on NotificationService channel one.
 */
public class AddressBar extends FrameLayout implements View.OnClickListener, KTabController.IKTabStateChangedListener,
        InfoBarDismissedListener, NotificationService.Listener {
    /**
     * Called when the user taps the download tip popup itself, as opposed to the download button.
     */
    public static interface OnPreDownloadTipsClickListener {
        public void onTipsClick();
    }

    /**
     * Runs when the stored count of download tips shown reaches 2. The stored count is then
     * cleared.
     */
    public static interface ShowDownloadButtonTipsCountCallBack {
        public void showCountCallBack();
    }

    /**
     * Start and end values for one icon animation run. initAddressBar and refreshUrlIcon fill it
     * before starting the shared iconAnimator, which reads it on every frame.
     */
    private static class IconAnimState {
        float startX;
        float endX;
        float startTranslation;
        float endTranslation;
        float startAlpha;
        float endAlpha;
    }

    /**
     * Moves every icon property in a straight line from its start value to its end value. The
     * fraction already includes the animator's accelerate-decelerate curve. For example, with
     * startX -48, endX 0 and fraction 0.5, iconX is -48 * 0.5... more exactly 48 * 0.5 - 48 = -24.
     * Alpha from 0 to 1 gives 0.5 at the same point.
     */
    private class IconAnimUpdater implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            float diffX = iconAnimState.endX - iconAnimState.startX;
            float diffTrans = iconAnimState.endTranslation - iconAnimState.startTranslation;
            float diffAlpha = iconAnimState.endAlpha - iconAnimState.startAlpha;
            float fraction = animation.getAnimatedFraction();
            float iconX = diffX * fraction + iconAnimState.startX;
            float iconTranslation = diffTrans * fraction + iconAnimState.startTranslation;
            float iconAlpha = diffAlpha * fraction + iconAnimState.startAlpha;

            applyAnimationFrame(iconAlpha, iconX, iconTranslation);
            // Asks for a redraw so each frame's changed alpha and position appear at once.
            invalidate();
        }
    }

    /**
     * Tracks one tip animation with an int state: 0 means idle, and any other value is the tip
     * type that is running. The state is copied from pendingState when the AnimationSet starts and
     * reset to 0 when it ends. The end also runs endAction once. The set joins a translate that
     * goes down 80dp and back with a 1 ms, zero-distance animation. setOffset moves that second
     * animation later in time, which delays when the set ends.
     */
    class TipsAnimator {
        final long duration = 200;
        long delay = 0;
        Animation translateAnim, offsetAnim;
        int pendingState = 0;
        int startState = 0;
        int state = 0;

        Runnable endAction = null;

        AnimationSet animationSet = null;

        /**
         * Writes each animation callback under logTag when DebugLog is on. Subclasses call super
         * so that the log line is kept.
         */
        class LoggingAnimationListener implements Animation.AnimationListener {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (DebugLog.enabled) DebugLog.log(logTag, "onAnimationEnd");
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (DebugLog.enabled) DebugLog.log(logTag, "onAnimationRepeat");
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (DebugLog.enabled) DebugLog.log(logTag, "onAnimationStart");
            }
        }

        TipsAnimator() {
            initAnimations();
        }

        private void resetRepeat(boolean force) {
        }

        /**
         * With repeat count 1 and REVERSE mode, the 200 ms drop of 80dp plays once down and once
         * back up, so the translate returns to its start after 400 ms. offsetAnim does not move
         * anything. Its start offset only extends how long the set lasts.
         */
        private void initAnimations() {
            translateAnim = new TranslateAnimation(0, 0, 0, ScreenMetrics.dpToPx(80));
            translateAnim.setRepeatMode(Animation.REVERSE);
            translateAnim.setRepeatCount(1);
            translateAnim.setDuration(200);
            translateAnim.setStartOffset(0);
            translateAnim.setAnimationListener(new LoggingAnimationListener() {
                @Override
                public void onAnimationRepeat(Animation animation) {
                    super.onAnimationRepeat(animation);
                    resetRepeat(false);
                }
            });
            offsetAnim = new TranslateAnimation(0, 0, 0, 0);

            offsetAnim.setStartOffset(0);
            offsetAnim.setDuration(1);

            // false means each child keeps its own interpolator and does not share one from the
            // set.
            animationSet = new AnimationSet(false);
            animationSet.setAnimationListener(new LoggingAnimationListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    super.onAnimationEnd(animation);
                    if (DebugLog.enabled) DebugLog.log(logTag, "animation time=" + animation.getDuration());

                    // state is reset before any other end work, so isRunning already reports false
                    // while the title type changes and endAction runs.
                    int lState = state;
                    state = 0;
                    // A tip of type 1 that ends while titleType is still 2, or a tip of type 2
                    // that ends while titleType is 3, forces the hint back to browsing type 4. Any
                    // other pair leaves the title type as it is.
                    if ((lState == 1 && getTitleType() == 2)
                        || (lState == 2 && getTitleType() == 3)
                    ) {
                        setTitleTypeToBrowsing();
                    }

                    if (endAction != null) {
                        endAction.run();
                    }
                    // endAction is cleared after it runs, so it fires at most once per set. A
                    // later run needs a new setEndAction call.
                    clearEndAction();
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    super.onAnimationStart(animation);
                    state = pendingState;
                }
            });
            animationSet.addAnimation(translateAnim);
            animationSet.addAnimation(offsetAnim);
        }

        /**
         * Cancels only when the incoming type equals the type that is running. Other types let the
         * current tip finish.
         */
        public void onAnimationTypeChanged(int type) {
            if (state == type) {
                cancel();
            }
        }

        /**
         * Ignored while a tip is running, so a set that is playing keeps its timing.
         */
        public void setDelay(long delay) {
            if (!isRunning()) {
                this.delay = delay;
            }
        }

        public void setEndAction(Runnable action) {
            endAction = action;
        }

        public boolean isRunning() {
            return state != 0;
        }

        public void clearEndAction() {
            endAction = null;
        }

        /**
         * Example: showPrivacyTip passes 6400, so the 1 ms offset animation ends at about 6401 ms.
         * The set's end callback, and with it endAction, waits until then. The value is ignored
         * while running.
         */
        public void setOffset(long offset) {
            if (!isRunning()) {
                offsetAnim.setStartOffset(offset);
            }
        }

        public void cancel() {
            animationSet.cancel();
        }
    }

    public static interface OnAddressBarClickListener {
        void onConfirmClick();

        void onCancelClick();
    }

    /**
     * The ordinal is sent as trigger_point in the address bar popup data. For example,
     * CLICK_ADDRESS_BAR is 0.
     */
    public static enum TriggerPoint {
        CLICK_ADDRESS_BAR,
        SLIDEUP_HOME_KEY,
        CLICK_WIDGET,
    }

    /**
     * These static fields are shared by every AddressBar. initViews sets the two word views.
     * refreshHotwords writes to them, so when the list holds two or more words, initViews must
     * already have run.
     */
    private static TextView hotWordView1;
    private static TextView hotWordView2;
    public static LinearLayout hotwordLayout;
    /**
     * Loaded once when the class initializes. refreshHotwords replaces it, and onClick reads
     * positions 0 and 1 from it.
     */
    private static List<HotWord> trendingSearches = HotWordDatabase.queryAll();

    String logTag = "AddressBar";

    private Context context;
    private boolean isLoading = false;
    private boolean lockIconVisible = false;
    private ImageView webIcon;

    private TextView addressHintView;
    private KTabController tabController;

    /**
     * Download details for each tab. setTabSettings fills it, and showDownloadTipsFor reads it
     * when choosing the download button's color, visibility and click action.
     */
    private Map<WebTab, TabInfo> tabSettingsMap = new HashMap<WebTab, TabInfo>();
    private LinearLayout galleryLayout, downloadLayout;
    private IconFontTextView downloadIcon;
    private IconFontTextView galleryIcon;
    private TextView stopRefreshButton;

    /**
     * Set when updatePageState cancels an icon animation that is running. setDisplayUrl clears it
     * and resets the hint offset once the animator has stopped.
     */
    private boolean animationCancelled = false;
    /**
     * Stays null until ensureWebStub inflates the ViewStub, which happens on the first move to a
     * web page or the first display title.
     */
    private View webStub = null;

    private View logoLayout;
    private MainController.PageState pageState = MainController.PageState.None;
    private SslBadgePresenter privateBrowsingBadge;

    private View inputBar;
    private View compositeGroup;
    private ValueAnimator iconAnimator;

    private IconAnimUpdater iconUpdater;
    private IconAnimState iconAnimState;

    /**
     * Starts true, so showSafeIcon, showAlertIcon and showWarningIcon do nothing until an icon
     * animation has ended. The end listeners in initAddressBar and refreshUrlIcon clear it.
     */
    private boolean isAnimating = true;

    /**
     * The notify methods iterate this list while holding its own lock.
     */
    private List<KTabController.IKTabStateChangedListener> stateListeners = new ArrayList<KTabController.IKTabStateChangedListener>();
    private String currentUrl;

    private String pageTitle;
    private DownloadTipPopup downloadTipsController = new DownloadTipPopup(this);
    private AddressBarPopupHelper tipsHelper = new AddressBarPopupHelper(this);

    private ShowDownloadButtonTipsCountCallBack downloadTipsCallBack;

    private View closeTrendingButton;

    /**
     * Set by showPrivacyTip to the last TipsAnimator it built. It is kept apart from tipsAnimator.
     */
    private TipsAnimator pendingTipsAnimator;

    AnimatorSet scanAnimatorSet;

    private AnimatorSet shoppingAnimatorSet;
    private View urlScanView;
    private View checkingStatusLayout;
    private View shoppingStatusLayoutInner;
    private IconFontTextView shieldIcon;
    private TextView shoppingStatusText;

    /**
     * Lower numbers take priority: setTitleType changes this value only when the new number is
     * smaller, unless forced. It starts at 4, the browsing type.
     */
    private int titleType = 4;

    TipsAnimator tipsAnimator = new TipsAnimator();

    /**
     * Hint text for each title type. A null entry means the type has no text yet, and setTitleType
     * then fills it from the current URL.
     */
    HashMap<Integer, String> textByType = new HashMap<Integer, String>();
    private boolean isNightMode;

    /**
     * A SafeService result code. resetWebIcon sets it to -1. The style, icon and gallery checks
     * all read it.
     */
    private int securityResult;

    private boolean isPrivate;

    private TextView hotwordTitle;

    /**
     * Fades the web icon and hint to alpha 0 so the status layers can use their space. The
     * shopping layer is made visible but fully transparent until playTipsAnimation sets its alpha
     * to 1. checkingStatusLayout must not be null here.
     */
    private void resetStatusViews() {
        if (webStub != null) webStub.setAlpha(0);
        if (addressHintView != null) addressHintView.setAlpha(0);

        if (shoppingStatusLayoutInner != null) {
            shoppingStatusLayoutInner.setVisibility(View.VISIBLE);
            shoppingStatusLayoutInner.setAlpha(0);
        }

        checkingStatusLayout.setVisibility(View.VISIBLE);
    }

    private void startScanAnimation() {

        // A scan that is already running is left alone, so repeated prepareTips calls do not stack
        // sweeps.
        if (scanAnimatorSet != null && scanAnimatorSet.isStarted()) return;

        final View view = urlScanView;
        final View parent = (View) view.getParent();

        // Building is put off until the parent's next pre-draw, so parent.getWidth() returns a
        // measured width. The listener removes itself, so the body runs only once.
        parent.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                parent.getViewTreeObserver().removeOnPreDrawListener(this);

                LayoutParams lp = (LayoutParams) view.getLayoutParams();

                // Example: with a parent 300 px wide and an offset of 100 px, the forward sweep
                // moves from -100 to 400. The backward sweep moves from 400 to -100, so the view
                // starts and ends fully off-screen on both sides.
                int parentWidth = parent.getWidth();
                final int offset = ScreenMetrics.dpToPx(50);

                view.setLayoutParams(lp);

                scanAnimatorSet = new AnimatorSet();
                ObjectAnimator animatorForward = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                        -offset, parentWidth + offset);
                animatorForward.removeAllListeners();
                animatorForward.setDuration(1000);
                animatorForward.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorForward.addListener(new AnimatorListenerAdapter() {

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.clearAnimation();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Resets rotation and position at the start so a sweep that was cut short
                        // earlier does not leave the view turned or out of place.
                        view.setRotation(0);
                        view.setX(-offset);
                        view.setVisibility(View.VISIBLE);
                    }

                });
                ObjectAnimator animatorBackward = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, parentWidth + offset, -offset);
                animatorBackward.removeAllListeners();
                animatorBackward.setDuration(1000);
                animatorBackward.setInterpolator(new AccelerateDecelerateInterpolator());
                animatorBackward.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        view.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.setVisibility(View.GONE);
                        view.clearAnimation();
                    }

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Turning by -180 points the view the other way for the return trip.
                        view.setRotation(-180);
                    }

                });

                scanAnimatorSet.addListener(new AnimatorListenerAdapter() {
                    // An AnimatorSet that is cancelled still calls onAnimationEnd after
                    // onAnimationCancel. This flag stops the "checked" status from showing after
                    // hideStatusViews has cancelled the scan.
                    private boolean cancelled = false;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        cancelled  = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        view.clearAnimation();

                        if (!cancelled) {
                            // A scan that finishes normally moves on to the green "checked" status
                            // banner.
                            playTipsAnimation(R.string.iconfont_checked_safety, R.color.pb_green_clear);
                        }
                     }
                 });

                scanAnimatorSet.playSequentially(animatorForward, animatorBackward);
                scanAnimatorSet.start();

                // Returning true lets this frame draw. The animation starts with the next frames.
                return true;
            }
        });

    }

    /**
     * Cancelling the scan here also sets its cancelled flag, so no status tip follows. INVISIBLE
     * keeps both layers' space in the layout.
     */
    private void hideStatusViews() {
        if (scanAnimatorSet != null) scanAnimatorSet.cancel();
        if (shoppingAnimatorSet != null) shoppingAnimatorSet.cancel();
        checkingStatusLayout.clearAnimation();
        checkingStatusLayout.setVisibility(View.INVISIBLE);
        shoppingStatusLayoutInner.clearAnimation();
        shoppingStatusLayoutInner.setVisibility(View.INVISIBLE);
    }

    /**
     * The status banner stays up for 3000 ms before the fade begins.
     */
    private void hideShoppingLater() {
        int delay = 3000;
        hideShoppingAfter(delay);
    }

    /**
     * @param inflater
     * @param context
     * @param resId Layout of the popup's root view
     */
    public static PopupWindow createPopup(LayoutInflater inflater, Context context, int resId, int animStyle) {
        Validate.notNull(inflater, "inflater");
        Validate.notNull(context, "context");
        View popupView = inflater.inflate(resId, null);
        final PopupWindow popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        ColorDrawable transparentBackground = new ColorDrawable(0);

        popupWindow.setBackgroundDrawable(transparentBackground);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setAnimationStyle(animStyle);

        //intercept MENU & BACK key
        popupView.setFocusableInTouchMode(true);
        popupView.setOnKeyListener(new View.OnKeyListener() {
            // Each popup keeps its own last MENU time. 0 means MENU has not been pressed yet.
            private long lastMenuPressTime = 0L;
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                final long now = System.currentTimeMillis();
                boolean isHandled = false;
                if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // MENU presses within 200 ms of the previous one do not dismiss
                    if ((lastMenuPressTime == 0) || (now - lastMenuPressTime > 200)){
                        if (popupWindow.isShowing()) {
                        	try {
                                // An exception from dismiss is swallowed, so a key press cannot
                                // crash the popup.
                                popupWindow.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                    lastMenuPressTime = now;
                    isHandled = true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        if (popupWindow.isShowing()) {
                            try {
                                popupWindow.dismiss();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                // Only MENU is reported as handled. BACK returns false even after it dismisses, so
                // the event still passes on.
                return isHandled;
            }
        });

        popupWindow.update();

        return popupWindow;
    }

    public AddressBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
    }

    /**
     * Returns the word's own link when it has one. Otherwise it builds a search URL from the
     * title. Type 2 words use the dedicated search item from settings. Other words use the default
     * engine, but when the engine's name matches the special-cased name (ignoring case), the URL
     * is built with the two fixed tags shown.
     */
    private String resolveHotWordLink(HotWord hotWord) {
        String url2load = null;
        if (TextUtils.isEmpty(hotWord.getLink())) {
            if (hotWord.getType() == 2) {
                url2load = PrefSettingsModel.getInstance().getYahooSearchItem().buildSearchUrl(
                        hotWord.getTitle());
            } else {
                SearchEngine searchEngine = PrefSettingsModel.getInstance()
                        .getDefaultSearchItem();
                if (searchEngine.getName().equalsIgnoreCase("yahoo")) {
                    url2load = searchEngine.buildUrl("cheetah_001",
                            "cheetah_004", hotWord.getTitle());
                } else {
                    url2load = searchEngine.buildSearchUrl(hotWord.getTitle());
                }
            }
        } else {
            url2load = hotWord.getLink();
        }
        return url2load;
    }

    /**
     * Needs at least two words, otherwise the views keep their old text. shuffle reorders the
     * shared list in place, and onClick resolves positions 0 and 1 from that same list, so each
     * label still opens its own word after a shuffle.
     */
    public static void refreshHotwords() {
        trendingSearches = HotWordDatabase.queryAll();
        if (trendingSearches == null || trendingSearches.size() < 2) {
            return;
        }
        Collections.shuffle(trendingSearches);
        hotWordView1.setText(trendingSearches.get(0).getTitle());
        hotWordView2.setText(trendingSearches.get(1).getTitle());
    }

    /**
     * The stop button's alpha tracks the frame during every run. The web icon always moves with x,
     * but it takes the frame's alpha only while lockIconVisible is set, which happens for https
     * pages.
     */
    private void applyAnimationFrame(float iconAlpha, float iconX, float translation) {
        stopRefreshButton.setAlpha(iconAlpha);

        if (webIcon != null) {
            webIcon.setTranslationX(iconX);
        }

        if (lockIconVisible) {
            if (webIcon != null) {
                webIcon.setAlpha(iconAlpha);
            }
        }
    }

    /**
     * Returns at once when tips are disabled in settings. Otherwise it animates the full-screen
     * bars back into view and waits 300 ms. The tip shows only if no other address bar popup and
     * no gallery is showing by then.
     */
    private void showDownloadTipsDelayed(final TabInfo tabInfo) {
        if (PrefSettingsModel.getInstance().isDownloadTipsDisabled()) return;
        BrowserActivity.getInstance().getMainController().getFullScreenStatus().getFullScreenManager()
                .changeVisibility(KFullScreenManager.BarVisibility.Visible, true);

        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                if (!tipsHelper.isShowing() && !BrowserActivity.getInstance().getMainController().isGalleryShowing()) {
                    showDownloadTips(tabInfo, 1);
                    ActionReporter.reportAction(ActionReporter.TIPS_AUTO_SHOW);
                }
            }
        }, 300);

    }

    /**
     * @param trigger 1 when shown automatically, 2 when shown on click
     */
    private void showDownloadTips(final TabInfo tabInfo, int trigger) {
        // Tapping the popup starts a download only when the tab has a non-empty http or https URL.
        // The file name is guessed from the URL, content disposition and MIME type.
        downloadTipsController.show(downloadLayout, trigger, new OnPreDownloadTipsClickListener() {
            public void onTipsClick() {
                if (tabInfo != null) {
                	if ( !TextUtils.isEmpty(tabInfo.getUrl()) ) {
                		Uri uri = Uri.parse(tabInfo.getUrl());
	                    if (isHttpUri(uri)) {
	                    	new DownloadTaskStarter(context, new Request(uri), tabInfo.getUrl(), tabInfo.getMimeType(),
	                    			tabInfo.getContentDisposition(), tabInfo.getContentLength(), null, true, MainController.HOME_STATE,
	                    			UrlFormatter.guessFileName(tabInfo.getUrl(), tabInfo.getContentDisposition(), tabInfo.getMimeType(), true)).execute(1);
	                    }
                	}
                }
            }
        });
        // The tip closes by itself after 6000 ms.
        downloadTipsController.scheduleDismiss(6000L);
        if (trigger == 1) {
            // For an automatic tip, the text is the guessed file name followed by the formatted
            // size in brackets, such as "name(size)". For a tip shown on click (2), the text is
            // left as it is.
            downloadTipsController.setInfoText(UrlFormatter.guessFileName(tabInfo.getUrl(), tabInfo.getContentDisposition(), tabInfo.getMimeType(), true) + "(" + Formatter.formatFileSize(context, tabInfo.getContentLength()) + ")");
        }

        PrefSettingsModel pref = PrefSettingsModel.getInstance();
        pref.saveDownloadTipsShownCount(1);
        int showedCount = pref.getDownloadTipsShownCount();
        // Once the stored count reads 2 or more, the preference is removed and
        // downloadTipsCallBack runs if it is set.
        if (showedCount >= 2) {
            pref.removePref("download_tips_showed_count");
            if (downloadTipsCallBack != null) {
                downloadTipsCallBack.showCountCallBack();
            }
        }

    }

    /**
     * Test if the uri represents an Http or Https request
     * @param uri Request's uri
     */
    private boolean isHttpUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return scheme != null && (scheme.equals("http") || scheme.equals("https"));
    }

    /**
     * Each listener is called in order while the list's lock is held. The null guard lets these
     * helpers run even when the list is missing.
     */
    private void notifyBitmapChanged(Bitmap thumbnail) {
        if (stateListeners != null) {
            synchronized (stateListeners) {
                for (KTabController.IKTabStateChangedListener listener : stateListeners) {
                    listener.onThumbnailChanged(thumbnail);
                }
            }
        }
    }

    private void notifyTitleChanged(String url, String title) {
        if (stateListeners != null) {
            synchronized (stateListeners) {
                for (KTabController.IKTabStateChangedListener listener : stateListeners) {
                    listener.onUrlChanged(url, title);
                }
            }
        }
    }

    /**
     * Used by setTitleType to decide priority: true only when the current type number is larger
     * than the new one.
     */
    private boolean isGreater(int oldW, int curW) {
        return oldW > curW;
    }

    /**
     * Returns true when the progress was fully handled here. On the home page, progress under 100
     * shows the refresh glyph and progress of 100 does nothing. On a web page, 100 calls
     * showCloseIcon and then showRefreshIcon. Because showRefreshIcon acts only while isLoading is
     * set, calling the close icon first ensures the page ends in the refresh state with its
     * background refreshed. Other web progress returns false.
     */
    private boolean handleProgress(int progress) {
        if (pageState == PageState.HomePage) {
            if (progress < 100) {
                showRefreshIcon();
            }
            return true;
        } else if (progress == 100) {
            showCloseIcon();
            showRefreshIcon();
            return true;
        }

        return false;
    }

    private void notifyProgress(int progress) {
        if (stateListeners != null) {
            synchronized (stateListeners) {
                for (KTabController.IKTabStateChangedListener listener : stateListeners) {
                    listener.onProgressChanged(progress);
                }
            }
        }
    }

    private void notifyPageStateChanged(int state) {
        if (stateListeners != null) {
            synchronized (stateListeners) {
                for (KTabController.IKTabStateChangedListener listener : stateListeners) {
                    listener.onLoadStateChanged(state);
                }
            }
        }
    }

    /**
     * Safe and normal results use the mode style: 256 for night, 1 for private, 0 otherwise.
     * Warning uses 3 and anything else uses 2. Example: night mode with a safe result gives 256.
     */
    private int getAddressBarStyle() {
        int ret;
        if (SafeService.isSafe(securityResult) || SafeService.isNormal(securityResult)) {
            ret = getSecurityStyle();
        } else if (SafeService.isWarning(securityResult)) { // warning style
            ret = 3;
        } else { // alert style
            ret = 2;
        }
        return ret;
    }

    private EventBus getEventBus() {
        return BrowserActivity.getInstance().getMainController().getEventBus();
    }

    private String getTextForType(int type) {
        return textByType.get(type);
    }

    /**
     * The animator and its state come first because later steps can start icon animations.
     * updateStyle runs only after the hint, stop button and hot-word views are found, since
     * applyColors writes to all of them. Registering on the EventBus is what delivers UrlHolder
     * events to onEventMainThread.
     */
    private void initViews() {
        iconAnimState = new IconAnimState();
        iconAnimator = ValueAnimator.ofFloat(0, 1);
        iconAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        inputBar = findViewById(R.id.address_input_bar);
        addressHintView = (TextView) findViewById(R.id.address_bar_hint);
        addressHintView.setOnClickListener(this);
        compositeGroup = findViewById(R.id.composite_group);
        stopRefreshButton = (TextView) findViewById(R.id.stop_refresh_btn);
        stopRefreshButton.setOnClickListener(this);

        downloadLayout = (LinearLayout) findViewById(R.id.address_bar_download);
        downloadIcon=(IconFontTextView) findViewById(R.id.address_bar_download_icon);

        galleryLayout = (LinearLayout) findViewById(R.id.address_bar_gallery);
        galleryIcon=(IconFontTextView) findViewById(R.id.address_bar_gallery_icon);

        closeTrendingButton = findViewById(R.id.resident_trending_bar_close);
        closeTrendingButton.setOnClickListener(this);

        hotwordLayout = (LinearLayout) findViewById(R.id.layout_hotwords);
        hotwordTitle = (TextView) findViewById(R.id.txt_hotword_title);
        hotWordView1 = (TextView) findViewById(R.id.txt_hotword1);
        hotWordView2 = (TextView) findViewById(R.id.txt_hotword2);
        hotWordView1.setOnClickListener(this);
        hotWordView2.setOnClickListener(this);
        refreshHotwords();
        onDisplayChanged(PrefSettingsModel.getInstance().isTrendingBarEnable());
        setHomePageMode(false);

        isNightMode = PrefSettingsModel.getInstance().isNightMode();
        updateStyle();
        setIsPrivateBrowsing(PrefSettingsModel.getInstance().isIncognitoMode());

        urlScanView = findViewById(R.id.url_scan_view);
        checkingStatusLayout = findViewById(R.id.pb_checking_status_layout);
        shoppingStatusLayoutInner = findViewById(R.id.pb_shopping_status_layout_inner);
        shieldIcon = (IconFontTextView) findViewById(R.id.pb_shield_icon);
        shoppingStatusText = (TextView) findViewById(R.id.pb_shopping_status);

        getEventBus().register(this);
        RemoteImageManager.getInstance();
    }

    /**
     * A set that is already running is cancelled first, so only the newest fade can finish. The
     * fade runs from the layer's current alpha down to 0 over 300 ms after the delay.
     */
    private void hideShoppingAfter(int delay) {
        if (shoppingAnimatorSet != null) {
            if (shoppingAnimatorSet.isStarted()) {
                shoppingAnimatorSet.cancel();
            }
        }

        ObjectAnimator alphaAnim  = ObjectAnimator.ofFloat(shoppingStatusLayoutInner, View.ALPHA,
                shoppingStatusLayoutInner.getAlpha(), 0);
        alphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The alpha goes back to 1 while the layer is invisible, so the next time it shows
                // it starts opaque. The URL area and hint, faded to 0 by resetStatusViews, become
                // visible again.
                shoppingStatusLayoutInner.setVisibility(View.INVISIBLE);
                shoppingStatusLayoutInner.setAlpha(1);
                shoppingStatusLayoutInner.clearAnimation();

                if (webStub != null) {
                    webStub.setAlpha(1);
                }

                if (addressHintView != null) {
                    addressHintView.setAlpha(1);
                }
            }
        });

        shoppingAnimatorSet = new AnimatorSet();
        shoppingAnimatorSet.play(alphaAnim);
        shoppingAnimatorSet.setDuration(300);
        shoppingAnimatorSet.setStartDelay(delay);
        shoppingAnimatorSet.start();
    }

    private void refreshSecurityBg() {
        setSecurityBg(securityResult);
    }

    /**
     * Only a tip that is running can be cancelled, and only when its type equals pendingType.
     */
    private void notifyTipsAnimation(int pendingType) {
        if (tipsAnimator != null) {
            if (tipsAnimator.isRunning()) {
                tipsAnimator.onAnimationTypeChanged(pendingType);
            }
        }
    }

    /**
     * Inflates the stub only once. After inflation the stub id no longer resolves, so the null
     * check on webStub is what prevents a second lookup. The badge presenter shares the
     * controller's EventBus, and the current security style is applied to the new views.
     */
    private void ensureWebStub() {
        if (webStub == null) {
            webStub = ((ViewStub) findViewById(R.id.common_addressbar_web_stub)).inflate();

            webIcon = (ImageView) webStub.findViewById(R.id.web_icon);
            webIcon.setOnClickListener(this);

            ImageView badgeView = (ImageView) webStub.findViewById(R.id.badge);
            privateBrowsingBadge = new SslBadgePresenter(badgeView, getEventBus());
            setSecurityBg(securityResult);
        }
    }

    /**
     * Home-to-web transition: over 266 ms the icons move from -iconWidth to 0 and fade from 0 to
     * 1. The end translation is the web icon's left margin plus the favicon width plus 6 when the
     * icon is visible. For example, a margin of 8 and a width of 24 give 38. Without an inflated
     * icon, the end translation is iconWidth.
     */
    private void initAddressBar() {
        int translation = 0;

        Resources res = getContext().getResources();
        float iconWidth = res.getDimensionPixelSize(R.dimen.address_icon_width);

        ensureWebStub();
        int lScrollX = 0;
        if (webIcon != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            translation = rl.leftMargin;
            if (webIcon.getVisibility() == View.VISIBLE) {
                lScrollX += res.getDimensionPixelSize(R.dimen.address_fav_icon_width) + 6;
            }
            translation += lScrollX;
        } else {
            translation = (int) iconWidth;
        }

        iconAnimState.startX = -iconWidth;
        iconAnimState.endX = 0;
        iconAnimState.startTranslation = 0;
        iconAnimState.endTranslation = translation;
        iconAnimState.startAlpha = 0;
        iconAnimState.endAlpha = 1;
        ensureWebStub();
        stopRefreshButton.setVisibility(View.VISIBLE);
        if (logoLayout != null) logoLayout.setVisibility(View.GONE);

		if (iconUpdater == null) iconUpdater = new IconAnimUpdater();

        // When the run ends, isAnimating is cleared before setSecurityIcon runs, because the safe,
        // alert and warning icons are skipped while it is set. The final frame is then forced to
        // alpha 1 at x 0.
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
                setSecurityIcon(securityResult);
                applyAnimationFrame(1, 0, addressHintView.getTranslationX());
            }
        };
        iconAnimator.setDuration(266);
        // iconAnimator is shared with refreshUrlIcon. Clearing its listeners here keeps the other
        // direction's end work from running when this run ends.
        iconAnimator.removeAllUpdateListeners();
        iconAnimator.removeAllListeners();
        iconAnimator.addUpdateListener(iconUpdater);
        iconAnimator.addListener(listenerAdapter);
        iconAnimator.start();

        // isAnimating is set after start(), and the end callbacks clear it again.
        isAnimating = true;
    }

    /**
     * Reverse of initAddressBar for web to home: icons slide to -iconWidth and fade out over 266
     * ms. When it ends, the web icon and stop button are hidden and the logo comes back.
     */
    private void refreshUrlIcon() {
        Resources res = getContext().getResources();
        float iconWidth = res.getDimensionPixelSize(R.dimen.address_icon_width);
        float endX = -iconWidth;
        int translation = 0;

        if (webIcon != null) {
            int lScrollX = 0;
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            translation = rl.leftMargin;
            if (webIcon.getVisibility() == View.VISIBLE) {
                lScrollX += res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            }
            translation += lScrollX;
        } else {
            translation = (int) iconWidth;
        }

        iconAnimState.startX = 0;
        iconAnimState.endX = endX;
        iconAnimState.startTranslation = translation;
        iconAnimState.endTranslation = 0;
        iconAnimState.startAlpha = 1;
        iconAnimState.endAlpha = 0;

        if (iconUpdater == null) {
            iconUpdater = new IconAnimUpdater();
        }

        // An end callback also runs when updatePageState cancels this animation. In that case the
        // icon and stop button are still hidden and the logo is still shown before the next
        // transition starts.
        AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                webIcon.setVisibility(View.GONE);

                stopRefreshButton.setVisibility(View.GONE);
                if (logoLayout != null) logoLayout.setVisibility(View.VISIBLE);

                if ((addressHintView != null) && (MainController.PageState.HomePage.getMode() == MainController.MenuType.NORMAL)) {
                    addressHintView.setText(R.string.inputorsearch);
                }
                // 256: night mode, 1: private, 0: normal
                int mode = isNightMode ? 256
                        : (isPrivate ? 1
                                : 0);
                // Resets the background to the mode style in column 3, with no security color,
                // since the home page has no page result.
                setBackgroundResource(AddressBarStyle.getResource(mode,
                        3));

                isAnimating = false;
            }
        };

        iconAnimator.setDuration(266);
        iconAnimator.removeAllUpdateListeners();
        iconAnimator.removeAllListeners();
        iconAnimator.addUpdateListener(iconUpdater);
        iconAnimator.addListener(listenerAdapter);
        iconAnimator.start();

        isAnimating = true;
    }

    /**
     * Acts only while loading: it clears isLoading and shows the 26sp refresh glyph. Calling it
     * when not loading changes nothing.
     */
    private void showRefreshIcon() {
        if (isLoading) {
            isLoading = false;
            boolean showGallery;
            if (isNightMode) {
                showGallery = false;

            } else if (SafeService.isDangerous(securityResult)) {
                showGallery = false;
            } else if (SafeService.isWarning(securityResult)) {
                showGallery = false;
            } else {
                if (isPrivate) {
                    showGallery = false;

                } else {
                    showGallery = true;
                }
            }

            stopRefreshButton.setText(isLoading ? R.string.iconfont_close_for_diamond : R.string.iconfont_refresh_diamond);
            stopRefreshButton.setTextSize(isLoading ? 24 : 26);
        }
    }

    /**
     * Acts only while not loading: it sets isLoading, reapplies the security background and shows
     * the 24sp close glyph.
     */
    private void showCloseIcon() {
        if (!isLoading) {
            isLoading = true;
            refreshSecurityBg();
            boolean showGallery;
            if (isNightMode) {
                showGallery = false;
            } else if (SafeService.isDangerous(securityResult)) {
                showGallery = false;
            } else if (SafeService.isWarning(securityResult)) {
                showGallery = false;
            } else {
                if (isPrivate) {
                    showGallery = false;
                } else {
                    showGallery = true;
                }
            }

            stopRefreshButton.setText(isLoading ? R.string.iconfont_close_for_diamond : R.string.iconfont_refresh_diamond);
            stopRefreshButton.setTextSize(isLoading ? 24 : 26);
        }
    }

    /**
     * Keeps the hint's current horizontal offset on web pages and moves it back to 0 on the home
     * page. The float offset is truncated to int before it is reapplied.
     */
    private void updateStyle() {
        int style = getAddressBarStyle();
        float hintTranslation = addressHintView.getTranslationX();
        if (pageState == PageState.HomePage) {
        	hintTranslation = 0;
        }

        int translation = (int)hintTranslation;

        addressHintView.setTranslationX(translation);
        applyColors(style, translation);
    }

    /**
     * Clears the stored result to -1, hides the icon and badge, places the hint at the icon's left
     * margin, and applies the plain mode colors. Without an inflated icon, only the result is
     * cleared.
     */
    private void resetWebIcon() {
        securityResult = -1;
        if (webIcon != null) {
            webIcon.setAlpha(1f);
            webIcon.setVisibility(View.GONE);
            privateBrowsingBadge.hideBadge();
            int style = getSecurityStyle();
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            addressHintView.setTranslationX(rl.leftMargin);
            applyColors(style, rl.leftMargin);
        }
    }

    /**
     * Moves the hint right past the favicon (left margin plus favicon width; for example 8 + 24 =
     * 32) and shows the normal icon. Unlike the safe, alert and warning versions, this one is not
     * blocked while isAnimating is set.
     */
    private void showNormalIcon() {
        if (webIcon != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            Resources res = getResources();
            int translation = rl.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            addressHintView.setTranslationX(translation);
            webIcon.setAlpha(1f);
            webIcon.setVisibility(View.VISIBLE);
            webIcon.setImageResource(R.drawable.web_normal);
            applyColors(getSecurityStyle(), translation);
        }
    }

    private void showSafeIcon() {
        if ((webIcon != null) && !isAnimating) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            Resources res = getResources();
            int translation = rl.leftMargin + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            addressHintView.setTranslationX(translation);
            webIcon.setAlpha(1f);
            webIcon.setVisibility(View.VISIBLE);
            webIcon.setImageResource(R.drawable.web_safe);
            applyColors(getSecurityStyle(), translation);
        }
    }

    /**
     * The flag decides whether the web icon fades with the icon animation and whether fav_icon
     * clicks are ignored. The icon is re-evaluated at once only when the fraud-prevention setting
     * is off.
     */
    private void setLockIconVisible(boolean visible) {
        this.lockIconVisible = visible;
        if (!PrefSettingsModel.getInstance().isFraudPrevention()) {
            setSecurityIcon(securityResult);
        }
    }

    /**
     * The style comes from the stored field, not from the argument. The colors are reapplied at
     * the hint's current offset.
     */
    private void setSecurityBg(int securityResult) {
        int style = getAddressBarStyle();

        float hintX = addressHintView.getTranslationX();
        addressHintView.setTranslationX(hintX);
        applyColors(style, (int)hintX);
    }

    /**
     * Forces style 2 whatever the night or private mode, so an alert shows the same way in every
     * mode. The warning icon below does the same with style 3.
     */
    private void showAlertIcon() {
        if ((webIcon != null) && !isAnimating) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            Resources res = getResources();
            int translation = rl.leftMargin
                    + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            addressHintView.setTranslationX(translation);
            webIcon.setAlpha(1f);
            webIcon.setVisibility(View.VISIBLE);
            webIcon.setImageResource(R.drawable.web_alert);
            applyColors(2, translation);
        }
    }

    private void showWarningIcon() {
        if ((webIcon != null) && !isAnimating) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            Resources res = getResources();
            int translation = rl.leftMargin
                    + res.getDimensionPixelSize(R.dimen.address_fav_icon_width);
            addressHintView.setTranslationX(translation);
            webIcon.setAlpha(1f);
            webIcon.setVisibility(View.VISIBLE);
            webIcon.setImageResource(R.drawable.web_warning);
            applyColors(3, translation);
        }
    }

    /**
     * Puts the hint back at the web icon's left margin, as if no favicon were showing.
     */
    private void resetHintTranslation() {
        if (webIcon != null && addressHintView != null) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) webIcon.getLayoutParams();
            addressHintView.setTranslationX(rl.leftMargin);
        }
    }

    /**
     * Matched to the attach and detach calls, so night-mode notices arrive only while the bar is
     * in a window.
     */
    private void registerNotification() {
        NotificationService.getInstance().addListener(
                NotificationService.CHANNEL_ONE, this);
    }

    private void unregisterNotification() {
        NotificationService.getInstance().removeListener(
                NotificationService.CHANNEL_ONE, this);
    }

    // 256: night mode, 1: private, 0: normal
    private int getSecurityStyle() {
        // Night mode takes priority over private browsing.
        int urlMode = 0;
        if (isNightMode) {
            urlMode = 256;
        } else if (isPrivate) {
            urlMode = 1;
        }
        return urlMode;
    }

    /**
     * Types outside 1 to 5 are ignored. A null or empty text does not overwrite the hint, so
     * clearing a type's text leaves the previous words on screen.
     */
    private void updateHintText() {
        String txt = null;
        switch(titleType) {
        case 1:
            txt = textByType.get(1);
            break;
        case 2:
            txt = textByType.get(2);
            break;
        case 3:
            txt = textByType.get(3);
            break;
        case 4:
            txt = textByType.get(4);
            break;
        case 5:
            txt = textByType.get(5);
            break;
        default:
            return;
        }

        if (txt == null || txt.length() == 0 || addressHintView == null) return;

        addressHintView.setText(txt);
    }

    @Override
    public void onProgressChanged(int progress) {
        notifyProgress(progress);

        // Web-page progress under 100 shows the close glyph and hides the gallery button.
        if (!handleProgress(progress)) {
            showCloseIcon();
            galleryLayout.setVisibility(GONE);
        }
    }

    /**
     * Sets the background and text colors for one style from AddressBarStyle: entry 3 is the
     * background, 5 the hint, and 9, 10 and 11 the trending title and the two words. The stop
     * glyph is refreshed from isLoading.
     */
    void applyColors(int style, int translation) {
        setBackgroundResource(AddressBarStyle.getResource(style, 3));
        addressHintView.setTextColor(getResources().getColor(
        AddressBarStyle.getResource(style, 5)));
        stopRefreshButton.setText(isLoading ? R.string.iconfont_close_for_diamond
                : R.string.iconfont_refresh_diamond);
        stopRefreshButton.setTextSize(isLoading ? 24 : 26);
        hotwordTitle.setTextColor(getResources()
                .getColor(
                        AddressBarStyle.getResource(style,
                                9)));
        hotWordView1.setTextColor(getResources()
                .getColor(
                        AddressBarStyle.getResource(style,
                                10)));
        hotWordView2.setTextColor(getResources()
                .getColor(
                        AddressBarStyle.getResource(style,
                                11)));
    }

    @Override
    public void onThumbnailChanged(Bitmap thumbnail) {
        notifyBitmapChanged(thumbnail);
    }

    /**
     * Builds a new TipsAnimator whose set ends about 6400 ms after it starts and then runs
     * endAction. It is stored as pendingTipsAnimator. For type 1, the geolocation message includes
     * the title only when the title is 9 characters or fewer.
     */
    public void showPrivacyTip(View.OnClickListener listener, int type, String title, Runnable endAction) {
        int delay = 0;
        TipsAnimator tipsAnimator = new TipsAnimator();
        tipsAnimator.setDelay(delay);
        tipsAnimator.setOffset(6400L);
        tipsAnimator.setEndAction(endAction);
        pendingTipsAnimator = tipsAnimator;
        String text;
        boolean bshort = title != null && title.length() <= 9;
        switch (type) {
            case 1: // geolocation protection
                text = bshort ? getResources().getString(R.string.pb_navigationbar_protect_geolocation_with_title, title)
                : getResources().getString(R.string.pb_navigationbar_protect_geolocation);
                break;

            default:
                break;
        }

    }

    public void updatePageState(PageState state, boolean animated) {
        // Cancelling still calls the running animation's end listener, so the previous direction's
        // final view state is applied before the new transition begins.
        if (iconAnimator != null && iconAnimator.isRunning()) {
            iconAnimator.cancel();
            animationCancelled = true;
        }

        switch (state) {
        case WebPage:
            if (animated) {
                // Only a move from the home page is animated. An animated switch to WebPage from
                // any other state just records the new state.
                switch (pageState) {
                case HomePage:
                    initAddressBar();
                    pageState = state;
                    return;
                }
            } else {
                // Without animation, the hint goes back to offset 0 and the icon views are
                // inflated right away.
                addressHintView.setTranslationX(0);
                ensureWebStub();
            }
            break;
        case HomePage:
            // Entering the home page always clears the security icon and the hint offset. The
            // slide-out plays only when animated and coming from a web page.
            resetWebIcon();
            addressHintView.setTranslationX(0);
            if (animated) {
                switch (pageState) {
                case WebPage:
                    refreshUrlIcon();
                }
            }
        }
        pageState = state;
    }

    @Override
    public void onDismissed(InfoBar infoBar) {
        WebTab tabCtrl = tabController.getCurrentTab();
        if (tabCtrl.isInfoBarOfType(SecuritySiteInfoBar.class))
            tabCtrl.dismissSecurityInfoBar();
    }

    public void setHomePageMode(boolean isHomePageMode) {
    }

    /**
     * Gives a new tab an empty TabInfo so later lookups find an entry. A tab that already has an
     * entry keeps it.
     */
    public void setTabSettings(WebTab tabCtrl) {
        if (tabSettingsMap.get(tabCtrl) == null) {
            TabInfo infoTmp = new TabInfo(false, false, "", "", 0, "");
            tabSettingsMap.put(tabCtrl, infoTmp);
        }
    }

    /**
     * Shows the download button only when the tab's download is available, and colors it by
     * whether download is enabled. If the bar is shown, an enabled tab with trigger 1 gets an
     * automatic tip and a click starts the download; a disabled tab gets a tip on click instead.
     * If the bar is hidden, an enabled tab first brings the bars back through
     * showDownloadTipsDelayed. Each call replaces the click listener, so the last tab passed in
     * decides what a click does.
     */
    public void showDownloadTipsFor(WebTab tab, int triggerPoint) {
        final TabInfo tabInfo = tabSettingsMap.get(tab);
        if (tabInfo != null) {
            boolean showEnabled = tabInfo.isDownloadEnabled();
            if (tabInfo.isDownloadAvailable()) {
                downloadLayout.setVisibility(View.VISIBLE);
            } else {
                downloadLayout.setVisibility(View.GONE);
            }

            if (showEnabled) {
                downloadIcon.setTextColor(getResources().getColor(R.color.video_download_icon));
            } else {
                downloadIcon.setTextColor(getResources().getColor(R.color.video_download_icon_gray));
            }

            if (isShown()) {
                if (showEnabled) {
                    if (triggerPoint == 1
                            && !PrefSettingsModel.getInstance().isDownloadTipsDisabled()) {
                        // Posted so the popup is anchored after the download button has been laid
                        // out with its new visibility.
                        downloadLayout.post(new Runnable() {
                            public void run() {
                                if (!tipsHelper.isShowing() && !BrowserActivity.getInstance().getMainController().isGalleryShowing()) {
                                    showDownloadTips(tabInfo, 1);
                                    ActionReporter.reportAction(ActionReporter.TIPS_AUTO_SHOW);
                                }
                            }
                        });
                    }
                    downloadLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new DownloadTaskStarter(context, new Request(Uri.parse(tabInfo.getUrl())),
                                    tabInfo.getUrl(), tabInfo.getMimeType(), tabInfo.getContentDisposition(), tabInfo.getContentLength(), null,
                                    true, MainController.HOME_STATE,
                                    UrlFormatter.guessFileName(tabInfo.getUrl(), tabInfo.getContentDisposition(), tabInfo.getMimeType(), true))
                            .execute(1);
                            ActionReporter.reportAction(ActionReporter.TIPS_CLICK_DOWNLOAD);
                        }
                    });
                } else {
                    downloadLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (tipsHelper.isShowing() || BrowserActivity.getInstance().getMainController().isGalleryShowing()) return;
                            showDownloadTips(tabInfo, 2);
                            ActionReporter.reportAction(ActionReporter.TIPS_CLICK_SHOW);
                        }
                    });
                }
            } else {
                if (showEnabled) {
                    showDownloadTipsDelayed(tabInfo);
                    downloadLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            new DownloadTaskStarter(context, new Request(Uri
                                    .parse(tabInfo.getUrl())), tabInfo.getUrl(),
                                    tabInfo.getMimeType(), tabInfo.getContentDisposition(), tabInfo.getContentLength(),
                                    null, true, MainController.HOME_STATE,
                                    UrlFormatter.guessFileName(tabInfo.getUrl(),
                                            tabInfo.getContentDisposition(), tabInfo.getMimeType(),
                                            true)).execute(
                                    1);
                            ActionReporter.reportAction(ActionReporter.TIPS_CLICK_DOWNLOAD);
                        }
                    });
                } else {
                    downloadLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (tipsHelper.isShowing() || BrowserActivity.getInstance().getMainController().isGalleryShowing()) return;
                            showDownloadTips(tabInfo, 2);
                            ActionReporter.reportAction(ActionReporter.TIPS_CLICK_SHOW);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onUrlChanged(String url, String title) {
        // Listeners are told first, even when the URL is null.
        notifyTitleChanged(url, title);
        if (url == null) {
            return;
        }

        // The loading marker is never shown as a title. Example: title "__title_bar_loading__"
        // stores the URL as pageTitle and shows the URL through setDisplayUrl. Title "News" stores
        // "News" and goes through setDisplayTitle. An empty title while the stored title is the
        // marker also takes the URL path.
        if (TextUtils.isEmpty(title)) {
            if (pageTitle != null && pageTitle.equalsIgnoreCase("__title_bar_loading__")) {
                title = pageTitle;
            }
        } else {
            pageTitle = title.equalsIgnoreCase("__title_bar_loading__") ? url : title;
        }

        if ((title != null) && (!title.equalsIgnoreCase("__title_bar_loading__"))) {
            setDisplayTitle(url);
        } else {
            setDisplayUrl(url);
        }
        // The lock flag is set only for https URLs.
        setLockIconVisible(URLUtil.isHttpsUrl(url));
    }

    @Override
    public void onLoadStateChanged(int loadStatus) {
        notifyPageStateChanged(loadStatus);

        // The load state goes through the same rules as progress: a value of 100 finishes loading
        // on a web page.
        handleProgress(loadStatus);
    }

    /**
     * Plays two 300 ms animations together: the checking layer slides up by its own height while
     * the status layer slides in from below. Example: with a height of 40, checking moves from 0
     * to -40 and the status layer moves from 40 to 0. The icon glyph and color are set when the
     * slide starts, and the fade begins 3 s after both end.
     */
    public void playTipsAnimation(final int textId, final int colorId) {
        ObjectAnimator checkingAnim = ObjectAnimator.ofFloat(checkingStatusLayout, View.TRANSLATION_Y, 0, -checkingStatusLayout.getHeight());

        checkingAnim.setDuration(300);
        checkingAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        checkingAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Moves the checking layer back to its place while it is hidden, so the next scan
                // starts from the top.
                checkingStatusLayout.setY(0);
                checkingStatusLayout.setVisibility(View.INVISIBLE);
                checkingStatusLayout.clearAnimation();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                checkingStatusLayout.setVisibility(View.VISIBLE);
            }

        });

        int height = shoppingStatusLayoutInner.getHeight();
        // The layer is placed below before start, so no frame shows it at rest before the slide.
        shoppingStatusLayoutInner.setTranslationY(height);
        ObjectAnimator shoppingAnim = ObjectAnimator.ofFloat(shoppingStatusLayoutInner, View.TRANSLATION_Y, height, 0);
        AnimatorListenerAdapter shoppingAnimListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shoppingStatusLayoutInner.clearAnimation();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                shieldIcon.setTextColor(getResources().getColor(colorId));
                shieldIcon.setText(getResources().getString(textId));
                shoppingStatusText.setTextColor(getResources().getColor(colorId));
                shoppingStatusLayoutInner.setVisibility(View.VISIBLE);
                shoppingStatusLayoutInner.setAlpha(1);
            }
        };

        shoppingAnim.removeAllListeners();

        shoppingAnim.setDuration(300);
        shoppingAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        shoppingAnim.addListener(shoppingAnimListener);

        AnimatorSet tipAnimatorSet = new AnimatorSet();

        tipAnimatorSet.playTogether(checkingAnim, shoppingAnim);

        tipAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideShoppingLater();
            }
        });
        tipAnimatorSet.start();
    }

    public boolean isDownloadVisible() {
        return downloadLayout.getVisibility() == View.VISIBLE;
    }

    public void setTitleTypeToBrowsing() {
        setTitleType(4, true);
    }

    @Override
    public void onTabStateChanged(int tabState) {
        setSecurityIcon(tabState);
        // The SSL badge is kept only for safe results.
        if (!SafeService.isSafe(tabState)) {
            if (privateBrowsingBadge != null)
                privateBrowsingBadge.hideBadge();
        }
    }

    /**
     * The order matters: a running tip of the current type is cancelled first, the status layers
     * are then reset to their starting alphas, and only then does the sweep start.
     */
    public void prepareTips() {
        notifyTipsAnimation(titleType);
        resetStatusViews();
        startScanAnimation();
    }

    /**
     * Collects the state of the popup into a Bundle and asks the controller to show the address
     * bar popup. On a web page it adds the URL (blank for the welcome page) and whether the page
     * is a favorite. Clipboard text containing a web URL replaces display_url and is offered for
     * pasting. Other clipboard text is offered for copying. The clipboard is cleared in both
     * cases.
     */
    public void showDownloadTipsPanel(int triggerPoint) {
        UserBehaviorLogManager.report("83", "3");
        if (BrowserActivity.getInstance() != null) {
            Bundle initialData = new Bundle();
            if (pageState == PageState.WebPage) {
                String urlString = getUrl();
                urlString = urlString == null || GuideManager.isWelcomePage(urlString) ? "" : urlString;
                if (!urlString.isEmpty())
                    initialData.putString("url_to_copy", urlString);

                initialData.putString("display_url", urlString);
                initialData.putBoolean("in_bookmark", BookmarkFavorites.getInstance(context).isFavorited());
            }

            if (!DeviceUtils.isClipboardEmpty(BrowserActivity.getInstance())) {
                String cboardText = DeviceUtils.getClipboardText(BrowserActivity.getInstance());
                if (cboardText != null) {
                    Matcher matcher = Patterns.WEB_URL.matcher(cboardText);
                    // Only the first URL-like match is used. For example, for "see site.test now"
                    // the match is "site.test", not the whole text.
                    if (matcher.find()) {
                        String url2paste = matcher.group();
                        initialData.putString("display_url", url2paste);
                        initialData.putString("url_to_paste", url2paste);
                        DeviceUtils.clearClipboard(BrowserActivity.getInstance());
                    } else {
                        initialData.putString("content_to_copy", cboardText);
                        DeviceUtils.clearClipboard(BrowserActivity.getInstance());
                    }

                }
            }

            initialData.putBoolean("is_homepage", pageState == PageState.HomePage);
            initialData.putInt("security_result", securityResult);
            initialData.putBoolean("is_private", isPrivate);
            initialData.putBoolean("is_night_mode", isNightMode);
            initialData.putInt("trigger_point", triggerPoint);

            BrowserActivity.getInstance().getMainController().showAddressBarPopup(initialData);

            tabController.getCurrentTab();
        }
    }

    public void resetAnimations() {
        // Cancels any scan or status animation and makes the URL area and hint fully visible
        // again.
        hideStatusViews();

        if (webStub != null) {
            webStub.setAlpha(1);
        }

        if (addressHintView != null) {
            addressHintView.setAlpha(1);
        }
    }

    public void refreshRemoteImages() {
        RemoteImageManager.getInstance();
    }

    public void clearTipsState() {
        downloadTipsController.dismiss();
    }

    public Map<WebTab, TabInfo> getTabMap() {
        return tabSettingsMap;
    }

    /**
     * Returns "" while the loading marker is stored, so callers never see the marker.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(pageTitle) && pageTitle.equalsIgnoreCase("__title_bar_loading__")) {
            return "";
        } else {
            return pageTitle;
        }
    }

    public int getTitleType() {
        return titleType;
    }

    public String getUrl() {
        return currentUrl;
    }

    public void hideTips() {
        tipsHelper.dismiss();
    }

    /**
     * The address input is about to bring the keyboard up: the download tip would float over it.
     */
    public void onKeyboardRequested() {
        hideTips();
    }

    /**
     * The bar is set up or the trending-bar setting changed: the row shows only while it is on and
     * there are enough words.
     */
    public void onDisplayChanged(boolean trendingBarEnabled) {
        if (hotwordLayout != null) {
            hotwordLayout.setVisibility(trendingBarEnabled && AppRuntimeUtils.hasEnoughTrendingSearches()
                    ? VISIBLE : GONE);
            // Called after each visibility change, since showing or hiding the row changes the
            // bar's height.
            KFullScreenManager.updateAddressBarHeight();
        }
    }

    @Override
    public void notify(int channelId, Object arg1, Object arg2) {
        if (channelId == NotificationService.CHANNEL_ONE) {
            // arg1 must be a Boolean on this channel. It is the new night-mode flag, and the style
            // is reapplied at once.
            isNightMode = (Boolean) arg1;
            updateStyle();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNotification();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.stop_refresh_btn:
            // The same button stops or reloads depending on isLoading. Only a reload sends a stats
            // event.
            if (isLoading) {
                // stop loading
                BrowserActivity.getInstance().getMainController().dispatchCommand(1, new Object[0]);
            } else {
                // reload
                BrowserActivity.getInstance().getMainController().dispatchCommand(2, new Object[0]);
                HashMap<String,String> nqValues = new HashMap<String,String>();
                nqValues.put("action", "8");
                nqValues.put("engine", "0");
                StatsReporter.reportEvent("cmbrowser_browsing_search" , nqValues);
            }
            break;

        case R.id.address_bar_hint:
            showDownloadTipsPanel(TriggerPoint.CLICK_ADDRESS_BAR.ordinal());
            break;

        case R.id.txt_hotword1:
            // Position 0 here matches the text refreshHotwords gave the first view. The size check
            // keeps clicks on stale labels from going past the end of the list.
            if (trendingSearches != null && trendingSearches.size() >= 2) {
                String str_url;
                HotWordsManager.reportResult(9, 0);
                str_url = resolveHotWordLink(trendingSearches.get(0));
                BrowserActivity.getInstance().getMainController()
                        .openTabWithEntry(new UrlEntity(str_url), 0, 7);
            }
            break;
        case R.id.txt_hotword2:
            if (trendingSearches != null && trendingSearches.size() >= 2) {
                String str_url;
                HotWordsManager.reportResult(9, 0);
                str_url = resolveHotWordLink(trendingSearches.get(1));
                BrowserActivity.getInstance().getMainController()
                        .openTabWithEntry(new UrlEntity(str_url), 0, 7);
            }
            break;
        case R.id.resident_trending_bar_close:

            // Closing hides the row for now and saves the setting, so onDisplayChanged keeps the
            // row hidden later.
            hotwordLayout.setVisibility(GONE);
            PrefSettingsModel.getInstance().incrementTrendingBarClose();
            PrefSettingsModel.getInstance().saveTrendingBarEnable(false);

            break;

        case R.id.web_icon: {
            HashMap<String,String> nqValues = new HashMap<String,String>();
            nqValues.put("action", "57");
            nqValues.put("page", "2");
            nqValues.put("types", "0");
            StatsReporter.reportEvent("armorfly_browsing_page_operation" , nqValues);
            break;
        }
        case R.id.fav_icon: {
            // On an https page with a normal result, the click does nothing. Otherwise it toggles
            // the security info bar: it closes an open one, or opens a new one that reports its
            // dismissal back to onDismissed.
            if (lockIconVisible && SafeService.isNormal(securityResult)) {
                break;
            }
            WebTab tabCtrl = tabController.getCurrentTab();
            if (tabCtrl.isInfoBarOfType(SecuritySiteInfoBar.class)) {
                //re-click to close InfoBar
                tabCtrl.dismissSecurityInfoBar();
            } else {
                InfoBar infoBar = new SecuritySiteInfoBar(null, securityResult);
                infoBar.setDismissedListener(this);
                tabCtrl.showInfoBar(infoBar);
            }
            break;
        }

        default:
            break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNotification();
    }

    /**
     * Delivered on the main thread by the EventBus this bar registered in initViews. A host on the
     * ad-block list, while ad blocking is on, marks a hit and asks for title type 5. That request
     * is not forced, so it applies only when the current type number is above 5. Any other URL
     * forces the browsing type back.
     */
    public void onEventMainThread(UrlHolder event) {
        String url = event.getUrl();
        if (((PBAdBlocker) BrowserActivity.getInstance().getMainController().getService(1)).isAdBlockHost(Uri.parse(url).getHost())
                && PrefSettingsModel.getInstance().isAdBlockOpen()) {
            PrefSettingsModel.getInstance().setAdBlockHit(true);
            setTitleType(5);
        } else {
            setTitleTypeToBrowsing();
        }
    }

    @Override
    protected void onFinishInflate() {
        // Child views exist once inflation finishes, so initViews can find them here.
        initViews();
    }

    public void setAddressBarDownloadLayoutVisibility(int visibility) {
        downloadLayout.setVisibility(visibility);
    }

    /**
     * Skipped on the home page and for invalid URLs. currentUrl changes before the text, so
     * with no page title the hint shows the URL from this call.
     */
    public void setDisplayTitle(String url) {
        // The current hint is normalized with formatUrl and rewritten only when it is empty or
        // differs from the stored page title, ignoring case. An empty page title falls back to the
        // URL.
        if (pageState == PageState.HomePage || !URLUtil.isValidUrl(url))
            return;

        ensureWebStub();
        String title = addressHintView.getText().toString();
        String normalizedTitle = UrlFormatter.formatUrl(title);

        String pageTitle = this.pageTitle;
        this.currentUrl = url;

        if ((normalizedTitle == null) || (normalizedTitle.length() == 0) ||
                ( !(pageTitle == null) && (!pageTitle.equalsIgnoreCase(normalizedTitle)) ) ) {
            addressHintView.setText(TextUtils.isEmpty(pageTitle) ? currentUrl : pageTitle);
        }
    }

    public void setDisplayUrl(String url) {
        if (privateBrowsingBadge != null) {
            privateBrowsingBadge.hideBadge();
        }

        // Ignored on the home page. Once a cancelled icon animation has stopped, the hint offset
        // is reset once. A null URL is stored as about:blank, and the loading marker is stored but
        // not shown.
        if (pageState != PageState.HomePage) {
            if (!iconAnimator.isRunning() && animationCancelled) {
                animationCancelled = false;
                resetHintTranslation();
            }

            if (logoLayout != null) {
                logoLayout.setVisibility(View.GONE);
            }

            if (url == null) {
                this.currentUrl = "about:blank";
            } else {
                this.currentUrl = UrlEntity.normalize(url);
            }

            if (url != null && !url.equalsIgnoreCase("__title_bar_loading__") && addressHintView != null) {
                addressHintView.setText(url);
            }
        }
    }

    public void setHint(String hint) {
        if (addressHintView != null) addressHintView.setText(hint);
    }

    public void setIsPrivateBrowsing(boolean isPrivate) {
        // Reapplies the background so that the private style, style 1, takes effect.
        this.isPrivate = isPrivate;
        setSecurityBg(securityResult);
    }

    public void setLogoLayout(View view) {
        logoLayout = view;
    }

    public void setSecurityIcon(int securityResult) {
        // Ignored on the home page, where the result is not even stored. Checks run in this order:
        // normal, safe, warning, then anything else counts as an alert.
        if (pageState!= PageState.HomePage) {
            this.securityResult = securityResult;
            if (SafeService.isNormal(securityResult)) {
                showNormalIcon();
            } else if (SafeService.isSafe(securityResult)) {
            	showSafeIcon();
            } else if (SafeService.isWarning(securityResult)) {
                showWarningIcon();
            } else {
                showAlertIcon();
            }
        }
    }

    public void setShowDownloadButtonTipsCountCallBack(ShowDownloadButtonTipsCountCallBack l) {
        downloadTipsCallBack = l;
    }

    public void setTabControl(KTabController mTabPager) {
    	this.tabController = mTabPager;
        // Registers this bar with the controller, which then calls its progress, URL, load-state
        // and thumbnail callbacks.
        if (mTabPager != null) {
            tabController.addStateListener(this);
        }
    }

    public void setTabSettings(WebTab tabCtrl, TabInfo myTab) {
        if (tabCtrl == null) {
            return;
        }

        // An existing entry is updated in place, so the object already in the map stays the same.
        // A null tab is ignored.
        if (tabSettingsMap.get(tabCtrl) != null) {
            tabSettingsMap.get(tabCtrl).update(myTab);
        } else {
            tabSettingsMap.put(tabCtrl, myTab);
        }
    }

    public void setText(String txt, int type) {
        // A null txt clears the text for that type. The hint changes only if type is the current
        // title type and the text is not empty.
        textByType.put(type, txt);

        updateHintText();
    }

    public void setTitleType(int type) {
        setTitleType(type, false);
    }

    /**
     * Applies the type only when forced or when it outranks the current one. Example: titleType 4
     * followed by setTitleType(1) clears type 4's text and fills type 1 from the URL, or with ""
     * for a null or internal URL. setTitleType(5) at 4 changes nothing. A forced 4 from 1 clears
     * type 1's text and refills type 4.
     */
    public void setTitleType(int type, boolean force2beEffective) {
        int tt = titleType;

        if (force2beEffective || isGreater(tt, type)) {
            titleType = type;
            if (tt != type) {
                switch (tt) {
                case 1:
                    setText(null, 1);
                    break;
                case 4:
                    setText(null, 4);
                    break;
                case 5:
                    setText(null, 5);
                    break;
                }
            }

            switch (type) {
            case 1:
                if (getTextForType(type) == null) {

                    String url = getUrl();
                    if (url == null || UrlNormalizer.isInternalUrl(url)) {
                        setText("", type);
                    } else {
                        setText(url, type);
                    }

                }
                break;
            case 4:
                if (getTextForType(type) == null) {
                    String url = getUrl();
                    if (url == null || UrlNormalizer.isInternalUrl(url)) {
                        setText("", type);
                    } else {
                        setText(url, type);
                    }

                }
                break;

            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Showing the bar while it holds a valid URL first asks the controller to show that URL's
        // security page.
        if (visibility == VISIBLE && URLUtil.isValidUrl(getUrl())) {
            BrowserActivity.getInstance().getMainController().showSecurityPage(getUrl());
        }
        super.setVisibility(visibility);
    }
}
