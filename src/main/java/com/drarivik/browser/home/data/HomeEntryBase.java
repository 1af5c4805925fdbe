/*
 * Serializable base record of a title, url and pinned and hidden flags. The class has only
 * setters, so its private values are not readable through any method it declares.
 */
package com.drarivik.browser.home.data;

import java.io.Serializable;

public class HomeEntryBase implements Serializable {

    private static final long serialVersionUID = 1496599051454817021L;
    private String title;
    private String url;
    private boolean pinned;
    private boolean hidden;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
