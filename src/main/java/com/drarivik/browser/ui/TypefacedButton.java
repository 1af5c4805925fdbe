/*
 * Button that picks its typeface and caps style from TypefacedButton styleable attributes read
 * once in the constructor. A named font file takes precedence; without one, a font type plus a
 * bold flag choose a FontUtils typeface, or fake bold before Jelly Bean. Font loading errors are
 * swallowed, leaving the default typeface.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Button;

import com.armorfly.premium.R;
import ks.cm.antivirus.common.utils.FontUtils;

public class TypefacedButton extends Button {

  private static final String defaultFont = null;

  private int fontType = 0;
  private int fontMode = 0;
  private String fontName;
  private boolean bold;

  public TypefacedButton(Context context) {
    this(context, null);
  }

  public TypefacedButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray arr = context.obtainStyledAttributes(attrs,
        R.styleable.TypefacedButton, defStyle, 0);
    // Styleable indices: 2 is the font name, 1 the font type, 3 bold, 0 all caps; an empty name
    // becomes null so applyFont falls through to the type path.
    fontName = arr.getString(2);
    if (TextUtils.isEmpty(fontName)) {
      fontName = defaultFont;
    }

        fontType = arr.getInt(1, 0);

        bold = arr.getBoolean(3, false);

        {
            boolean capitalization = TypefacedTextView.isEnglishLocale(context);
            boolean allCaps = arr.getBoolean(0, false);
            // The caps transformation is applied only when the attribute is set and
            // TypefacedTextView reports an English locale.
            boolean needCapital = (allCaps && capitalization);
            if (needCapital) {
                setTransformationMethod(new AllCapsTransformationMethod(context));
            }
        }

        // Runs before recycle, but uses only fields already copied from the array.
        applyFont();

    arr.recycle();
  }

  private void applyFont() {
    if (!TextUtils.isEmpty(fontName)) {
      try {
        Typeface tf = FontUtils.loadTypeface(
            this.getContext(), fontName);
        if (tf != null) {
          this.setTypeface(tf);
        }
      } catch (Exception e) {

      }
      // A named font ends here even if loading failed, so fontType and bold are ignored in that
      // case.
      return;
    }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            try {
                setTypeface(!bold ? FontUtils.getTypeface(fontType, Typeface.NORMAL) :
                        FontUtils.getTypeface(fontType, Typeface.BOLD)
                );
            } catch (Exception e) {
            }
        } else {
            TextPaint paint = getPaint();
            paint.setFakeBoldText(bold);
        }
    }

}
