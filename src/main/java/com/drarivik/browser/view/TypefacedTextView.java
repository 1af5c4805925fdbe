/*
 * A TextView that picks its typeface from styled attributes and also acts as a Checkable. A named
 * font is loaded through FontUtils. Without one, a style typeface is used on Jelly Bean and later,
 * and fake-bold paint on older versions. All-caps applies only when the device language is
 * English. The view also reports each layout pass to an optional listener and records the last
 * max-lines and single-line values.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.ui.AllCapsTransformationMethod;
import ks.cm.antivirus.common.utils.FontUtils;

import java.util.Locale;

public class TypefacedTextView extends TextView implements Checkable {
	public interface OnLayoutListener {
		void onLayout(TypefacedTextView view);
	}

	private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

	private static final String defaultFontFamily = null;

	private String fontName;
	private boolean fakeBold;

	private int fontStyle = 0;

	public TypefacedTextView(Context context) {
		this(context, null);
	}

	public TypefacedTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TypefacedTextView,
				defStyle, 0);
		fontName = a.getString(2);
		// An empty name becomes defaultFontFamily, which is null, so applyTypeface takes its style
		// branch.
		if (TextUtils.isEmpty(fontName)) {
			fontName = defaultFontFamily;
		}
		fontStyle = a.getInt(1, 0);
		fakeBold = a.getBoolean(3, false);

		// The language check runs first, so the all-caps attribute is read only under English.
		boolean allCaps = isEnglishLocale(context)
				&& a.getBoolean(0, false);
		if (allCaps) {
			setTransformationMethod(new AllCapsTransformationMethod(context));
		}

		applyTypeface();

		a.recycle();
	}

	private void applyTypeface() {
		if (!TextUtils.isEmpty(fontName)) {
			try {
				Typeface typeface = FontUtils.loadTypeface(getContext(), fontName);
				// A null result or a failed load leaves the current typeface in place.
				if (typeface != null)
					setTypeface(typeface);
			} catch (Exception e) {
			}
		} else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				try {
					// fakeBold selects the second argument, 1 or 0, that is passed along with
					// fontStyle.
					setTypeface(fakeBold ? FontUtils.getStyledTypeface(
							fontStyle, 1) : FontUtils.getStyledTypeface(
							fontStyle, 0));
				} catch (Exception e) {
				}
			} else {
				getPaint().setFakeBoldText(fakeBold);
			}
		}
	}

	public static boolean isEnglishLocale(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		if (locale != null)
			return Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
		else
			return false;
	}

	/******** Checkable ********/

	private boolean checked;
	private boolean singleLine;
	private int maxLines;

	/**
	 * The last value passed to setMaxLines, or 0 if none was.
	 */
	public int getMaxLinesInternal() {
		return maxLines;
	}

	public boolean isChecked() {
		return checked;
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is reserved so the checked state can be merged in.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked()) {
			mergeDrawableStates(drawableState, CHECKED_STATE_SET);
		}
		return drawableState;
	}

	private OnLayoutListener layoutListener = null;

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (layoutListener != null) {
			layoutListener.onLayout(this);
		}
	}

	public void setChecked(boolean check) {
		// Only stores the flag; the drawable state shows it the next time that state is rebuilt.
		checked = check;
	}

	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
	}

	public void setOnLayoutListener(OnLayoutListener onLayoutListener) {
		layoutListener = onLayoutListener;
	}

	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		this.singleLine = singleLine;
	}

	public void toggle() {
		setChecked(!isChecked());
	}
}
