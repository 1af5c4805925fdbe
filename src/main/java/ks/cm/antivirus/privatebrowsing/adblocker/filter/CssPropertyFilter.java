/*
 * Cosmetic filter whose selector holds an -abp-properties clause. CosmeticFilter.create passes it
 * the quoted property text and the selector parts before and after that clause, which it stores
 * next to the full selector.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

public class CssPropertyFilter extends CosmeticFilter {
    private final String propertyName;
    private final String selectorPrefix;
    private final String selectorSuffix;

    public CssPropertyFilter(final String text, final String includeDomains, final String selectorDomain, final String propertyName, final String selectorPrefix, final String selectorSuffix) {
        super(text, includeDomains, selectorDomain);
        this.propertyName = propertyName;
        this.selectorPrefix = selectorPrefix;
        this.selectorSuffix = selectorSuffix;
    }
}
