/*
 * Plain mutable holder for one card's integer kind, name, summary, subtitle, link and Bitmap icon.
 * It has no constructor logic and its setters do no checks, so each field stays null or zero until
 * set and is returned exactly as stored.
 */
package com.drarivik.browser.home.data;

import android.graphics.Bitmap;

public class HomeCard {

    private int kind;
    private String name;
    private String summary;
    private String link;
    private Bitmap icon;
    private String subtitle;

    public String getName() {
        return name;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLink() {
        return link;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getKind() {
        return kind;
    }
}
