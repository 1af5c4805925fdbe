/*
 * Handles the clipboard URL bar. Confirm opens the bar's content URL and logs it with the extra
 * text, cancel logs the same two values, and show logs whether it was a reload.
 */
package com.drarivik.browser.content.widget.infobar;

import android.view.View;

import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceUtils;

import java.util.HashMap;

public class UrlVisitInfoBarListener implements BottomInfoBar.BottomInfoBarListener, InfoBarOnShowListener {

    private UrlVisitRecord record;
    private BottomInfoBar infoBar;

    public UrlVisitInfoBarListener(BottomInfoBar bar) {
        this.infoBar = bar;
        // Each listener gets its own new record.
        this.record = new UrlVisitRecord();
    }

    @Override
    public void onConfirm(View view) {
        DeviceUtils.openUrlFromHelper(BrowserActivity.getInstance(),
                infoBar.getContent(), "_load_url_from_kbrowser_url_visit_helper_");
        // Keys "value" and "value1" carry the URL and the raw clipboard text.
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("value", infoBar.getContent());
        params.put("value1", infoBar.getExtra());
        UserBehaviorLogManager.reportWithParams("83", "1", params);

    }

    @Override
    public void onCancel() {
        HashMap<String, String> params = new HashMap<String, String>(2);
        params.put("value", infoBar.getContent());
        params.put("value1", infoBar.getExtra());
        UserBehaviorLogManager.reportWithParams("83", "2", params);
    }

    @Override
    public void onShow(InfoBar bar, boolean isReload) {
        UserBehaviorLogManager.reportWithLabel("83", "0",
                isReload ? "0" : "1");
    }


}
