/*
 * Abstract base for info bars. Subclasses supply content through createView and may override
 * style, background, icon, closeability and sort order. The base builds a wrapper view once,
 * holding the icon, that content and a close button. A container attaches itself through
 * setContainer; dismiss then removes the bar from it one time and notifies the dismissal listener.
 * The static helpers build a URL-visit bar from a web URL found in the clipboard text.
 */
package com.drarivik.browser.content.widget.infobar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.DeviceUtils;

import org.chromium.base.ApiCompatibilityUtils;

/**
 * 定义了所有信息栏的基本功能的基类
 */
public abstract class InfoBar {

    /**
     * 创建{@link InfoBar}显示的视图
     */
    protected abstract View createView(Context context);


    public enum InfoBarType {
        DefaultBrowserTip,
        UrlVisitHelper,
        SecuritySiteTip,
        VisitRemind,
        PrivacyMode,
        QueryLocation,
        NightMode,
        Ad
    }

    /**
     * Fixed at construction and exposed through getType.
     */
    private InfoBarType type;

    public InfoBarType getType() {
        return type;
    }

    /**
     * 信息栏的优先级
     */
    public enum InfoBarPriority {

        HIGH,

        NORMAL
    }

    /**
     * Defaults to 0; subclasses may override getSortOrder and ignore this value.
     */
    private int sortOrder = 0;

    /**
     * 设置信息栏的排列顺序
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Counts constructed bars across the process and is only incremented.
     */
    private static int instanceCount = 0;

    private View view;
    private InfoBarPriority priority = InfoBarPriority.HIGH;
    private InfoBarContainer container;
    private InfoBarDismissedListener dismissedListener;
    private InfoBarOnShowListener showListener;
    /**
     * Starts true and is not changed in this class, so shouldShow returns true for every URL
     * unless a subclass overrides it.
     */
    private boolean visible = true;
    /**
     * Set by dismiss; once set, later dismiss calls return early.
     */
    private boolean shown = false;

    public InfoBar(InfoBarDismissedListener dismissedListener, InfoBarType type) {
        this.dismissedListener = dismissedListener;
        ++instanceCount;
        this.type = type;
    }

    /**
     * 获取视图样式
     */
    protected InfoBarStyle getStyle() {
        return InfoBarStyle.WARNING;
    }

    /**
     * 关闭信息栏代理方法，在触发信息栏关闭的时候调用
     */
    protected void close(){
        dismiss();
    }
    /**
     * 获取信息栏背景资源ID
     */
    protected int getBackgroundResource() {
        // -1 means no custom background, because the wrapper only loads a resource id greater than
        // 0.
        return -1;
    }

    /**
     * 返回是否显示关闭按钮，默认true
     */
    protected boolean isCloseable() {
        return true;
    }

    /**
     * 获取自定义图标资源ID，默认为null 不显示左边的图标
     */
    protected Integer getIconResId() {
        return null;
    }

    /**
     * 获取自定义图标Bitmap，默认为null 不显示左边的图标
     */
    protected Bitmap getIconBitmap() {
        return null;
    }

    /**
     * 关闭信息栏
     */
    public void dismiss() {
        // A bar with no container is not marked, so dismiss does nothing until setContainer has
        // run. The listener is still notified when the container is already destroyed.
        if (shown || container == null) return;

        shown = true;

        if (!container.isDestroyed()) {
            container.removeInfoBar(this);
        }

        if (dismissedListener != null) {
            dismissedListener.onDismissed(this);
        }
    }

    /**
     * 设置关闭事件监听器
     */
    public void setDismissedListener(InfoBarDismissedListener dismissedListener) {
        this.dismissedListener = dismissedListener;
    }

    /**
     * 设置信息栏显示事件监听器
     */
    public void setShowListener(InfoBarOnShowListener showListener) {
        this.showListener = showListener;
    }

    /**
     * 获取信息栏显示事件监听器
     */
    InfoBarOnShowListener getShowListener() {
        return showListener;
    }

    /**
     * 设置信息栏优先级
     */
    public void setPriority(InfoBarPriority priority) {
        this.priority = priority;
    }

    /**
     * 是否显示该信息栏
     */
    public boolean shouldShow(String url){
        return visible;
    }

    /**
     * 获取用于显示的视图
     */
    public View getView(Context context) {
        return obtainView(context, true);
    }

    /**
     * 获取信息栏视图
     */
    View obtainView(Context context, boolean create) {
        // With create false this returns null until the view exists. The view is built only once,
        // so style, icon and content overrides are read only at first creation.
        if (view == null && create) {
            view = new InfoBarWrapperView(context);
        }
        return view;
    }

    /**
     * 设置该信息栏所在的信息栏容器
     */
    void setContainer(InfoBarContainer container) {
        this.container = container;
    }

    /**
     * 获取信息栏排列顺序
     */
    public int getSortOrder() {
        return sortOrder;
    }

