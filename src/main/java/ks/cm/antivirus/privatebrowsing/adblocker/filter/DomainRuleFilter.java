/*
 * Decides whether a filter applies on a given domain and site key. The domain list text is kept as
 * given until getDomains first runs. That call splits the text with the subclass's optionSeparator
 * into a map from domain to include or exclude, and an empty-string key can hold the default for
 * unlisted domains. matchesDomain checks site keys first, then walks from the full host toward its
 * parent domains until it finds an entry, and otherwise falls back to that default. matches
 * returns false here, so request-matching subclasses override it.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DomainRuleFilter extends Filter {

    /**
     * Used to strip trailing dots, so "example.com." compares equal to "example.com".
     */
    public static final Pattern TRAILING_DOTS_PATTERN = Pattern.compile( "\\.+$" );

    protected ArrayList<String> sitekeys;
    protected String optionSeparator;
    protected boolean trimTrailingDots = true;
    protected boolean caseSensitive = false;
    private boolean enabled = true;

    /**
     * Stays null when there was no domain list, and matchesDomain treats that as matching every
     * domain.
     */
    private ArrayMap<String, Boolean> domains;
    private String domainsSource;

    public DomainRuleFilter(String text, String domains) {
        super(text);
        this.domainsSource = domains;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public boolean matches(String url, String type, String documentDomain, Boolean isThirdParty, String sitekey) {
        return false;
    }

    public boolean matchesDomain(String domain, String sitekey) {
        // The domain map is built on first use.
        getDomains();
        // When site keys are set, the caller's key, upper-cased, must be one of them; a null key
        // fails.
        if (null != this.sitekeys && !(sitekey != null && this.sitekeys.contains(sitekey.toUpperCase()))) {
            return false;
        }

        if (domains == null) {
            return true;
        }

        Boolean match;

        if (domain == null) {
            return domains.containsKey("") && domains.get("");
        }

        if (trimTrailingDots){
            Matcher matcher = TRAILING_DOTS_PATTERN.matcher( domain );
            domain = matcher.replaceFirst( "" );
        }

        // Example: with {example.com: true, "": false}, "ads.example.com" misses, then
        // "example.com" hits and returns true. "other.org" tries "other.org" and "org", then falls
        // back to the "" entry.
        while (true) {
            match = domains.get(domain);
            if (match != null) {
                return match;
            }

            int pos = domain.indexOf(".");
            if (pos < 0) {
                break;
            }

            domain = domain.substring(pos + 1);
        }

        return domains.containsKey("") && domains.get("");
    }

    public ArrayMap<String, Boolean> getDomains() {
        if (this.domains != null) {
            return this.domains;
        }

        ArrayMap<String, Boolean> domains = null;

        if (this.domainsSource != null) {
            String source = this.domainsSource;
            if (!caseSensitive) {
                source = source.toLowerCase();
            }

            // The separator is quoted because "|", used by RequestFilter, is a regex
            // metacharacter.
            String[] parts = source.split(Pattern.quote(optionSeparator));
            boolean hasIncludes = false;
            // The map with a default is built when there are several entries, an empty entry or a
            // leading "~". A single plain domain takes the short branch with no "" entry, so any
            // unlisted domain ends as false.
            if (parts.length != 1 || TextUtils.isEmpty(parts[0]) || parts[0].charAt(0) == '~') {
                for (int i = 0; i < parts.length; i++) {
                    String domain = parts[i];
                    if (TextUtils.isEmpty(domain)) {
                        continue;
                    }
                    if (trimTrailingDots) {
                        Matcher matcher = TRAILING_DOTS_PATTERN.matcher( domain );
                        domain = matcher.replaceFirst( "" );
                        if (TextUtils.isEmpty(domain)) {
                            continue;
                        }
                    }

                    boolean include;
                    if (domain.charAt(0) == '~') {
                        include = false;
                        domain = domain.substring(1);
                    } else {
                        hasIncludes = true;
                        include = true;
                    }

                    if (domains == null) {
                        domains = new ArrayMap<String, Boolean>();
                    }
                    domains.put(domain, include);
                }

                if (domains == null) {
                    domains = new ArrayMap<String, Boolean>();
                }
                // Unlisted domains are included only when no entry was positive. "~b.com" yields
                // {b.com: false, "": true}, and "a.com,~b.a.com" yields {a.com: true, b.a.com:
                // false, "": false}.
                domains.put( "", !hasIncludes );
            } else {
                String domain = parts[0];
                if (trimTrailingDots) {
                    Matcher matcher = TRAILING_DOTS_PATTERN.matcher( domain );
                    domain = matcher.replaceFirst( "" );
                }
                domains = new ArrayMap<String, Boolean>();
                domains.put( domain, true );
            }

            // Clearing the source makes later calls return the cached map directly.
            this.domainsSource = null;
        }

        this.domains = domains;

        return this.domains;
    }
}
