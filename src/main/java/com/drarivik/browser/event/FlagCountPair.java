/*
 * Immutable pair of a flag and a count, set once in the constructor; each value is readable as a
 * public final field or through its getter.
 */
package com.drarivik.browser.event;

public class FlagCountPair {
    public final boolean enabled;
    public final int count;

    public FlagCountPair(boolean enabled, int count) {
        this.enabled = enabled;
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getCount() {
        return count;
    }
}