    private class InfoBarWrapperView extends LinearLayout {
        public InfoBarWrapperView(Context context) {
            super(context);

            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            LayoutInflater.from(context).inflate(R.layout.kc_infobar_wrapper,
                    this, true);
            this.setOrientation(LinearLayout.VERTICAL);
            this.setLayoutParams(params);

            Drawable d = null;

            // INFO and WARNING load the same drawable; CUSTOM uses getBackgroundResource only when
            // it returns more than 0.
            switch (getStyle()) {
                case INFO:
                    d = context.getResources().getDrawable(
                            R.drawable.infobar_security_background);
                    break;
                case WARNING:
                    d = context.getResources().getDrawable(
                            R.drawable.infobar_security_background);
                    break;
                case CUSTOM: {
                    int resId = getBackgroundResource();
                    if (resId > 0) {
                        d = context.getResources().getDrawable(resId);
                    }
                }
                break;
            }

            if (d != null) {
                ApiCompatibilityUtils.setBackgroundForView(this, d);
            }


            ImageButton iconView = (ImageButton) findViewById(android.support.v4.R.id.icon);
            // An icon resource wins over a bitmap. With neither, the icon keeps the visibility set
            // by the wrapper layout.
            Integer iconResId = getIconResId();

            if (iconResId != null) {
                iconView.setImageResource(iconResId);
                iconView.setVisibility(View.VISIBLE);
            } else {

                Bitmap iconBitmap = getIconBitmap();

                if (iconBitmap != null) {
                    iconView.setImageBitmap(iconBitmap);
                    iconView.setVisibility(View.VISIBLE);
                }

            }


            ViewGroup parent = (ViewGroup) iconView.getParent();
            LayoutParams p = new LayoutParams(0,
                    LayoutParams.WRAP_CONTENT);
            p.weight = 1;
            p.gravity = Gravity.CENTER_VERTICAL;
            // Inserts the subclass content right after the icon, with width 0 and weight 1, so it
            // takes the remaining width.
            parent.addView(createView(context), parent.indexOfChild(iconView)+1, p);

            if (isCloseable()) {
                ImageButton closeButton = (ImageButton) findViewById(R.id.close_button);

                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Goes through close(), so a subclass can change what the close button
                        // does; by default it calls dismiss.
                        close();
                    }
                });



            }
        }

        /**
         * Consumes every touch so it does not reach views behind the bar.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 将触摸事件消耗掉
            return true;
        }
    }

    public static enum InfoBarStyle {
        /**
         * 信息样式，通常用于显示比较寻常的信息
         */
        INFO,

        /**
         * 警告样式，通常用于显示安全警告信息，例如安全网站验证
         */
        WARNING,

        /**
         * 自定义样式，在视图中自定义背景样式
         */
        CUSTOM
    }



    /**
     * Returns null when a pending copy of that MIME type exists, when URL visits are disabled, or
     * when no URL is parsed. Past the first two checks the clipboard is cleared, whether or not a
     * bar was built.
     */
    public static BottomInfoBar createUrlVisitInfoBar(Context ctx) {
        BottomInfoBar urlVisitInfoBar = null;


        if (DeviceUtils.hasPendingCopy(BrowserActivity.getInstance(), "text/cmb.copy")) {
            return urlVisitInfoBar;
        }

        if (DeviceUtils.isUrlVisitDisabled(BrowserActivity.getInstance())) {
            return urlVisitInfoBar;
        }

        String oldClipboardText = DeviceUtils.getClipboardText(BrowserActivity.getInstance());
        String clipboardText = parseUrl(oldClipboardText);


        if (clipboardText != null&&!clipboardText.isEmpty()) {
            urlVisitInfoBar = new BottomInfoBar(null, ctx,
                    InfoBarType.UrlVisitHelper);
            UrlVisitInfoBarListener listener = new UrlVisitInfoBarListener(
                    urlVisitInfoBar);
            urlVisitInfoBar.setListener(listener);
            urlVisitInfoBar.setShowListener(listener);
            urlVisitInfoBar.setSortOrder(Integer.MAX_VALUE -400);
            // The parsed URL becomes the content and the raw clipboard text the last argument;
            // UrlVisitInfoBarListener reads them back through getContent and getExtra.
            urlVisitInfoBar.bind(BottomInfoBar.ContentMode.TITLE_AND_CONTENT,
                    clipboardText,
                    ctx.getString(R.string.infobar_cancel),
                    ctx.getString(R.string.infobar_visit), -1,
                    ctx.getString(R.string.url_visit_helper_infobar_message),
                    oldClipboardText);
        }

        DeviceUtils.clearClipboard(BrowserActivity.getInstance());


        return urlVisitInfoBar;
    }



    /**
     * Returns null for null or empty text. Otherwise it extracts a URL and keeps it only if the
     * whole string matches Patterns.WEB_URL.
     */
    public static String parseUrl(String content) {
        if (content == null||content.isEmpty()) {
            return null;
        }

        String url = AppRuntimeUtils.extractUrlFromText(content);

        return (!TextUtils.isEmpty(url) && Patterns.WEB_URL.matcher(url)
                .matches()) ? url : null;
    }


}
