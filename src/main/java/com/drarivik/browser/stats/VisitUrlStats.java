/*
 * Reports a visited URL by its host, skipping a visit whose host matches the last one reported,
 * which is kept in PrefSettingsModel, so consecutive pages on one site produce a single event.
 */
package com.drarivik.browser.stats;

import com.cmcm.support.base.StringUtils;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.news.base.http.HttpUrl;

import java.util.HashMap;

public class VisitUrlStats {
    public static void reportVisitUrl(int action, String url, boolean isSafe) {
        if (!StringUtils.isEmpty(url)) {
            PrefSettingsModel pref = PrefSettingsModel.getInstance();
            String savedDomain = pref.getLastReportHost();

            // Reporting is skipped when the parsed URL yields an empty host.
            String domain = HttpUrl.parse(url).getHost();

            if (!StringUtils.isEmpty(domain)) {
                // Only report when the host differs from the last one reported
                if (!domain.equals(savedDomain)) {
                    HashMap<String, String> data = new HashMap<String, String>();
                    // Safe visits shift the action code up by 20, so action 3 with isSafe true is
                    // sent as 23.
                    data.put("action", Integer.toString(action + ((isSafe)?20:0)));
                    data.put("url", domain);

                    StatsReporter.reportEvent("armorfly_visit_url", data);
                    pref.saveLastReportHost(domain);
                }
            }
        }
    }
}
