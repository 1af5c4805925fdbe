/*
 * Parses a location lookup response and returns the first entry of its "data" array as a
 * HomeShortcut through HomeJsonUtils.parseLocation; later entries are ignored.
 */
package com.drarivik.browser.home.network.parser;

import com.drarivik.browser.home.data.HomeShortcut;
import com.drarivik.browser.home.network.IHomeDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationParser implements IHomeDataParser {

	@Override
	public Object parse(String dataStr) throws ParseException2 {
		return parseLocation(dataStr);
	}

	public HomeShortcut parseLocation(String dataStr) throws ParseException2 {
		if (null == dataStr || dataStr.equals("")) {
			throw new ParseException2("null data");
		}

		try {
			JSONObject jsonObj = new JSONObject(dataStr);
			// Rejects a missing or nonzero errno and a missing or empty data array with "data
			// error"; a data value that is not an array throws JSONException and becomes "data
			// parse error".
			if (jsonObj.isNull("errno") || jsonObj.getInt("errno") != 0
					|| jsonObj.isNull("data")
					|| jsonObj.getJSONArray("data").length() <= 0) {
				throw new ParseException2("data error");
			}

			JSONArray dataArray = jsonObj.getJSONArray("data");
			JSONObject data = dataArray.getJSONObject(0);
			return HomeJsonUtils.parseLocation(data);
		} catch (JSONException e) {
			throw new ParseException2("data parse error:" + e.getMessage());
		}
	}
}
