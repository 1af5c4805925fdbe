/*
 * Exposes a platform WebBackForwardList through IKWebBackForwardList, wrapping each history entry
 * it hands out in a private adapter that forwards favicon, URL, title and original URL. Index and
 * size fall back to 0 when no list was given, and item lookups return null when the platform has
 * no entry.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.graphics.Bitmap;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

import com.drarivik.browser.core.apis.IKWebBackForwardList;
import com.drarivik.browser.core.apis.IKWebHistoryItem;

class BackForwardListAdapter implements IKWebBackForwardList{

	public BackForwardListAdapter(WebBackForwardList backForwardList) {
		this.backForwardList = backForwardList;
	}

	private WebBackForwardList backForwardList;

	@Override
	public int getCurrentIndex() {
		// A null list reads as empty: index 0 here and size 0 in getSize.
		if (backForwardList != null)
			return backForwardList.getCurrentIndex();
		else
			return 0;
	}

	@Override
	public IKWebHistoryItem getItemAt(int index) {
		// A new wrapper is made on every call, so two lookups of the same index give distinct
		// objects; a null platform entry yields null rather than an empty wrapper.
		WebHistoryItem item = backForwardList.getItemAtIndex(index);
		if (item != null) {
			return new HistoryItemAdapter(item);
		}
		return null;
	}

	@Override
	public int getSize() {
		if (backForwardList != null)
			return backForwardList.getSize();
		else
			return 0;
	}

	private class HistoryItemAdapter implements IKWebHistoryItem {

		public HistoryItemAdapter(WebHistoryItem item) {
			historyItem = item;
		}

		private WebHistoryItem historyItem;

		@Override
		public Bitmap getFavicon() {
			if (historyItem != null)
				return historyItem.getFavicon();
			else
				return null;
		}

		@Override
		public String getUrl() {
			if (historyItem != null)
				return historyItem.getUrl();
			else
				return null;
		}

		@Override
		public String getTitle() {
			if (historyItem != null)
				return historyItem.getTitle();
			else
				return null;
		}

		@Override
		public String getOriginalUrl() {
			if (historyItem != null)
				return historyItem.getOriginalUrl();
			else
				return null;
		}
	}

	@Override
	public IKWebHistoryItem getCurrentItem() {
		// Same wrapping as getItemAt, applied to the entry at the current index.
		WebHistoryItem currentItem = backForwardList.getCurrentItem();
		if (currentItem != null)
			return new HistoryItemAdapter(currentItem);
		else
			return null;

	}

}
