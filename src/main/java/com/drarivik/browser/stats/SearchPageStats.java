/*
 * Reports a search page event, tagging the caller's action with whether any history suggestions
 * exist and whether lock mode is on, each sent as a 1 or 2 code.
 */
package com.drarivik.browser.stats;

import android.content.Context;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.HistoryEntry;
import com.drarivik.browser.model.impl.UrlSuggestionQuery;
import com.drarivik.browser.utils.BrowserModeUtil;

import java.util.HashMap;
import java.util.Vector;

public class SearchPageStats {
    public static void reportSearchPage(Context context, int action) {
        Vector<HistoryEntry> list = UrlSuggestionQuery.getSuggestions(context, null, 2);
        int history = 2;
        // A null or empty suggestion list means no history and gives code 1; any entry gives 2.
        if (list == null || list.size() == 0) {
            history = 1;
        }

        int islocked = 0;
        boolean isOpen = BrowserModeUtil.isLockEnabled();
        // islocked is 1 when lock mode is enabled and 2 when it is not.
        if (!isOpen) {
            islocked = 2;
        } else {
            islocked = 1;
        }

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", String.valueOf(action));
        data.put("ishistory", String.valueOf(history));
        data.put("islocked", String.valueOf(islocked));

        StatsReporter.reportEvent("armorfly_search_page", data);
    }
}
