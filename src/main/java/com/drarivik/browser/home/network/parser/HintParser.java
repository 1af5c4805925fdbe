/*
 * Parses a suggestion response into at most ten strings through HomeJsonUtils. It rejects null or
 * empty input and turns JSON errors into ParseException2.
 */
package com.drarivik.browser.home.network.parser;

import com.drarivik.browser.home.network.IHomeDataParser;

import java.util.List;

import org.json.JSONException;

public class HintParser implements IHomeDataParser {

	private HintParser() {
	}

	/**
	 * Each call creates a new instance; the parser keeps no state.
	 */
	public static HintParser getInstance() {
		return new HintParser();
	}

	@Override
	public Object parse(String dataStr) throws ParseException2 {
		return parseHints(dataStr);
	}

	public List<String> parseHints(String dataStr) throws ParseException2 {
		if (null == dataStr || dataStr.equals("")) {
			throw new ParseException2("null data");
		}

		try {
			return HomeJsonUtils.parseStringList(dataStr);
		} catch (JSONException e) {
			throw new ParseException2("data parse error:" + e.getMessage());
		}
	}

}
