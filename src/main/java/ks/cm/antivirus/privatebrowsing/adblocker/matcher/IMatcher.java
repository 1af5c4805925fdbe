package ks.cm.antivirus.privatebrowsing.adblocker.matcher;

import ks.cm.antivirus.privatebrowsing.adblocker.filter.Filter;

/***************************************************************
 * IMatcher
 ***************************************************************
 * Matcher interface
 ***************************************************************
 */
public interface IMatcher {
	/**
	 * clear all the data in the matcher
	 */
	public void clear();
	
	/**
	 * add a filter into the matcher
	 * 
	 * @param filter
	 */
	public void add(Filter filter);
	
	/**
	 * test the nurl against the matcher
	 * 
	 * @param nurl
	 * @param domain
	 * @param type
	 * @param thirdPatry
	 * @param sitekey
	 * @return the matching filter, or null if none matches
	 */
	public Filter match(String nurl, String domain, String type, Boolean thirdPatry, String sitekey);

}
