package nativesdk.ad.common.modules.activityad.parser;

import org.json.JSONObject;

/**
 * Stand-in for the ad SDK's extra-field parser (nativesdk.ad.common.modules.activityad.parser
 * .ExtraParser, not published): reads "clickid" and "sharegroup" from the ad's JSON extra.
 */
public class ExtraParser {
    public static String parseClickId(String extra) {
        return read(extra, "clickid");
    }

    public static String parseShareGroup(String extra) {
        return read(extra, "sharegroup");
    }

    private static String read(String extra, String key) {
        if (extra == null || extra.length() == 0) {
            return null;
        }
        try {
            return new JSONObject(extra).optString(key, null);
        } catch (Exception e) {
            return null;
        }
    }
}
