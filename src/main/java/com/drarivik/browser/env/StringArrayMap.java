/*
 * Maps an app id and a value to a string-array resource through two levels of SparseArray, with a
 * matching per-pair limit. Only app 6 with value 1 is filled in.
 */
package com.drarivik.browser.env;

import android.util.SparseArray;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;

public class StringArrayMap {
	public static final SparseArray<SparseArray<Integer>> resourceArrays = new SparseArray<>();
	static {
		SparseArray<Integer> array6 = new SparseArray<>();
		array6.put(1, R.array.video_download);
		resourceArrays.put(6, array6);
	}
	/**
	 * 根据类型和值获取字符串数组
	 * @param appID
	 * @param value
	 */
	public static String[] getStringArray(int appID, int value) {
		SparseArray<Integer> arrays = resourceArrays.get(appID, null);
		int id = -1;
		if (arrays != null) {
			id = arrays.get(value, -1);
		}
		// Returns null when either level has no entry, e.g. app 5, or app 6 with value 2.
		return id == -1 ? null : BrowserEngine.getAppContext().getResources().getStringArray(id);
	}
	public static int getLimitForType(int appID, int value) {
		int limit = 0;
		switch (appID) {
		case 6:
			switch (value) {
			case 1:
				limit = 40;
			}
		}
		// Every pair other than app 6 with value 1, which gives 40, returns 0.
		return limit;
	}

}
