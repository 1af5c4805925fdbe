package com.drarivik.scan;

import android.content.Context;
import android.text.TextUtils;

import com.drarivik.browser.utils.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the outside virus engine that checks downloaded APKs. It judges an APK by its md5
 * against a local list, the asset virus_md5_list.txt ("md5 virus-name" lines).
 */
public class VirusScanEngine {
    private static Map<String, String> virusNames;

    /**
     * The md5 of the file as 32 lowercase hex digits, or null when it cannot be read.
     */
    public static String getFileMd5(String path) {
        String md5 = path == null ? "" : HashUtils.md5(new File(path));
        return md5.isEmpty() ? null : md5;
    }

    public static ScanResult scanApk(String packageName, String md5, Context context) {
        Map<String, String> names = virusNames(context);
        String key = md5 == null ? null : md5.toLowerCase();
        boolean virus = !TextUtils.isEmpty(key) && names.containsKey(key);
        return new ScanResult(virus, virus ? names.get(key) : null);
    }

    /**
     * The listed md5s (lower case) with their virus names, read once.
     */
    public static synchronized Map<String, String> virusNames(Context context) {
        if (virusNames != null) {
            return virusNames;
        }
        virusNames = new HashMap<String, String>();
        try {
            InputStream in = context.getAssets().open("virus_md5_list.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] parts = line.trim().split("\\s+", 2);
                if (parts.length == 2 && !parts[0].startsWith("#")) {
                    virusNames.put(parts[0].toLowerCase(), parts[1]);
                }
            }
            reader.close();
        } catch (Exception e) {
            // no list: nothing is a virus
        }
        return virusNames;
    }
}
