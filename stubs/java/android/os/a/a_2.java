package android.os.a;

import android.os.SystemProperties;

/**
 * Stand-in for an obfuscated copy of the hidden framework class android.os.SystemProperties
 * (scrubbed name android.os.a.a_2): reads system properties through the real hidden class.
 */
public class a_2 {
    /** SystemProperties.get: the property's value, or def when it is not set. */
    public static String a(String key, String def) {
        return SystemProperties.get(key, def);
    }

    /** SystemProperties.getLong: the property as a number, or def when unset or not a number. */
    public static long a(String key, long def) {
        return SystemProperties.getLong(key, def);
    }
}
