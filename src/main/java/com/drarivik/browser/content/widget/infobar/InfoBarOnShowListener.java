/*
 * Callback receiving a shown info bar and whether its container shows at the top.
 */
package com.drarivik.browser.content.widget.infobar;

public interface InfoBarOnShowListener {

    public void onShow(InfoBar infoBar, boolean showAtTop);
}
