/*
 * Static helpers that copy fields from org.json objects into home data models. Plain and ranked
 * entries share fillItem, so both read the same title, url and flag fields. parseColoredItem adds
 * the colour on top, and parseLocation maps a location object's short keys onto a HomeShortcut. A
 * field is set only when its key is present and non-null.
 */
package com.drarivik.browser.home.network.parser;

import android.graphics.Color;
import android.text.TextUtils;

import com.drarivik.browser.home.data.HomeEntryBase;
import com.drarivik.browser.home.data.HomeRankedEntry;
import com.drarivik.browser.home.data.HomeShortcut;
import com.drarivik.browser.utils.AppRuntimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeJsonUtils {
	public static HomeEntryBase parseItem(JSONObject jsonObject)
			throws JSONException {
		HomeEntryBase data = new HomeEntryBase();
		fillItem(jsonObject, data);
		return data;
	}

	public static List<String> parseStringList(String jsonString)
			throws JSONException {
		List<String> result = new ArrayList<String>();
		JSONArray array = new JSONArray(jsonString);
		// Expects a top-level array whose element at index 1 is the list of strings; a shorter
		// array or a non-array there throws JSONException. At most ten strings are kept, so
		// ["ab",["abc","abd"]] yields [abc, abd].
		JSONArray stringArray = array.getJSONArray(1);
		final int limit = 10;
		for (int i = 0; i < stringArray.length() && i < limit; i++) {
			result.add(stringArray.getString(i));
		}
		return result;
	}

	private static void fillItem(JSONObject jsonObject, HomeEntryBase data)
			throws JSONException {
		if (!jsonObject.isNull("title")) {
			data.setTitle(jsonObject.getString("title"));
		}
		if (!jsonObject.isNull("url")) {
			data.setUrl(jsonObject.getString("url"));
		}

		if (!jsonObject.isNull("highlight")) {
			// highlight is read as a number first, with 1 meaning true and any other number false;
			// if that read fails it is retried as a boolean, and a value that is neither throws
			// JSONException.
			try {
				data.setPinned(jsonObject.getInt("highlight") == 1);
			} catch (Exception e) { // 字段也可能是布尔类型
				data.setPinned(jsonObject.getBoolean("highlight"));
			}
		}

		if (!jsonObject.isNull("video")) {
			try {
				data.setHidden(jsonObject.getInt("video") == 1);
			} catch (Exception e) { // 字段也可能是布尔类型
				data.setHidden(jsonObject.getBoolean("video"));
			}
		}
	}

	public static HomeRankedEntry parseColoredItem(JSONObject jsonObject)
			throws JSONException {
		HomeRankedEntry data = new HomeRankedEntry();
		fillItem(jsonObject, data);

		// The colour is applied only when present and non-empty, with Color.BLACK passed as the
		// fallback to parseColorOrDefault.
		if (!jsonObject.isNull("title_color")
				&& !TextUtils.isEmpty(jsonObject.getString("title_color"))) {
			data.setRank(AppRuntimeUtils.parseColorOrDefault(
					jsonObject.getString("title_color"), Color.BLACK));
		}
		return data;
	}

	public static HomeShortcut parseLocation(JSONObject jsonObject)
			throws JSONException {
		HomeShortcut dataItem = new HomeShortcut();
		if (!jsonObject.isNull("g")) {
			dataItem.setName(jsonObject.getString("g"));
		}
		if (!jsonObject.isNull("s")) {
			dataItem.setDescription(jsonObject.getString("s"));
		}
		if (!jsonObject.isNull("c")) {
			dataItem.setIcon(jsonObject.getString("c"));
		}
		if (!jsonObject.isNull("x")) {
			dataItem.setKind(jsonObject.getString("x"));
		}
		if (!jsonObject.isNull("locale")) {
			dataItem.setExtra(jsonObject.getString("locale"));
		}
		if (!jsonObject.isNull("tz")) {
			dataItem.setTag(jsonObject.getString("tz"));
		}
		if (!jsonObject.isNull("cc")) {
			dataItem.setLink(jsonObject.getString("cc"));
		}
		return dataItem;
	}
}
