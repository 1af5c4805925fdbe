package com.cmcm.attrs;

import com.armorfly.premium.R;

/**
 * The styleable attribute arrays of the app's custom views, by view.
 */
public class AttrResourceHolder {
    public static class TypefacedTextViewAttrs {
        public static final int[] CategoryLayout = R.styleable.CategoryLayout;
    }
}
