package custom.font.config.core;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app-wide default-font library custom.font.config (a Calligraphy-like
 * library): keeps the default font's asset path and puts that font on text views. When the
 * asset is missing, text views keep their own typeface.
 */
public class FontConfig {
    private static String defaultFontPath;
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    public static void initDefault(String assetPath) {
        defaultFontPath = assetPath;
    }

    public static String getDefaultFontPath() {
        return defaultFontPath;
    }

    /** Gives view the default font, keeping its bold/italic style. */
    public static void applyDefaultFont(Context context, TextView view) {
        if (context == null || view == null || defaultFontPath == null) {
            return;
        }
        Typeface typeface;
        synchronized (cache) {
            if (cache.containsKey(defaultFontPath)) {
                typeface = cache.get(defaultFontPath);
            } else {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), defaultFontPath);
                } catch (RuntimeException e) {
                    typeface = null;
                }
                cache.put(defaultFontPath, typeface);
            }
        }
        if (typeface != null) {
            Typeface current = view.getTypeface();
            view.setTypeface(typeface, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
