package com.drarivik.browser.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON parsing that does not throw.
 */
public class JsonUtils {
    /** The object in json, or an empty object when json is null or not a JSON object. */
    public static JSONObject toJsonObject(String json) {
        if (json != null) {
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                Logger.w("JsonUtils", "not a JSON object: " + e.getMessage());
            }
        }
        return new JSONObject();
    }
}
