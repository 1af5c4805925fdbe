package com.drarivik.scan;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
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
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            InputStream in = new FileInputStream(path);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    public static ScanResult scanApk(String packageName, String md5, Context context) {
        Map<String, String> names = load(context);
        String key = md5 == null ? null : md5.toLowerCase();
        boolean virus = !TextUtils.isEmpty(key) && names.containsKey(key);
        return new ScanResult(virus, virus ? names.get(key) : null);
    }

    private static synchronized Map<String, String> load(Context context) {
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
