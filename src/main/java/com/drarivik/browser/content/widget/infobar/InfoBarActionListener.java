/*
 * Listener for a bar that offers to make this browser the default. Showing logs and records an
 * open time in preferences; confirm logs and opens the default-browser settings; cancel only logs.
 */
package com.drarivik.browser.content.widget.infobar;

import android.app.Activity;
import android.view.View;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.controller.SetDefaultBrowserHelper;

/**
 * 用来为信息栏添加动作 比如设置为默认的浏览器
 */
public class InfoBarActionListener implements BottomInfoBar.BottomInfoBarListener, InfoBarOnShowListener {

    private InfoBar infoBar;

    public InfoBarActionListener( InfoBar infoBar){
        this.infoBar = infoBar;
    }

    @Override
    public void onCancel() {
        //infobar cancel点击
        UserBehaviorLogManager.report("89", "7");

    }

    @Override
    public void onConfirm(View view) {
        // Requires the clicked view's context to be an Activity, otherwise the cast throws
        // ClassCastException.
        Activity activity = (Activity) view.getContext();
        //infobar confirm点击
        UserBehaviorLogManager.report("89", "6");
        SetDefaultBrowserHelper.openDefaultBrowserSettings(activity, -1);
    }

    @Override
    public void onShow(InfoBar info, boolean visible) {
    //infobar 弹出时log写
        UserBehaviorLogManager.report("89", "5");
        // Runs on every show, so the stored time is refreshed each time the bar appears.
        PrefSettingsModel.getInstance().setTripsDefaultOpenTime();
    }
}
