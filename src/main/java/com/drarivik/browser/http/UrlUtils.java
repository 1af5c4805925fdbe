/*
 * Resolves a link against a page address, and classifies a URI by its scheme prefix. getSchemeType
 * reads the start of the trimmed string case-insensitively and returns a numeric code. resolveUrl
 * takes that code and either passes the link through unchanged, returns it trimmed, or joins it to
 * the host or directory of the base address.
 */
package com.drarivik.browser.http;

public class UrlUtils {

	/**
	 * schemeType is a getSchemeType code: 0 is resolved, 1 and 5 (http, https) come back trimmed,
	 * and any other code returns url as given before any null check.
	 */
	public static String resolveUrl(String url, short schemeType, String baseUrl) {
		int mode;
		switch (schemeType) {
		case 0:
			// no scheme: resolved against the base URL
			mode = 0;
			break;
		case 1:
		case 5:
			mode = 1;
			break;
		default:
			return url;
		}
		try {
			if (url == null || url.length() <= 0) {
				return null;
			}
			String path = url.trim();
			if (path == null || path.length() <= 0) {
				return url;
			}
			String base;
			if (baseUrl != null && baseUrl.length() > 0) {
				String trimmedBase = baseUrl.trim();
				if (trimmedBase == null || trimmedBase.length() <= 0) {
					return url;
				}
				int queryStart = trimmedBase.indexOf('?');
				// Drops the query string so that slashes inside it are not taken for path
				// separators; a '?' at index 0 is left in place.
				base = queryStart > 0 ? trimmedBase.substring(0, queryStart) : trimmedBase;
			} else {
				base = "";
			}
			if (mode != 0) {
				return path;
			}
			// skip the scheme part when looking for the end of the host
			int hostStart = base.length() >= 4 && base.substring(0, 4).toLowerCase().compareTo("http") == 0 ? 8 : 0;
			int slash = base.indexOf('/', hostStart);
			int hostEnd = slash <= 0 ? base.length() : slash;
			int lastSlash = base.lastIndexOf('/');
			if (lastSlash < hostStart) {
				lastSlash = base.length();
			}
			String prefix;
			if (path.charAt(0) == '/') {
				prefix = base.substring(0, hostEnd);
			} else if (path.charAt(0) == '.') {
				// count and strip the leading "../" segments
				int cmp = 0;
				int levels = -1;
				// levels starts at -1 because this loop always runs at least once, so it ends
				// holding the number of "../" segments removed; a remainder of three characters or
				// fewer is never stripped.
				while (cmp == 0) {
					levels++;
					if (path.length() > 3) {
						cmp = path.substring(0, 3).compareTo("../");
						if (cmp == 0) {
							path = path.substring(3, path.length());
						}
					} else {
						cmp = -1;
					}
				}
				prefix = base.substring(0, lastSlash);
				while (levels > 0) {
					levels--;
					int parentEnd = prefix.lastIndexOf('/');
					if (parentEnd > 0) {
						prefix = prefix.substring(0, parentEnd);
					}
				}
			} else {
				prefix = base.substring(0, lastSlash);
			}
			if (path.charAt(0) != '/' && prefix.length() > 0 && prefix.charAt(prefix.length() - 1) != '/') {
				return prefix + "/" + path;
			}
			if (path.charAt(0) == '/' && prefix.length() > 0 && prefix.charAt(prefix.length() - 1) == '/') {
				return prefix + path.substring(1, path.length());
			}
			return prefix + path;
		} catch (Exception e) {
			return "";
		}
	}

	public static short getSchemeType(String uri) {
		short result = 0;
		char[] chars = uri.trim().toCharArray();
		// Only prefixes are tested, case-insensitively: http gives 1, https 5, wtai 2, mailto 3,
		// javascript 4, and anything else 0; a null uri throws at trim().
		if (chars.length >= 4 && (chars[0] == 'h' || chars[0] == 'H')
				&& (chars[1] == 't' || chars[1] == 'T')
				&& (chars[2] == 't' || chars[2] == 'T')
				&& (chars[3] == 'p' || chars[3] == 'P')) {
			result = 1;
			if (chars.length > 4 && (chars[4] == 's' || chars[4] == 'S'))
				result = 5;
		} else if (chars.length >= 4 && (chars[0] == 'w' || chars[0] == 'W')
				&& (chars[1] == 't' || chars[1] == 'T')
				&& (chars[2] == 'a' || chars[2] == 'A')
				&& (chars[3] == 'i' || chars[3] == 'I')) {
			result = 2;
		} else if (chars.length >= 6 && (chars[0] == 'm' || chars[0] == 'M')
				&& (chars[1] == 'a' || chars[1] == 'A')
				&& (chars[2] == 'i' || chars[2] == 'I')
				&& (chars[3] == 'l' || chars[3] == 'L')
				&& (chars[4] == 't' || chars[4] == 'T')
				&& (chars[5] == 'o' || chars[5] == 'O')) {
			result = 3;
		} else if (chars.length >= 10 && (chars[0] == 'j' || chars[0] == 'J')
				&& (chars[1] == 'a' || chars[1] == 'A')
				&& (chars[2] == 'v' || chars[2] == 'V')
				&& (chars[3] == 'a' || chars[3] == 'A')
				&& (chars[4] == 's' || chars[4] == 'S')
				&& (chars[5] == 'c' || chars[5] == 'C')
				&& (chars[6] == 'r' || chars[6] == 'R')
				&& (chars[7] == 'i' || chars[7] == 'I')
				&& (chars[8] == 'p' || chars[8] == 'P')
				&& (chars[9] == 't' || chars[9] == 'T')) {
			result = 4;
		}
		return result;
	}
}
