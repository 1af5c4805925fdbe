package ks.cm.antivirus.privatebrowsing.adblocker.filter;

import java.util.regex.Pattern;

/**
 * Patterns shared by the request filters and the token matcher.
 */
public class FilterPatterns {
    /**
     * The options part of a rule, "$" and a comma separated list at the end; group 1 holds the
     * list.
     */
    public static final Pattern OPTIONS_PATTERN =
            Pattern.compile("\\$(~?[\\w\\-]+(?:=[^,\\s]+)?(?:,~?[\\w\\-]+(?:=[^,\\s]+)?)*)$");

    /**
     * Given to a filter whose regular expression does not compile; it matches nothing.
     */
    public static final Pattern NEVER_MATCH_PATTERN = Pattern.compile("(?!)");

    /**
     * A regular expression rule ("/.../" with optional "@@" and options); it gives no token.
     */
    public static final Pattern SKIP_PATTERN =
            Pattern.compile("^(@@)?/.*/(?:\\$~?[\\w\\-]+(?:=[^,]+)?(?:,~?[\\w\\-]+(?:=[^,]+)?)*)?$");
}
