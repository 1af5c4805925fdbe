/*
 * Reports a clear-window dialog action. The checkbox states are encoded as one decimal bitmask
 * value, sent alongside the action, do-not-ask and theme bytes.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

public class ClearWindowStats {
    /**
     * Only an 8-character string is parsed, as base 2; any other length yields 0.
     */
    private static byte parseBitmask(String bitmask) {
        byte value = 0;
        if (bitmask != null && bitmask.length() == 8) {
            value = (byte) Integer.parseInt(bitmask, 2);
        }

        return value;
    }

    // Packs the first five checkbox states into the low bits of a byte
    private static byte toBitmask(boolean[] checks) {
        // Checkbox 0 becomes the lowest bit. For example, {true,false,true,false,false} builds
        // "00000101", which is 5. The array needs at least five entries.
        String bitmask = "000"
                + (checks[4] ? "1" : "0")
                + (checks[3] ? "1" : "0")
                + (checks[2] ? "1" : "0")
                + (checks[1] ? "1" : "0")
                + (checks[0] ? "1" : "0");
        return parseBitmask(bitmask);
    }

    public static void reportClearWindow(byte action, boolean[] checkboxes, byte donotask,byte theme) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", String.valueOf(action));
        data.put("checkbox", String.valueOf(toBitmask(checkboxes)));
        data.put("donotask", String.valueOf(donotask));
        data.put("theme", String.valueOf(theme));
        StatsReporter.reportEvent("armorfly_clear_window", data);
    }
}
