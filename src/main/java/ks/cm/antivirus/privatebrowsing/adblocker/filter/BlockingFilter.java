/*
 * The non-exception request rule that RequestFilter.parse builds for text without a leading "@@".
 * It passes every parsed field to RequestFilter, keeps the collapse option, and reports type code
 * 1.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

public class BlockingFilter extends RequestFilter {
    private final Boolean collapse;

    public BlockingFilter(final String text, final String regexPattern, final Integer typeOption, final Boolean matchCase, final String thirdPartyRegex, final Boolean thirdParty, final String sitekeys, final Boolean collapse) {
        super(text, regexPattern, typeOption, matchCase, thirdPartyRegex, thirdParty, sitekeys);
        this.collapse = collapse;
    }

    @Override
    public int getType() {
        return 1;
    }
}
