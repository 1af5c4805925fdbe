package com.drarivik.browser.core.apis;

/**
 * View of a tab's navigation history that is read by index.
 */
public interface IKWebBackForwardList {
	/**
	 * current Entry
	 */
	public IKWebHistoryItem getCurrentItem();
	
	/**
	 * current Index
	 */
	public int getCurrentIndex();
	
	/**
	 * ret the cur size
	 */
	public int getSize();
	
	/**
	 * return item at index
	 *
	 */
	public IKWebHistoryItem getItemAt(int location);
}
