/*
 * Cosmetic filter that CosmeticFilter.create returns when the rule has a show option; it reports
 * type code 4.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

public class ElemHideFilter extends CosmeticFilter {
    public ElemHideFilter(final String text, final String includeDomains, final String rule) {
        super(text, includeDomains, rule);
    }

    @Override
    public int getType() {
        return 4;
    }
}
