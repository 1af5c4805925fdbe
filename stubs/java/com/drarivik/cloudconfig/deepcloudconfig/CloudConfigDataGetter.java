package com.drarivik.cloudconfig.deepcloudconfig;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig): typed reads of the loaded
 * configuration, the caller's default when a value is missing or of another type.
 */
public class CloudConfigDataGetter {

    public static boolean getBooleanValue(Integer function, String section, String key, boolean def) {
        Object v = DeepCloudConfigLoader.getInstance().get(function, section, key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        if (v instanceof String && ("true".equalsIgnoreCase((String) v) || "false".equalsIgnoreCase((String) v))) {
            return Boolean.parseBoolean((String) v);
        }
        return def;
    }

    public static int getIntValue(Integer function, String section, String key, int def) {
        Object v = DeepCloudConfigLoader.getInstance().get(function, section, key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }
        return def;
    }

    public static String getStringValue(Integer function, String section, String key, String def) {
        Object v = DeepCloudConfigLoader.getInstance().get(function, section, key);
        return v == null || v == org.json.JSONObject.NULL ? def : v.toString();
    }
}
