/*
 * Holds one regular expression and the bitmask of permission types it grants. Masks of duplicate
 * patterns are ORed in through addMask, and matches tests a whole URL against the expression.
 */
package antivirus.privatebrowsing.persist;

import android.util.Log;

import com.drarivik.debug.DebugLog;

public class PermissionPattern {

    private static final boolean DEBUG = DebugLog.enabled && Log.isLoggable("cms.url.matcher" , Log.DEBUG);
    String pattern;
    int mask;
    boolean dirty = false;

    public PermissionPattern(String pattern, PermissionType type) {
        super();
        this.pattern = pattern;
        this.mask = type.flag;
    }

    void addMask(int maskValue) {
        this.mask|=maskValue;
        dirty = true;
    }

    public boolean matches(final String url) {
        // String.matches compiles the expression on every call and succeeds only when the
        // expression covers the entire URL.
        final boolean ret = url.matches(pattern);
        if (DebugLog.enabled) {
            DebugLog.log("CMSPermissionMatcher", "mPattern:" + pattern + ",ret" + ret + ", url:" + url);
        }
        return ret;
    }

    @Override
    public String toString() {
        return "pattern:" + pattern + ", mask:" + Integer.toHexString(mask);
    }
}
