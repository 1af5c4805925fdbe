/*
 * A mutable record for one share destination: its target package and activity, its label, icon,
 * text colour and flags, and its sort order. ShareTargetLoader fills these records, and
 * ShareTargetAdapter displays them.
 */
package com.drarivik.browser.view.impl;

import android.graphics.drawable.Drawable;

class ShareTarget {
	public String sharePatternUrl;

	public Drawable icon;

	public String activityName;

	public String packageName;

	public String label;

	public int textColor = 0xff585858;

	public boolean resolved = false;

	public boolean highlight = true;

	public int order = 1000;

	/**
	 * Exchanges all nine fields with target, which has the same effect as swapping the two
	 * objects' positions in a list while keeping both instances in place.
	 */
	public void swapWith(ShareTarget target) {
		String s = packageName;
		packageName = target.packageName;
		target.packageName = s;
		
		s = activityName;
		activityName = target.activityName;
		target.activityName = s;
		
		s = label;
		label = target.label;
		target.label = s;
		
		int i = textColor;
		textColor = target.textColor;
		target.textColor = i;
		
		Drawable drawable = icon;
		icon = target.icon;
		target.icon = drawable;
		
		s = sharePatternUrl;
		sharePatternUrl = target.sharePatternUrl;
		target.sharePatternUrl = s;
		
		boolean b = resolved;
		resolved = target.resolved;
		target.resolved = b;
		
		b = highlight;
		highlight = target.highlight;
		target.highlight = b;
		
		i = order;
		order = target.order;
		target.order = i;
	}

}
