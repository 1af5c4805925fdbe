/*
 * Sends each download-tip event as one stats event whose only entry, "action", holds the code as
 * decimal text; codes 1 and 2 name the kind of tip, the rest what became of it.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * 下载提示统计: the address-bar download tips and their popup.
 */
public class ActionReporter {
    public static final int ACTION_YOUTUBE = 1;// YouTube 视频页提示
    public static final int ACTION_DOWNLOAD = 2;// 页面发现可下载文件
    public static final int DOWNLOAD_TIP_CLICK = 3;
    public static final int DOWNLOAD_TIP_DISMISS = 4;
    public static final int DOWNLOAD_TIP_TIMEOUT = 5;
    public static final int TIPS_AUTO_SHOW = 6;
    public static final int TIPS_CLICK_SHOW = 7;
    public static final int TIPS_CLICK_DOWNLOAD = 8;

    public static void report(int action) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        StatsReporter.reportEvent("armorfly_download_tips", data);
    }

    /**
     * Same result as report; it only forwards.
     */
    public static void reportAction(int action) {
        report(action);
    }
}
