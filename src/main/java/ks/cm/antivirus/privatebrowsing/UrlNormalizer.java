package ks.cm.antivirus.privatebrowsing;

import android.net.Uri;
import android.text.TextUtils;

/**
 * URL helpers for the private-browsing features.
 */
public class UrlNormalizer {

    /**
     * The host of the URL in lower case, or null when it has none.
     */
    public static String getDomain(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String host = Uri.parse(url).getHost();
        return TextUtils.isEmpty(host) ? null : host.toLowerCase();
    }

    /**
     * True for pages the browser makes itself (about:, file:, data:, javascript:, content: ...),
     * that is anything not on http or https.
     */
    public static boolean isInternalUrl(String url) {
        String scheme = Uri.parse(url).getScheme();
        return scheme == null || !("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme));
    }
}
