/*
 * Trending-searches section of the home page. It loads hot words from HotWordDatabase into a
 * HotWordGridView and shows itself only when at least eight words exist and trending search is
 * enabled. A tapped word becomes a URL that opens in a new tab, and the refresh icon spins while
 * the grid reshuffles. While attached, the view listens on NotificationService CHANNEL_ONE for
 * night-mode changes and restyles on each one. Visible time is tracked by a
 * ModuleVisibleTimeChecker, which is fed by size changes, parent scrolls and HomePageShow.
 * onFinishInflate must run before the other methods, because it binds the views and creates the
 * checker they use.
 */
package com.drarivik.browser.home.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.MainController;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordGridView;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordsManager;
import com.drarivik.browser.data_manage.provider.trending_searches.RequestListener;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.home.data.SearchEngine;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.utils.UIUtil;
import com.drarivik.browser.view.InterceptLinearLayout;

import common.ui.text.style.TextStyler;

import java.util.HashMap;
import java.util.List;

public class HotSpotsView extends InterceptLinearLayout implements
        View.OnClickListener, RequestListener, IParentScrolled,
        ModuleVisibleTimeChecker.IVisibleTimeChange, NotificationService.Listener {
    private TextView mTitle;

    private ImageView mImgTitleRight;

    private HotWordGridView mHotWordGridView;

    /**
     * Created in onFinishInflate. onSizeChanged, OnParentScrollChanged and HomePageShow call it
     * without a null check.
     */
    private ModuleVisibleTimeChecker mVisibleTimeChecker;

    /**
     * Built in initImageButton as one 600 ms full turn of the refresh icon; onClick restarts it on
     * each tap.
     */
    private ObjectAnimator mRotateAnimation;

    public HotSpotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private LinearLayout mLayoutHotSpotsTitle;

    /**
     * Boxed flag set from preferences or from a notification; it is unboxed whenever it is passed
     * to setNightModeBg.
     */
    private Boolean mIsNightMode;

    private View mDivider;

    /**
     * Last value given to HomePageShow; scroll reports reach the visibility checker only while it
     * is true.
     */
    private boolean mHomeShow = false;

    /**
     * Guards against registering twice. onFinishInflate registers and sets it, detaching clears
     * it, and attaching registers again only when it is clear, for example after the view is
     * detached and reattached.
     */
    private boolean mNightListenerAdded = false;

    /**
     * Must run after mImgTitleRight is found, because the animator targets that view.
     */
    private void initImageButton() {
        mRotateAnimation = ObjectAnimator.ofFloat(mImgTitleRight, "rotation", 0.0F, 360.0F).setDuration(600L);

        // On the Meizu MX3 the rotation runs on a hardware layer, which is released once it stops
        if (isManufacturerEqualTo("meizu") && Build.HARDWARE.equalsIgnoreCase("mx3")) {
            mRotateAnimation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mImgTitleRight.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mImgTitleRight.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
        }
    }

    /**
     * Case-insensitive match against DeviceID.DevicecID(); returns false when either string is
     * empty.
     */
    public static boolean isManufacturerEqualTo(String manufacturer) {
        if (TextUtils.isEmpty(manufacturer)) {
            return false;
        }

        String manu = DeviceID.DevicecID();
        if (TextUtils.isEmpty(manu)) {
            return false;
        }

        return manu.equalsIgnoreCase(manufacturer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
        mNightListenerAdded = true;
        mVisibleTimeChecker = new ModuleVisibleTimeChecker(this, this);
        mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
        mDivider = findViewById(R.id.divider);
        mTitle = (TextView) findViewById(R.id.title_text);
        TextStyler.applyStyle(mContext, mTitle);
        mTitle.setText(getResources().getString(R.string.trending_searches));
        mLayoutHotSpotsTitle = (LinearLayout) findViewById(R.id.home_title);
        mImgTitleRight = (ImageView) this.findViewById(R.id.title_right_img);
        mImgTitleRight.setImageResource(R.drawable.kui_address_bar_refresh_btn);
        mImgTitleRight.setPadding(0, 0, 0, 0);
        mImgTitleRight.setOnClickListener(this);
        mHotWordGridView = (HotWordGridView) findViewById(R.id.hotword_gridview);
        GridViewClickListener GridOnClickListener = new GridViewClickListener();
        mHotWordGridView.setGridViewClickListener(GridOnClickListener);
        mHotWordGridView.setFocusableInTouchMode(false);
        // Styling comes after all view lookups because setNightModeBg touches the divider, title
        // row, grid and icon.
        setNightModeBg(mIsNightMode);
        initImageButton();
        updateUI();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only after a detach has unregistered the listener. The night flag is read again
        // because a change may have been missed while detached.
        if (!mNightListenerAdded) {
            NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
            mNightListenerAdded = true;
            mIsNightMode = PrefSettingsModel.getInstance().isNightMode();
            setNightModeBg(mIsNightMode);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, this);
        mNightListenerAdded = false;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mVisibleTimeChecker.OnSizeChanged();
    }

    /**
     * A non-empty link on the word is used as is. Otherwise, type 2 words are searched with a
     * separate search item from PrefSettingsModel, and all other words use the default engine.
     * When the default engine's name matches the literal checked here, buildUrl is used with two
     * partner codes instead of buildSearchUrl. For example, a word with an empty link, type 2 and
     * title "news" gets that separate item's search URL for "news".
     */
    private String getHotWordUrlByHotWord(HotWord hotWord) {
        String url = null;
        SearchEngine engineDefault = null;
        if (TextUtils.isEmpty(hotWord.getLink())) {
            if (hotWord.getType() == 2) {
                url = PrefSettingsModel.getInstance().getYahooSearchItem()
                        .buildSearchUrl(hotWord.getTitle());
            } else {
                engineDefault = PrefSettingsModel.getInstance()
                        .getDefaultSearchItem();
                if (engineDefault.getName().equalsIgnoreCase("yahoo")) {
                    url = engineDefault.buildUrl("partner_001"
                            , "partner_004", hotWord.getTitle());
                } else {
                    url = engineDefault.buildSearchUrl(hotWord.getTitle());
                }
            }

        } else {
            url = hotWord.getLink();
        }

        return url;
    }

    private void processClick(View gridItemView, HotWord hotWord) {
        ViewSwitcher vs = (ViewSwitcher) gridItemView.findViewById(R.id.hotword_text_layout);
        // The ViewSwitcher tag is zero-based, so adding 1 logs a one-based position.
        int index = (Integer) vs.getTag() + 1;

        final MainController controller = BrowserActivity.getInstance().getMainController();
        // Network code used in the log: "0" for Wi-Fi, "1" for another connection, "2" when not
        // connected.
        String curNetworkType = "0";
        if (NetworkUtils.isNetworkConnected(KApplication.getInstance())) {
            curNetworkType = NetworkUtils.isWifi(KApplication.getInstance()) ? "0" : "1";
        } else {
            curNetworkType = "2";
        }

        SearchEngine engineDefault = null;
        engineDefault = PrefSettingsModel.getInstance().getDefaultSearchItem();

        HashMap<String, String> map = new HashMap<String, String>();
        map.put("value", curNetworkType);
        map.put("value1", AppEnvUtils.getDeviceIdPrefix());
        map.put("value2", hotWord.getTitle());
        map.put("value3", String.valueOf(index));
        map.put("value5", engineDefault.getKeyword());
        // The click is logged and the title is recorded in the database before the URL is built,
        // so both happen even when no URL results.
        UserBehaviorLogManager.reportWithParams("100", "3", map);
        HotWordsManager.reportResult(12, 0);
        HotWordDatabase.updateTitle(hotWord.getTitle());
        if (hotWord != null) {
            mHotWordGridView.refresh();
        }

        String url = getHotWordUrlByHotWord(hotWord);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        // Without a controller the word is logged but no tab opens.
        if (controller != null) {
            controller.dismissSmartInput();
            controller.openTabWithEntry(new UrlEntity(url), 4, 7);
        }
    }

    private void setNightModeBg(boolean isNightMode) {
        if (isNightMode) {
            mDivider.setBackgroundResource(R.color.list_divider_color_dark);
            mLayoutHotSpotsTitle.setBackgroundColor(getResources().getColor(R.color.home_bg_color));
            mHotWordGridView.setBackgroundColor(getResources().getColor(R.color.home_bg_color));
            mTitle.setTextColor(getResources().getColor(R.color.most_visite_text_color));
            setNightImg(mImgTitleRight, true);
        } else {
            setNightImg(mImgTitleRight, false);
            mDivider.setBackgroundResource(R.color.home_views_div_color);
            mLayoutHotSpotsTitle.setBackgroundColor(getResources().getColor(R.color.white));
            mHotWordGridView.setBackgroundColor(getResources().getColor(R.color.white));
            mTitle.setTextColor(getResources().getColor(
                    R.color.homepage_section_title_text_color));
        }
        // Grid items restyle on their own, so each mode switch must also refresh them.
        mHotWordGridView.updateAllItems();
    }

    /**
     * Tints the refresh icon for the current mode. The bitmap is decoded again on each call and
     * wrapped in a new drawable. SRC_ATOP keeps the icon's own alpha, so only its visible pixels
     * take the colour: light at night and black by day.
     */
    private void setNightImg(ImageView img, boolean nightMode) {
        Resources res = getResources();
        Bitmap translucenceBitmap = BitmapFactory.decodeResource(res,
                R.drawable.kui_address_bar_refresh_btn);
        if (translucenceBitmap != null) {
            Bitmap bitmap3 = Bitmap.createBitmap(
                    translucenceBitmap.getWidth(),
                    translucenceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap3);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(
                    colorMatrix);
            paint.setColorFilter(colorMatrixColorFilter);
            canvas.drawBitmap(translucenceBitmap, 0, 0, paint);

            Drawable night = new BitmapDrawable(mContext.getResources(), translucenceBitmap);
            if (night != null) {
                night.clearColorFilter();
                if (nightMode) {
                    night.setColorFilter(0xFFFFF9E8, PorterDuff.Mode.SRC_ATOP);
                } else {
                    night.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
                }
                night.setBounds(0, 0, night.getMinimumWidth(),
                        night.getMinimumHeight());
                img.setImageDrawable(night);
            }
        }
    }

    /**
     * Always hands the current list to the grid, then shows the section and reports event 10 only
     * with at least eight words and trending enabled. Otherwise it hides the section and reports
     * 11 with 2 (enabled but too few words) or 1 (disabled). For example, 5 words with trending
     * enabled hides the view and reports 11 with 2.
     */
    private void updateUI() {
        List<HotWord> hotList = HotWordDatabase.queryAll();
        final boolean enabled = isTrendingSearchEnabled();

        mHotWordGridView.setData(hotList, null);
        if (hotList != null && hotList.size() >= 8 && enabled) {
            setVisibility(View.VISIBLE);
            HotWordsManager.reportResult(10, 0);
        } else {
            int value1 = 0;
            if (enabled) {
                value1 = 2;
            } else {
                value1 = 1;
            }
            setVisibility(View.GONE);
            HotWordsManager.reportResult(11, value1);
        }
    }

    /**
     * With no controller, or a controller without a smart input page, the home trending setting
     * decides. When a smart input page exists, the controller's private-mode flag decides instead.
     */
    private boolean isTrendingSearchEnabled() {
        final MainController controller = BrowserActivity.getInstance().getMainController();
        return controller != null
                ? controller.hasSmartInputPage() ? controller.isPrivateMode() :
                PrefSettingsModel.getInstance().isShowHomeTrendingSearch()
                : PrefSettingsModel.getInstance().isShowHomeTrendingSearch();
    }

    /**
     * Same show rule as updateUI, but it gives data to the grid only when showing and sends no
     * reports.
     */
    public void updateUIForColdStart() {
        List<HotWord> hotList = HotWordDatabase.queryAll();
        final boolean enabled = isTrendingSearchEnabled();
        if (hotList != null && hotList.size() >= 8 && enabled) {
            mHotWordGridView.setData(hotList, null);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_right_img:
                // Cancelling first lets a quick second tap restart the spin from zero instead of
                // being ignored.
                if (mRotateAnimation != null && mRotateAnimation.isRunning()) {
                    mRotateAnimation.cancel();
                }

                // Turns on the hardware layer just for this spin; the listener from
                // initImageButton turns it off on end or cancel.
                if (isManufacturerEqualTo("meizu") && Build.HARDWARE.equalsIgnoreCase("mx3")) {
                    mImgTitleRight.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }
                mRotateAnimation.start();
                mHotWordGridView.shuffleItems();
                HotWordsManager.reportResult(7, 0);
                BrowserActivity.getInstance().getMainController();
                HashMap<String, String> hashMap = new HashMap<String, String>();
                uploadUserData("4", hashMap);
                break;
        }
    }

    /**
     * Adds the network code and the device-id prefix to the caller's map and logs it under the
     * given scene. It checks isNetworkAvailable, where processClick checks isNetworkConnected.
     */
    private void uploadUserData(String scene, HashMap<String, String> map) {
        String curNetworkType = "0";
        if (NetworkUtils.isNetworkAvailable(mContext)) {
            curNetworkType = NetworkUtils.isWifi(mContext) ? "0" : "1";
        } else {
            curNetworkType = "2";
        }

        map.put("value", curNetworkType);
        map.put("value1", AppEnvUtils.getDeviceIdPrefix());
        UserBehaviorLogManager.reportWithParams("100", scene, map);
    }

    public class GridViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View gridItemView) {
            // Each grid item's tag holds its HotWord, which is passed on together with the item
            // view.
            HotWord hotWord = (HotWord) gridItemView.getTag();
            processClick(gridItemView, hotWord);
        }
    }

    /**
     * Refreshes data and visibility with the same eight-word rule, then passes the shown state to
     * the visibility checker. When shown and enabled, it asks HotWordsManager to update 2.5 s
     * later, with this view as the request listener.
     */
    public void HomePageShow(boolean show) {
        mHomeShow = show;
        final boolean enabled = isTrendingSearchEnabled();

        List<HotWord> hotList = HotWordDatabase.queryAll();
        boolean hasHotWords = hotList != null && hotList.size() >= 8;

        if (hasHotWords) {
            mHotWordGridView.setData(hotList, null);
        }
        setVisibility(enabled && hasHotWords ? View.VISIBLE : View.GONE);

        mVisibleTimeChecker.OnParentVisibleChange(show);

        if (show && enabled) {
            UIUtil.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HotWordsManager.getInstance(HotSpotsView.this).updateData();
                }
            }, 2500);
        }
    }

    @Override
    public void OnParentScrollChanged() {
        // Scrolls are ignored while the home page is hidden or the section is gone, so they do not
        // add to visible time.
        if (mHomeShow && getVisibility() == View.VISIBLE) {
            mVisibleTimeChecker.OnScrollChange();
        }
    }

    @Override
    public void OnVisibleTimeChange(View v, int visibleTime) {
        // On the first visibility report, it joins word titles in the grid's shuffle order,
        // skipping shuffle indices past the database list. For example, shuffle [2, 0, 9] over 5
        // words gives "title2, title0".
        if (visibleTime == 1) {
            List<HotWord> words = HotWordDatabase.queryAll();
            List<Integer> lists = mHotWordGridView.getShuffleList();
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; lists != null && i < lists.size(); ++i) {
                if (lists.get(i) < words.size()) {
                    if (buffer.length() == 0) {
                        buffer.append(words.get(lists.get(i)).getTitle());
                    } else {
                        buffer.append(", ").append(words.get(lists.get(i)).getTitle());
                    }
                }
            }

            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("value", "2");
            hashMap.put("value1", buffer.toString());
            UserBehaviorLogManager.reportWithParams("100", "2", hashMap);
        }
    }

    @Override
    public void notify(int notificationChannel,
            Object firstNotificationData,
            Object secondNotificationData) {
        // On CHANNEL_ONE the first data item is the new night-mode Boolean; other channels are
        // ignored.
        if (notificationChannel == NotificationService.CHANNEL_ONE) {
            mIsNightMode = (Boolean) firstNotificationData;
            setNightModeBg(mIsNightMode);
        }
    }

}
