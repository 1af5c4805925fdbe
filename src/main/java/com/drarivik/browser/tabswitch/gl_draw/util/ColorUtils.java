/*
 * Mixes colours for the tab switcher's drawing by linear interpolation of each ARGB channel.
 */
package com.drarivik.browser.tabswitch.gl_draw.util;

import android.graphics.Color;

public class ColorUtils {

    /**
     * Mixes two ARGB colours channel by channel: ratio 1 gives the first, 0 the second.
     */
    public static int blend(int color1, int color2, float ratio) {
        // The ratio is clamped to 0..1, so 1.5 acts as 1. Example: red channels 255 and 0 at ratio
        // 0.25 give round(63.75) = 64.
        float r = Math.max(0f, Math.min(1f, ratio));
        float inverse = 1f - r;
        return Color.argb(
                Math.round(Color.alpha(color1) * r + Color.alpha(color2) * inverse),
                Math.round(Color.red(color1) * r + Color.red(color2) * inverse),
                Math.round(Color.green(color1) * r + Color.green(color2) * inverse),
                Math.round(Color.blue(color1) * r + Color.blue(color2) * inverse));
    }
}
