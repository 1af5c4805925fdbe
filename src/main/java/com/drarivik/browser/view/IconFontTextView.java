/*
 * Gives each text view the app's icon font: the typeface is made from the assets once, on the
 * first construction, and shared by every later view through a static field. Each constructor runs
 * init after the superclass has set the view up.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws its text (the R.string.iconfont_* glyphs) with the app's icon font,
 * assets/fonts/iconfont.ttf, loaded once.
 */
public class IconFontTextView extends TextView {

    private static final String FONT_PATH = "fonts/iconfont.ttf";
    private static Typeface iconTypeface;

    public IconFontTextView(Context context) {
        super(context);
        init(context);
    }

    public IconFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public IconFontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Locking on the class keeps two views built at the same time from both creating the font.
        synchronized (IconFontTextView.class) {
            if (iconTypeface == null) {
                iconTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_PATH);
            }
        }
        setTypeface(iconTypeface);
    }
}
