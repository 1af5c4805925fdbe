package c.a.a.a;

import android.content.Context;
import android.widget.TextView;

import custom.font.config.core.FontConfig;

/**
 * The font library's text-view helper under its scrubbed name: a(context, view) puts the app's
 * default font (FontConfig.initDefault) on the view.
 */
public class e {
    public static void a(Context context, TextView view) {
        FontConfig.applyDefaultFont(context, view);
    }
}
