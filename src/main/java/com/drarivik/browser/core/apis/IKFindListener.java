package com.drarivik.browser.core.apis;

/**
 * Receives find-in-page progress; numberOfMatches may still grow until isDoneCounting is true.
 */
public interface IKFindListener {
	
	/**
	 * Called as the find matches are counted.
	 * @param numberCounted The number of matches counted so far
	 */
	void onFindCount(int numberCounted);
	
	/**
	 * Called as the find results are parsed.
	 * @param activeMatchOrdinal The zero-based ordinal of the currently selected match
	 * @param numberOfMatches The number of matches so far counted
	 * @param isDoneCounting Whether the count has completed
	 */
	void onFindResult(int activeMatchOrdinal, int numberOfMatches,
            boolean isDoneCounting);
	
}
