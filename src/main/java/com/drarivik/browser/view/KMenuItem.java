/*
 * Builds a vertical menu item: an icon area stacked over a text label, where the icon area holds a
 * font-glyph icon, an image icon and a small bubble marker. The constructor inflates the layout
 * and looks up the child views. It then applies styled XML attributes through the same public
 * setters that callers use later, so XML and code configure the item the same way. Every setter
 * first checks that its target view was found and does nothing otherwise.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class KMenuItem extends LinearLayout {

    private TextView labelView;
    private IconFontTextView fontIconView;
    private ImageView imageIconView;
    private ImageView bubbleIconView;

    /**
     * The icon area and the label split the vertical space by layout weight, as set by
     * setItemIconWeight and setItemLabelWeight.
     */
    private RelativeLayout iconContainer;

    public KMenuItem(Context context) {
        // With null attrs, initView skips all styled-attribute handling, so the views stay as the
        // inflated layout defines them.
        this(context, null);
    }

    public KMenuItem(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The orientation must be vertical because the weight setters give children zero height
        // and a weight, and weight only divides space along the orientation axis.
        setOrientation(LinearLayout.VERTICAL);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.layout_kmenu, this);
        iconContainer = (RelativeLayout) findViewById(R.id.menu_item_icon);
        fontIconView = (IconFontTextView) findViewById(R.id.menu_item_font_icon);
        imageIconView = (ImageView) findViewById(R.id.menu_item_image_icon);
        bubbleIconView = (ImageView) findViewById(R.id.menu_item_bubble);
        labelView = (TextView) findViewById(R.id.menu_item_label);
        // Attributes are read by index into the KMenuItem styleable, and each getter supplies a
        // fallback for an unset attribute. For example, the icon weight defaults to 3 and the
        // label weight to 2, which gives the icon three fifths of the height.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.KMenuItem);
            try {
                setItemIconWeight(typedArray.getFloat(9, 3.0f));
                setItemLabelWeight(typedArray.getFloat(10, 2.0f));
                setFontIcon(typedArray.getText(0));
                // A missing colour list arrives as null, and setFontIconColor turns it into black.
                setFontIconColor(typedArray.getColorStateList(1));
                // setImageDrawable ignores null, so an absent drawable attribute keeps the
                // layout's own image.
                setImageDrawable(typedArray.getDrawable(2));
                setLabelText(typedArray.getString(3));
                setLabelTextSize(typedArray.getFloat(4, 10f));
                // All three icon views default to hidden unless their attribute is true.
                setImageShown(typedArray.getBoolean(8, false));
                setFontIconShown(typedArray.getBoolean(7, false));
                setBubbleIconShown(typedArray.getBoolean(6, false));
            } catch (Exception e) {
                Log.d("KMenuLayout", "e = " + e);
            } finally {
                // Recycling in finally returns the TypedArray to the pool even when a setter
                // throws.
                typedArray.recycle();
            }

        }
    }

    public void setBubbleIconShown(boolean shown) {
        if (bubbleIconView != null) {
            // GONE rather than INVISIBLE, so a hidden bubble takes no space in the icon container.
            bubbleIconView.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public void setFontIcon(CharSequence text) {
        if (fontIconView != null) {
            fontIconView.setText(text);
        }
    }

    public void setFontIconColor(@ColorInt int color) {
        if (fontIconView != null) {
            fontIconView.setTextColor(color);
        }
    }

    public void setFontIconColor(ColorStateList colorStateList) {
        if (fontIconView != null) {
            // Null maps to a single-state black list, so this overload always sets some colour and
            // never leaves the old one in place.
            if (colorStateList == null) {
                colorStateList = ColorStateList.valueOf(Color.BLACK);
            }
            fontIconView.setTextColor(colorStateList);
        }
    }

    public void setFontIconShown(boolean shown) {
        if (fontIconView != null) {
            fontIconView.setVisibility(shown ? VISIBLE : GONE);
        }
    }

    public void setImageDrawable(@Nullable Drawable drawable) {
        // A null drawable is ignored rather than clearing the image. Hiding the image goes through
        // setImageShown(false).
        if (imageIconView != null && drawable != null) {
            imageIconView.setImageDrawable(drawable);
        }
    }

    public void setImageShown(boolean show) {
        if (imageIconView != null) {
            imageIconView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setItemIconWeight(float weight) {
        if (iconContainer != null) {
            // Replaces the container's layout params with full width, zero height and the given
            // weight. The zero height lets the weights alone decide the split, so 3 against the
            // label's 2 gives 60/40 of the height.
            iconContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight));
        }
    }

    public void setItemLabelWeight(float weight) {
        if (labelView != null) {
            // This is the label's counterpart of setItemIconWeight; only the ratio between the two
            // weights matters.
            labelView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0, weight));
        }
    }

    /**
     * Sets the label text.
     *
     * @param text the new label text
     */
    public void setLabelText(CharSequence text) {
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    public void setLabelTextColor(@ColorInt int color) {
        if (labelView != null) {
            labelView.setTextColor(color);
        }
    }

    /**
     * Sets the label text size.
     *
     * @param size the new label text size
     */
    public void setLabelTextSize(float size) {
        if (labelView != null) {
            // TextView.setTextSize(float) takes scaled pixels, so the XML default of 10 means
            // 10sp.
            labelView.setTextSize(size);
        }
    }

}
