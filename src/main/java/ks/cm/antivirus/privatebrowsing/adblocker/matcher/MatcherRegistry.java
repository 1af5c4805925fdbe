package ks.cm.antivirus.privatebrowsing.adblocker.matcher;

import java.security.InvalidParameterException;
import java.util.regex.Pattern;

import ks.cm.antivirus.privatebrowsing.adblocker.AdBlockUtils.RuleType;

/***************************************************************
 * MatcherRegistry
 ***************************************************************
 * Holds one matcher per rule type
 * To match the requests with filters
 ***************************************************************
 */
public class MatcherRegistry {

	private static class Instances {
		private static final MatcherRegistry fakeInstance = new MatcherRegistry();
		private static final MatcherRegistry localInstance = new MatcherRegistry();
		private static final MatcherRegistry fullInstance = new MatcherRegistry();
		private static RuleType defaultType = RuleType.TYPE_FULL;
	}
	
	public static MatcherRegistry getDefault() {
		return getInstance(Instances.defaultType);
	}
	
	public static void setDefaultType(RuleType type) {
		synchronized (Instances.fullInstance) {
			Instances.defaultType = type;
		}
	}
	
	public static MatcherRegistry getInstance(RuleType type) {
		synchronized (Instances.fullInstance) {
			if (RuleType.TYPE_FAKE == type) {
				return Instances.fakeInstance;
			} else if (RuleType.TYPE_LOCAL == type) {
				return Instances.localInstance;
			} 
			if (RuleType.TYPE_FULL == type) {
				return Instances.fullInstance;
			}
			throw new InvalidParameterException("No instance for rule type:" + type);
		}
	}

	private final IMatcher matcher = new CachedMatcher();

	public IMatcher getMatcher() {
		return matcher;
	}

	/**
	 * Pattern to split tokens from a filter. Valid delimiters are anything other than a
	 * letter, number, '%' or a wildcard character '*'.
	 *
	 * The token must also be followed by such a delimiter.
	 */
	public static final Pattern DELIMITED_TOKEN_PATTERN = Pattern.compile("[^a-z0-9%*][a-z0-9%]{3,}(?=[^a-z0-9%*])");

	/**
	 * Pattern to find tokens in urls. Valid characters are letters, digits,
	 * and '%', at least 3 in length.
	 */
	public static final Pattern TOKEN_PATTERN = Pattern.compile("[a-z0-9%]{3,}");

}
