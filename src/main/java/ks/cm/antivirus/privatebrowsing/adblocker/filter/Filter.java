/*
 * Base of every filter. It holds the rule text, which toString returns, declares the type code and
 * request-matching hooks, and converts wildcard rule patterns into Java regular expressions.
 * toRegex escapes all non-word characters first, so each later step looks for the escaped form of
 * a special character and swaps in its regex meaning.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Filter {
    /**
     * Each replacement is passed through quoteReplacement so that replaceFirst and replaceAll
     * insert its backslashes and "$" literally instead of reading them as group references.
     */
    private static final String SEPARATOR_REGEX = Matcher.quoteReplacement( "(?:[\\x00-\\x24\\x26-\\x2C\\x2F\\x3A-\\x40\\x5B-\\x5E\\x60\\x7B-\\x7F]|$)" );
    private static final String DOMAIN_PREFIX_REGEX = Matcher.quoteReplacement( "^[\\w\\-]+:\\/+(?!\\/)(?:[^\\/]+\\.)?" );
    private static final String END_REPLACEMENT = Matcher.quoteReplacement( "$" );

    private static final Pattern WILDCARD_RUN = Pattern.compile( "\\*+" );
    private static final Pattern TRAILING_BAR_CARET = Pattern.compile( "\\^\\|$" );
    private static final Pattern NON_WORD_CHAR = Pattern.compile( "\\W" );

    private static final Pattern ESCAPED_WILDCARD = Pattern.compile( "\\\\\\*" );
    private static final Pattern ESCAPED_CARET = Pattern.compile( "\\\\\\^" );

    private static final Pattern DOUBLE_BAR_PREFIX = Pattern.compile( "^\\\\\\|\\\\\\|" );
    private static final Pattern SINGLE_BAR_PREFIX = Pattern.compile( "^\\\\\\|" );
    private static final Pattern TRAILING_BAR = Pattern.compile( "\\\\\\|$" );

    private static final Pattern LEADING_DOTSTAR = Pattern.compile( "^(\\.\\*)" );
    private static final Pattern TRAILING_DOTSTAR = Pattern.compile( "(\\.\\*)$" );

    @Retention(RetentionPolicy.SOURCE)
    public @interface FilterType {}

    private final String text;

    public Filter(final String text) {
        this.text = text;
    }

    // Converts a filter's wildcard pattern into a regular expression.
    public static String toRegex(String input) {
        // Collapsing runs such as "**" leaves a single ".*". A trailing "^|" becomes "^" because
        // the separator class already matches the end of input.
        input = WILDCARD_RUN.matcher(input).replaceAll("*");
        input = TRAILING_BAR_CARET.matcher(input).replaceFirst("^");

        Matcher matcher = NON_WORD_CHAR.matcher(input);
        StringBuffer buf = new StringBuffer(input.length());
        while (matcher.find()) {
            matcher.appendReplacement(buf, Matcher.quoteReplacement("\\" + matcher.group()));
        }
        input = matcher.appendTail(buf).toString();

        input = ESCAPED_WILDCARD.matcher(input).replaceAll(".*");
        input = ESCAPED_CARET.matcher(input).replaceAll(SEPARATOR_REGEX);

        input = DOUBLE_BAR_PREFIX.matcher(input).replaceFirst(DOMAIN_PREFIX_REGEX);
        input = SINGLE_BAR_PREFIX.matcher(input).replaceFirst("^");

        input = TRAILING_BAR.matcher(input).replaceFirst(END_REPLACEMENT);

        // Leading and trailing ".*" add nothing to an unanchored find, so they are removed.
        // Example: "||ads.example.com^" becomes the domain prefix regex, then ads\.example\.com,
        // then the separator class.
        input = LEADING_DOTSTAR.matcher(input).replaceFirst("");
        return TRAILING_DOTSTAR.matcher(input).replaceFirst("");
    }

    @FilterType
    public abstract int getType();

    public abstract boolean matches(String url, String typeOption, String documentDomain, Boolean thirdParty, String sitekey);

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return getText();
    }
}
