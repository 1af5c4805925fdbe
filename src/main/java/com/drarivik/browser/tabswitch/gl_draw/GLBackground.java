package com.drarivik.browser.tabswitch.gl_draw;

/**
 * The backdrop layer at the bottom of the switcher's scene; it draws a bitmap once one is set.
 */
public class GLBackground extends com.drarivik.browser.tabswitch.gl_draw.glview.GLBackground {
}
