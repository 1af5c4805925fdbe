/*
 * Callback interface that receives an info bar when it is dismissed.
 */
package com.drarivik.browser.content.widget.infobar;

public interface InfoBarDismissedListener {

    public void onDismissed(InfoBar infoBar);
}
