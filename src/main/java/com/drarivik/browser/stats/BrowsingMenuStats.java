/*
 * Reports a browsing-menu action with page, locked-mode and device-class flags, each encoded as 1
 * or 2, plus a fixed version of 4.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.BrowserModeUtil;

import java.util.HashMap;

public class BrowsingMenuStats {

    public static void reportBrowsingMenu(int action, boolean page) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        // The polarity differs between flags: page true sends "1", but locked true sends "2".
        // Style sends "1" on low-end devices.
        data.put("page", page ? "1" : "2");
        data.put("locked", BrowserModeUtil.isLocked() ? "2" : "1");
        data.put("version", "4");
        data.put("style", AppRuntimeUtils.isLowEndDevice(KApplication.getInstance().getApplicationContext()) ? "1" : "2");
        StatsReporter.reportEvent("armorfly_browsing_menu", data);
    }
}
