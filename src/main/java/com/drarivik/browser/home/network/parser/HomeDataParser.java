/*
 * Turns the home data JSON into a HomeSuggestionResult by reading two kinds of block from the
 * "metadatas" array, chosen by their "data_name". Input that is empty, carries a nonzero errno or
 * fails JSON parsing ends as ParseException2; parse forwards to parseHomeData for use through
 * IHomeDataParser.
 */
package com.drarivik.browser.home.network.parser;

import com.drarivik.browser.home.data.HomeEntryBase;
import com.drarivik.browser.home.data.HomeRankedEntry;
import com.drarivik.browser.home.data.HomeSuggestionResult;
import com.drarivik.browser.home.network.IHomeDataParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeDataParser implements IHomeDataParser {
	@Override
	public Object parse(String dataStr) throws ParseException2 {
		return parseHomeData(dataStr);
	}

	public HomeSuggestionResult parseHomeData(String dataStr)
			throws ParseException2 {
		if (null == dataStr || dataStr.equals("")) {
			throw new ParseException2("null data");
		}

		try {
			JSONObject jsonObj = new JSONObject(dataStr);
			// A missing or non-integer errno throws JSONException here and surfaces as "data parse
			// error".
			int errno = jsonObj.getInt("errno");

			if (errno != 0) {
				throw new ParseException2("data result error");
			}

			HomeSuggestionResult homeData = new HomeSuggestionResult();
			// Without metadatas the result is returned empty; blocks with no data_name or an
			// unknown name are skipped.
			if (!jsonObj.isNull("metadatas")) {
				JSONArray dataArray = jsonObj.getJSONArray("metadatas");
				for (int k = 0; k < dataArray.length(); ++k) {
					JSONObject data = dataArray.getJSONObject(k);

					if (!data.isNull("data_name")) {
						String dataName = data.getString("data_name");
						if ("hotKey".equals(dataName)) {
							// The block's "version" becomes the total; if several hotKey blocks
							// appear, the last one's value wins while their entries accumulate.
							final int total = data.getInt("version");
							homeData.setTotal(total);
							if (!data.isNull("data")) {
								JSONArray entries = data
										.getJSONArray("data");
								for (int i = 0; i < entries.length(); ++i) {
									HomeEntryBase item = HomeJsonUtils
											.parseItem(entries
													.getJSONObject(i));
									homeData.getEntries().add(item);
								}
							}
						} else if ("hotKeyOpe".equals(dataName)) {
							// Same shape as hotKey, but version becomes the limit and items are
							// parsed with colour into the ranked list.
							final int limit = data.getInt("version");
							homeData.setLimit(limit);
							if (!data.isNull("data")) {
								JSONArray entries = data
										.getJSONArray("data");
								for (int i = 0; i < entries.length(); ++i) {
									HomeRankedEntry item = HomeJsonUtils
											.parseColoredItem(entries
													.getJSONObject(i));
									homeData.getRankedEntries().add(item);
								}
							}
						}
					}
				}
			}

			return homeData;
		} catch (JSONException e) {
			throw new ParseException2("data parse error:" + e.getMessage());
		}
	}

}
