/*
 * Read-only contract for a suggestion's text, description, title, url and action text, plus type,
 * index, count and two icon integers.
 */
package com.drarivik.browser.home.data;

public interface IBaiduSuggestion {
    String getText();
    String getDescription();
    int getType();
    int getIndex();
    int getCount();
    String getTitle();
    String getUrl();
    String getActionText();
    int getIconResource();
    int getActionIconResource();
}
