/*
 * A vertical tile that inflates one layout holding an icon-font glyph, a name and a count line,
 * and fills them from XML attributes or from the public setters. Construction runs init, which
 * binds the three child views before any attribute is read, so every setter depends on that
 * inflation having happened first.
 */
package com.drarivik.toolkit.filesmanager.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.cmcm.attrs.AttrResourceHolder;
import com.drarivik.browser.view.IconFontTextView;

/**
 * we put icon and num in same layout.
 * {@link #setCountsText(String, String)} shows file count and size.
 * {@link #setIcon(CharSequence)} only show icon.
 * {@link #setNameText(CharSequence)} only show name.
 */

public class CategoryLayout extends LinearLayout {
    /**
     * Kept so setCountsText and resolveColor can reach resources after construction.
     */
    private Context context;
    private IconFontTextView iconView;
    private TextView countsView;
    private TextView nameView;

    public CategoryLayout(Context context) {
        this(context, null);
    }

    public CategoryLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init(context, attrs);
    }

    /**
     * Resolves a color resource through the stored context; used as the icon color fallback when
     * the attribute is absent.
     */
    private int resolveColor(@ColorRes int colorId) {
        return context.getResources().getColor(colorId);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        // Inflates into this view itself, so the findViewById calls below find the children
        // directly.
        inflate(context, R.layout.layout_category, this);

        iconView = (IconFontTextView) findViewById(R.id.category_icon);
        nameView = (TextView) findViewById(R.id.category_name);
        countsView = (TextView) findViewById(R.id.category_num);

        // Without attributes, as with the one-argument constructor, the children keep the layout's
        // own text and color.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, AttrResourceHolder.TypefacedTextViewAttrs.CategoryLayout);
            try {
                // attribute indices: 0 icon text, 1 icon color, 2 name text
                setIcon(typedArray.getText(0));
                // Falls back to download_file_icon_color when index 1 is unset.
                setIconColor(typedArray.getColor(1, resolveColor(R.color.download_file_icon_color)));

                setNameText(typedArray.getString(2));
                // Counts start at zero files and zero bytes until a caller sets real values.
                setCountsText("0", "0.0B");
            } catch (Exception e) {
                // Any failure while reading attributes is only logged, so the setters after it are
                // skipped; recycle still runs in finally.
                Log.d("CategoryLayout", "e = " + e);
            } finally {
                typedArray.recycle();
            }
        }
    }

    public void setCountsText(String files, String size) {
        // The format string takes two arguments in order, file count then size, such as "12" and
        // "3.4MB".
        String text = String.format(context.getString(R.string.s_files_type_num), files, size);
        countsView.setText(text);
    }

    public void setIcon(CharSequence strId) {
        iconView.setText(strId);
    }

    public void setIconColor(@ColorInt int color) {
        iconView.setTextColor(color);
    }

    public void setNameText(CharSequence strId) {
        nameView.setText(strId);
    }

}
