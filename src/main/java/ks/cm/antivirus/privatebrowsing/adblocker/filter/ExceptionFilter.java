/*
 * The request rule that RequestFilter.parse builds for text starting with "@@". It passes every
 * field to RequestFilter unchanged and reports type code 2.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

public class ExceptionFilter extends RequestFilter {
    public ExceptionFilter(final String text, final String pattern, final Integer typeFlag, final Boolean matchCase, final String domains, final Boolean thirdParty, final String sitekeys) {
        super(text, pattern, typeFlag, matchCase, domains, thirdParty, sitekeys);
    }

    @Override
    public int getType() {
        return 2;
    }
}
