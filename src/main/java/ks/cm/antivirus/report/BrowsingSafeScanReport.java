/*
 * Bundles one browsing safe-scan event and reports it as a stats event carrying three byte codes
 * and a URL trimmed to 50 characters.
 */
package ks.cm.antivirus.report;

import android.text.TextUtils;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.screen.BrowserActivity;

import java.util.HashMap;

public class BrowsingSafeScanReport {
	private byte action;
	private byte webType;
	private byte popType;
	private String url;
	public BrowsingSafeScanReport(byte action, byte webType, byte popType, String url){
		this.action = action;
		this.webType = webType;
		this.popType = popType;
		this.url = url;
	}

	public void report(){
		HashMap<String, String> lan = new HashMap<String, String>();
		// The byte is widened with its sign, so a value of 0x80 is reported as "-128".
		lan.put("webtype", Integer.toString(webType));
		lan.put("action", Integer.toString(action));
		lan.put("poptype", Integer.toString(popType));
		String url = this.url;
		// With no URL supplied, the current tab's URL is used; the getter chain is walked twice,
		// once to check for a tab and once to read the URL.
		if(null == url && null != BrowserActivity.getInstance().getMainController().getTabController().getCurrentTab()){
			url = BrowserActivity.getInstance().getMainController().getTabController().getCurrentTab().getCurrentUrl();
		}
		if (null != url && 50 < url.length()){
			url = url.substring(0, 50);
		}
		if(!TextUtils.isEmpty(url)){
			// The URL is cut to 50 characters before '&' is replaced with '*'; the swap is one for
			// one, so the length stays at most 50.
			url = url.replaceAll("&", "*");
			lan.put("url", url);
		} else {
			// A null or empty URL is still stored under "url"; HashMap accepts a null value.
			lan.put("url", url);
		}
		StatsReporter.reportEvent("armorfly_browsing_safe_scan", lan);
	}
}
