/*
 * Turns the parts of a cosmetic rule into a CSS selector and picks the filter subclass for it.
 * create either uses the given rule as the selector or assembles one from a tag and parenthesised
 * options. It then returns an ElemHideFilter when a show option is present, a CssPropertyFilter
 * when the selector holds an -abp-properties clause with a usable domain, and an
 * ElemHideCriteriaFilter otherwise. The constructor sets comma-separated domain parsing that keeps
 * trailing dots, ahead of DomainRuleFilter's lazy map build. It also keeps a copy of the domain
 * list with negated entries removed.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

import android.text.TextUtils;

import com.drarivik.debug.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CosmeticFilter extends DomainRuleFilter {
    private static final String TAG = CosmeticFilter.class.getSimpleName();
    /**
     * Group 1 captures the opening quote and \1 requires the same quote to close, so group 2 is
     * only the property text between them.
     */
    public static final Pattern PROPERTIES_PATTERN = Pattern.compile( "\\[\\-abp\\-properties=([\"'])([^\"']+)\\1\\]" );
    /**
     * Applied to "," + domains, this finds an entry that does not start with "~" and has a dot
     * followed by more text. ",example.com" matches, while ",~example.com" and ",localhost" do
     * not.
     */
    public static final Pattern positiveDomainPattern = Pattern.compile( ",[^~][^,.]*\\.[^,]" );
    public static final Pattern negativeDomainPattern = Pattern.compile( ",~[^,]+" );
    public static final Pattern leadingNegativeDomainPattern = Pattern.compile( "^~[^,]+,?" );

    /**
     * Matches one "(name)" or "(name=value)" option, where $, ^ or * may come before the "=", as
     * in "(src^=http)".
     */
    public static final Pattern ELEMHIDE_OPTION_PATTERN = Pattern.compile( "\\([\\w\\-]+(?:[$^*]?=[^\\(\\)\"]*)?\\)" );
    public static final Pattern EQUALS_PATTERN = Pattern.compile( "=" );


    protected String includedDomains;
    protected String selector;

    public CosmeticFilter(String text, String domains, String selector) {
        super(text, domains);
        // These are set before any domain lookup, because DomainRuleFilter reads them only when it
        // first builds its map.
        optionSeparator = ",";
        trimTrailingDots = false;
        // Example: "a.com,~b.a.com,c.com" becomes "a.com,c.com". The leading pattern handles a
        // negated first entry, so "~b.com,a.com" becomes "a.com" and "~b.com" alone becomes an
        // empty string.
        if (!TextUtils.isEmpty(domains)) {
            Matcher matcher = negativeDomainPattern.matcher( domains );
            includedDomains = matcher.replaceAll( "" );
            matcher = leadingNegativeDomainPattern.matcher( includedDomains );
            includedDomains = matcher.replaceFirst( "" );
        }
        this.selector = selector;
    }

    /**
     * Builds a cosmetic filter from the parts of a parsed rule; the selector is built from tag and options
     * when no rule is given. Returns null when the rule is invalid.
     */
    public static CosmeticFilter create(String ruleText, String domains, String showOption, String tag, String options, String rule) {
        String selector = rule;
        if (TextUtils.isEmpty(selector)) {
            // A "*" tag is dropped, so only the id and attribute parts reach the selector.
            if (tag.equals("*")) {
                tag = "";
            }

            String id = null;
            String attributes = "";

            Matcher matcher;
            if (!TextUtils.isEmpty(options)) {
                matcher = ELEMHIDE_OPTION_PATTERN.matcher(options);
                while (matcher.find()) {
                    String option = matcher.group();
                    // Strips the surrounding parentheses.
                    option = option.substring(1, option.length() - 1);
                    if (option.contains("=")) {
                        // Quotes the value after the first "=", so "(width=300)" yields
                        // [width="300"] and "(src^=http)" yields [src^="http"].
                        option = EQUALS_PATTERN.matcher( option ).replaceFirst("=\"");
                        option = option + "\"";
                        attributes += "[" + option + "]";
                    } else {
                        // Only one option without "=" is allowed; a second one rejects the whole
                        // rule.
                        if (!TextUtils.isEmpty(id)) {
                            if (DebugLog.enabled) {
                                DebugLog.log(TAG, "filter elemhide duplicate id");
                            }
                            return null;
                        }
                        id = option;
                    }
                }
            }

            if (!TextUtils.isEmpty(id)) {
                // Example: tag "div", id "ad" and attributes [width="300"] give
                // div.ad[width="300"],div#ad[width="300"], which covers the name used as a class
                // and as an id.
                selector = tag + "." + id + attributes + "," + tag + "#" + id + attributes;
            } else {
                // With no id, no tag and no attributes the selector would be empty, so the rule is
                // rejected.
                if (TextUtils.isEmpty(tag) && TextUtils.isEmpty(attributes)) {
                    if (DebugLog.enabled) {
                        DebugLog.log(TAG, "filter elemhide nocriteria");
                    }
                    return null;
                }
                selector = tag + attributes;
            }
        }

        CosmeticFilter filter;
        if (!TextUtils.isEmpty(showOption)) {
            filter = new ElemHideFilter( ruleText, domains, selector );
        } else {
            String property;
            String prefix;
            String suffix;
            Matcher matcher = PROPERTIES_PATTERN.matcher(selector);
            // Example: the selector div[-abp-properties='color: red']>span gives property "color:
            // red", prefix "div" and suffix ">span".
            if (matcher.find()) {
                // At least one non-negated dotted domain is required. Null domains turn into
                // ",null", which has no dot and is rejected.
                if (!positiveDomainPattern.matcher( "," + domains ).find()) {
                    if (DebugLog.enabled) {
                        DebugLog.log(TAG, "filter cssproperty nodomain");
                    }
                    return null;
                }
                property = matcher.group(2);
                prefix = selector.substring(0, matcher.start());
                suffix = selector.substring(matcher.start() + matcher.group(0).length());
                filter = new CssPropertyFilter( ruleText, domains, selector, property, prefix, suffix );
            } else {
                filter = new ElemHideCriteriaFilter( ruleText, domains, selector );
            }
        }
        return filter;
    }

    public String getSelector() {
        return selector;
    }
}
