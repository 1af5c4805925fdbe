/*
 * EditText that applies a named font file taken from the TypefacedButton styleable, reusing the
 * button's font-name attribute. Only the named-font path exists here: no type, bold or caps
 * handling.
 */
package com.drarivik.browser.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.EditText;

import com.armorfly.premium.R;
import ks.cm.antivirus.common.utils.FontUtils;

public class TypefacedEdit extends EditText {

  private static final String defaultFont = null;
  private String fontName;

  /**
   * Reads no attributes, so views made in code keep the default typeface.
   */
  public TypefacedEdit(Context context) {
    super(context);

  }

  public TypefacedEdit(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public TypefacedEdit(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadAttributes(context, attrs, defStyle);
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
    }
  }

  /**
   * Empty or missing names become null, which makes applyFont a no-op; loading errors are
   * swallowed.
   */
  private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
    TypedArray arr = context.obtainStyledAttributes(attrs,
        R.styleable.TypefacedButton, defStyle, 0);
    fontName = arr.getString(2);
    if (TextUtils.isEmpty(fontName)) {
      fontName = defaultFont;
    }
    applyFont();
    arr.recycle();
  }

}
