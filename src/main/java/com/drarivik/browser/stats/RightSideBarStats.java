/*
 * Reports right side bar events: reportRightSideBar works out the page code from whether the
 * current tab is home, then hands off to reportRightSideBarState, which builds and sends the event
 * map.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.screen.BrowserActivity;

import java.util.HashMap;

public class RightSideBarStats {
    public static void reportRightSideBar(int action, int state) {
        int page = 0;
        // The page code is 1 on the home tab and 2 otherwise, so the initial 0 is always
        // overwritten.
        if (BrowserActivity.getInstance().getMainController().isCurrentTabHome()) {
            page = 1;
        } else {
            page = 2;
        }
        reportRightSideBarState(action, page, state);
    }

    public static void reportRightSideBarState(int action, int page, int state) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("page", Integer.toString(page));
        data.put("state", Integer.toString(state));

        StatsReporter.reportEvent("armorfly_rightside_bar", data);
    }

}
