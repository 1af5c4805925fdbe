package com.drarivik.browser.tabswitch.gl_draw;

import android.content.res.Resources;

/**
 * A page beside the cards, left or right of them; it draws a bitmap once one is set.
 */
public class GLPageView extends com.drarivik.browser.tabswitch.gl_draw.glview.GLBackground {

    public GLPageView(Resources res) {
        super();
    }
}
