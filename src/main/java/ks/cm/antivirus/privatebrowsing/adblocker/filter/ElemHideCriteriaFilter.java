/*
 * Cosmetic filter that CosmeticFilter.create returns when there is no show option and no
 * properties clause; it reports type code 3.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

public class ElemHideCriteriaFilter extends CosmeticFilter {
    public ElemHideCriteriaFilter(final String text, final String includeDomains, final String rule) {
        super(text, includeDomains, rule);
    }

    @Override
    public int getType() {
        return 3;
    }
}
