package text.style.font.util;

import android.content.Context;
import android.widget.TextView;

import custom.font.config.core.FontConfig;

/**
 * The font library's text-view helper under a scrubbed name: puts the app's default font
 * (FontConfig.initDefault) on the view.
 */
public class TextStyler {
    public static void applyStyle(Context context, TextView view) {
        FontConfig.applyDefaultFont(context, view);
    }
}
