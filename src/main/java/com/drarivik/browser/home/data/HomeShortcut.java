/*
 * Serializable record of a shortcut's name, description, link, icon string, kind, tag and extra
 * text. Only icon, tag and link can be read back; the other four fields have setters alone. Kind
 * is a String here, unlike the int kind of HomeCard.
 */
package com.drarivik.browser.home.data;

import java.io.Serializable;

public class HomeShortcut implements Serializable {

    /**
     * A fixed serialVersionUID lets stored instances load after compatible edits to the class.
     */
    private static final long serialVersionUID = -5071237264858062489L;
    private String name;
    private String description;
    private String link;
    private String icon;
    private String kind;
    private String tag;
    private String extra;

    public String getIcon() {
        return icon;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLink() {
        return link;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
