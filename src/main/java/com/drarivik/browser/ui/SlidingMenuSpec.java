/*
 * Declares one callback that receives a menu panel index and returns a boolean result.
 */
package com.drarivik.browser.ui;

public interface SlidingMenuSpec {

  boolean onMenuItemSelected(int mCurMenuPanelIndex);

}
