/*
 * Holds one game entry filled from parsed JSON. The icon bitmap is transient, so it is left out
 * when an item is serialized and comes back null, which makes hasIcon false until setIcon runs
 * again.
 */
package com.drarivik.browser.data_manage.provider.game;

import android.graphics.Bitmap;

import java.io.Serializable;

public class GameItem implements Serializable{

	private static final long serialVersionUID = 2541183849261765461L;
	
	private String title;
	private String url;
	private String iconUrl;
	private int type;
    private double star;
	private String text;
	
	public String getIconUrl() {
		return iconUrl;
	}
	public void setStar(double star) {
		this.star = star;
	}
	public void setType(int type) {
		this.type = type;
	}
	public void setIcon(Bitmap icon) {
		this.icon = icon;
	}
	private transient Bitmap icon;

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * An icon counts only when the bitmap reports more than one byte.
	 */
	public boolean hasIcon() {
		return null != icon && icon.getByteCount() > 1;
	}
	public void setText(String text) {
		this.text = text;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
