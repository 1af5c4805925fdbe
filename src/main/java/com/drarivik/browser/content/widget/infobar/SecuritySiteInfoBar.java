/*
 * Info bar showing whether the current site is safe. Its message, icon and background are chosen
 * from the level passed in, using the SafeService level checks. It always sorts with
 * Integer.MAX_VALUE.
 */
package com.drarivik.browser.content.widget.infobar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.safe.SafeService;

/**
 * 用于显示安全信息的信息栏
 */
public class SecuritySiteInfoBar extends InfoBar {

    private int securityLevel;

    public SecuritySiteInfoBar(InfoBarDismissedListener dismissedListener, int securityLevel) {
        super(dismissedListener, InfoBarType.SecuritySiteTip);
        this.securityLevel = securityLevel;
    }

    @Override
    protected View createView(Context context) {
        // Inflated without a parent; the base wrapper adds it with its own layout params.
        View infoBar = LayoutInflater.from(context).inflate(R.layout.kc_info_bar_security, null);

        TextView infoBarMessage = (TextView) infoBar.findViewById(R.id.infobar_message);

        // The message has only two cases, so a warning level gets the unsafe text even though the
        // icon shows a separate warning image.
        if (SafeService.isSafeLevel(securityLevel)) {
            infoBarMessage.setText(context.getString(R.string.security_info_bar_message_safe));
        } else {
            infoBarMessage.setText(context.getString(R.string.security_info_bar_message_unsafe));
        }

        return infoBar;
    }

    @Override
    protected InfoBarStyle getStyle() {
        return InfoBarStyle.CUSTOM;
    }

    @Override
    protected int getBackgroundResource() {
        return R.drawable.infobar_security_background;
    }

    @Override
    protected Integer getIconResId() {
        if(SafeService.isSafeLevel(securityLevel)) {
            return R.drawable.icon_info_security_safe;
        } else if(SafeService.isWarningLevel(securityLevel)) {
            return R.drawable.icon_info_security_warning;
        }

        return R.drawable.icon_info_security_unsafe;
    }

    /**
     * 安全信息栏使用最大的排列顺序值
     */
    @Override
    public int getSortOrder() {
        // Ignores any value given to setSortOrder.
        return Integer.MAX_VALUE;
    }
}
