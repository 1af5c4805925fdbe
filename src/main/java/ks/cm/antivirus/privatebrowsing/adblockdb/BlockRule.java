package ks.cm.antivirus.privatebrowsing.adblockdb;

import android.text.TextUtils;

/**
 * One row of CustomAdBlockDatabase: the site (top domain), its element rules joined by commas, and
 * how many elements they have hidden.
 */
public class BlockRule {
    private final String topDomain;
    private final String rule;
    private final int blockedCount;

    public BlockRule(String topDomain, String rule, int blockedCount) {
        this.topDomain = topDomain;
        this.rule = rule;
        this.blockedCount = blockedCount;
    }

    public String getUrl() {
        return topDomain;
    }

    public int getBlockedCount() {
        return blockedCount;
    }

    /**
     * The number of elements marked on the site: its rules are joined by commas.
     */
    public int getPageCount() {
        return TextUtils.isEmpty(rule) ? 0 : rule.split(",").length;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockRule && TextUtils.equals(topDomain, ((BlockRule) o).topDomain);
    }

    @Override
    public int hashCode() {
        return topDomain == null ? 0 : topDomain.hashCode();
    }
}
