package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.data_manage.provider.tips_card.TipsCardUtil;
import com.drarivik.browser.env.StringArrayMap;

import java.util.HashMap;

/**
 * 首页卡片统计
 *
 */
public class HomepageCardStats {
    public static void reportHomepageCard(TipsCardUtil.TipsCardInfo info, byte action) {
        HashMap<String, String> data = new HashMap<String, String>();
        // The card value is StringArrayMap.getLimitForType(info.type, info.subType), turned into a
        // string by concatenation. info must not be null, and types is fixed at "1".
        data.put("card", "" + StringArrayMap.getLimitForType(info.type, info.subType));
        data.put("action", String.valueOf(action));
        data.put("types", "1");
        StatsReporter.reportEvent("armorfly_homepage_card", data);
    }
}
