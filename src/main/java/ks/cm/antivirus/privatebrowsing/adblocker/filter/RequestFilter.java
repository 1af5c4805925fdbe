/*
 * Parses request rule text into filters and matches URLs against them. parse splits off a leading
 * "@@" and the "$" options, folds type options into a bit mask, and collects the domain,
 * third-party, case, collapse and site key settings. It then builds a BlockingFilter or an
 * ExceptionFilter. The constructor sets up "|"-separated, case-sensitive domain parsing and builds
 * the domain map at once. A slash-wrapped pattern is compiled as a raw regex right away, while any
 * other pattern goes through toRegex on the first match call that reaches the pattern check.
 */
package ks.cm.antivirus.privatebrowsing.adblocker.filter;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.drarivik.debug.DebugLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RequestFilter extends DomainRuleFilter {
    private static final String TAG = RequestFilter.class.getSimpleName();
    public static final Pattern DASH_PATTERN = Pattern.compile( "-" );

    /**
     * Keys are upper-case with underscores. Several names share one bit, so a mask cannot tell
     * them apart.
     */
    private static ArrayMap<String, Integer> typeOptions = new ArrayMap<String, Integer>();
    static {
        typeOptions.put( "OTHER", 1 );
        typeOptions.put( "SCRIPT", 1 << 1 );
        typeOptions.put( "IMAGE", 1 << 2 );
        typeOptions.put( "STYLESHEET", 1 << 3 );
        typeOptions.put( "OBJECT", 1 << 4 );
        typeOptions.put( "SUBDOCUMENT", 1 << 5 );
        typeOptions.put( "DOCUMENT", 1 << 6 );
        typeOptions.put( "XBL", 1 << 0 ); // same as other
        typeOptions.put( "PING", 1 << 0 ); // same as other
        typeOptions.put( "XMLHTTPREQUEST", 1 << 11 );
        typeOptions.put( "OBJECT_SUBREQUEST", 1 << 12 );
        typeOptions.put( "DTD", 1 << 0 ); // same as other
        typeOptions.put( "MEDIA", 1 << 14 );
        typeOptions.put( "FONT", 1 << 15 );
        typeOptions.put( "BACKGROUND", 1 << 2 ); // same as image
        typeOptions.put( "POPUP", 1 << 28 );
        typeOptions.put( "ELEMHIDE", 1 << 30 );
    }

    /**
     * Every bit except DOCUMENT, POPUP and ELEMHIDE. It applies when a rule names no type option,
     * and it is the starting point for a first negated type option.
     */
    private static final int defaultTypeMask = ~(typeOptions.get( "DOCUMENT" ) | typeOptions.get( "ELEMHIDE" ) | typeOptions.get( "POPUP" ));

    private String sitekey;
    protected Boolean thirdParty = null;
    protected final int ruleType = 1;
    protected int typeMask = defaultTypeMask;
    protected boolean matchCase = false;
    private String pattern; // regular text pattern
    private Pattern compiledPattern; // java regex pattern object

    public RequestFilter(String text, String pattern, Integer typeMask, Boolean matchCase, String domains, Boolean thirdParty, String siteKey) {
        super(text, domains);
        // Domains are not lowered here because parse already lower-cases the domain value. Entries
        // are separated by "|", as in "a.com|~b.a.com".
        this.caseSensitive = true;
        this.optionSeparator = "|";
        if (typeMask != null) {
            this.typeMask = typeMask;
        }
        if (matchCase != null) {
            this.matchCase = matchCase;
        }
        if (thirdParty != null) {
            this.thirdParty = thirdParty;
        }
        if (siteKey != null) {
            // parse upper-cases all option text, so the site keys are stored upper-case to match
            // the upper-cased key that matchesDomain looks up.
            this.sitekeys = new ArrayList<String>(Arrays.asList(siteKey.split("\\|")));
        }

        // A pattern such as "/ad[0-9]+/" is compiled as a regex directly. If it fails to compile,
        // FilterPatterns.NEVER_MATCH_PATTERN is stored instead of failing construction.
        if (pattern.length() >=2 &&pattern.charAt( 0 ) == '/' && pattern.charAt( pattern.length() - 1 ) == '/') {
            try {
                this.compiledPattern = Pattern.compile( pattern.substring( 1, pattern.length() - 1 ), this.matchCase ? 0 : Pattern.CASE_INSENSITIVE );
            } catch (Exception ex) {
                if (DebugLog.enabled) {
                    DebugLog.log(TAG, "Pattern compile fail, exception= " + ex);
                }
                compiledPattern = FilterPatterns.NEVER_MATCH_PATTERN;
            }
        } else {
            this.pattern = pattern;
        }

        // Built here, after caseSensitive and optionSeparator are set, because the map build reads
        // both.
        getDomains();
    }

    public static RequestFilter parse(String text) {
        //check exception rule
        boolean isBlockingFilter = true;
        String pattern = text;
        // Only "@@" at the very start makes an exception rule, and the marker is removed before
        // options are read.
        if (text.indexOf( "@@" ) == 0) {
            isBlockingFilter = false;
            pattern = text.substring( 2 );
        }

        String sitekey = null;
        Integer typeMask = null;
        String domainsSource = null;
        Boolean thirdParty = null;
        Boolean matchCase = null;
        Boolean collapse = null;
        Matcher matcher = null;
        if (pattern.contains( "$" )) {
            matcher = FilterPatterns.OPTIONS_PATTERN.matcher( pattern );
        }

        // check options
        if (matcher != null && matcher.find()) {
            String optionsSource = matcher.group( 1 ).toUpperCase();
            String[] options = optionsSource.split( "," );
            pattern = pattern.substring( 0, matcher.start( 0 ) );  // the real pattern must appear before $
            for (int i = 0; i < options.length; i++) {
                String option = options[i];

                int pos = option.indexOf( "=" );
                String value = null;
                if (pos >= 0) {
                    // The value comes from the upper-cased text, which is why the domain value is
                    // lower-cased below.
                    value = options[i].substring( pos + 1 );
                    option = option.substring( 0, pos );
                }

                // Only the first dash is replaced, which turns "third-party" into "THIRD_PARTY".
                option = DASH_PATTERN.matcher( option ).replaceFirst("_");
                if (typeOptions.containsKey( option )) {
                    // The first positive type starts from 0 and a first negated type starts from
                    // defaultTypeMask, so order matters. "$script,image" gives 2|4 = 6,
                    // "$script,~image" gives 2 & ~4 = 2, and "$~image" gives defaultTypeMask
                    // without bit 4.
                    typeMask = (typeMask == null ? 0 : typeMask) | typeOptions.get( option );
                } else if (option.charAt( 0 ) == '~' && typeOptions.containsKey( option.substring( 1 ) )) {
                    typeMask = (typeMask == null ? defaultTypeMask : typeMask) & ~typeOptions.get( option.substring( 1 ) );
                } else if (option.equals( "MATCH_CASE" )) {
                    matchCase = true;
                } else if (option.equals( "~MATCH_CASE" )) {
                    matchCase = false;
                } else if (option.equals( "DOMAIN" ) && !TextUtils.isEmpty( value )) {
                    domainsSource = value.toLowerCase();
                } else if (option.equals( "THIRD_PARTY" )) {
                    thirdParty = true;
                } else if (option.equals( "~THIRD_PARTY" )) {
                    thirdParty = false;
                } else if (option.equals( "COLLAPSE" )) {
                    collapse = true;
                } else if (option.equals( "~COLLAPSE" )) {
                    collapse = false;
                } else if (option.equals( "SITEKEY" ) && !TextUtils.isEmpty( value )) {
                    sitekey = value;
                } else {
                    if (DebugLog.enabled) {
                        DebugLog.log(TAG, "Unknown option= " + option.toLowerCase());
                    }
                    // An unrecognised option drops the whole rule.
                    return null;
                }
            }
        }

        RequestFilter filter;
        if (isBlockingFilter) {
            filter = new BlockingFilter( text, pattern, typeMask, matchCase, domainsSource, thirdParty, sitekey, collapse );
        } else {
            filter = new ExceptionFilter( text, pattern, typeMask, matchCase, domainsSource, thirdParty, sitekey );
        }
        return filter;
    }

    private Pattern getCompiledPattern() {
        if (this.compiledPattern != null) {
            return this.compiledPattern;
        }
        // Runs only once, and only for patterns that were not wrapped in slashes; the result is
        // cached in compiledPattern.
        String regex = toRegex(this.pattern);
        try {
            this.compiledPattern = Pattern.compile( regex, matchCase ? 0 : Pattern.CASE_INSENSITIVE );
        } catch (Exception ex) {
            this.compiledPattern = FilterPatterns.NEVER_MATCH_PATTERN;
            if (DebugLog.enabled) {
                DebugLog.log(TAG, "Pattern compile fail, exception= " + ex);
                throw ex;
            }
        }
        return this.compiledPattern;
    }

    @Override
    public boolean matches(String url, String typeFlag, String documentDomain, Boolean thirdParty, String sitekey) {
        // All four checks must pass, with the regex search last. The bit for typeFlag must be in
        // typeMask, so IMAGE (4) never matches a "$script" rule (mask 2). A set thirdParty must
        // equal the argument, and a null argument fails. matchesDomain must accept the domain and
        // site key. typeFlag has to be a typeOptions key, because its bit is looked up there and
        // unboxed.
        return !((typeOptions.get(typeFlag) & this.typeMask) == 0
                || (this.thirdParty != null && !this.thirdParty.equals(thirdParty))
                || !matchesDomain(documentDomain, sitekey)
                || !this.getCompiledPattern().matcher(url).find());
    }
}
