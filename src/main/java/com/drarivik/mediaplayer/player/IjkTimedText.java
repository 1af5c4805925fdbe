/*
 * Pairs a text string with a Rect of bounds; both are set only in the constructor, returned as
 * given, and may be null.
 */
package com.drarivik.mediaplayer.player;

import android.graphics.Rect;

public final class IjkTimedText {
	private Rect mTextBounds = null;
	private String mTextChars = null;

	public IjkTimedText(Rect bounds, String text) {
		mTextBounds = bounds;
		mTextChars = text;
	}

	public Rect getBounds() {
		return mTextBounds;
	}

	public String getText() {
		return mTextChars;
	}
}
