package com.drarivik.browser.tabswitch.gl_draw;

import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;

/**
 * The layer over the switcher's scene; what is added to it is drawn above everything else.
 */
public class GLOverlay extends GLView {
}
