/*
 * Callbacks a home view sends its host about visibility, edit mode, submitted urls, searches and
 * titles.
 */
package com.drarivik.browser.home;

public interface HomeViewDelegate {
	void onVisibilityChanged(boolean visible);

    void onEditModeChanged(boolean isEditMode);

    void onUrlSubmitted(String url);
    void onSearchRequested(String text);

    void onTitleChanged(String title);
}
