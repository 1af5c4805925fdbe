/*
 * Reports file-manager events and maps file categories to numeric type codes. Four reporters send
 * the same event with the same five fields and version 3. They differ only in where types, isfrom
 * and num come from: the caller, AlbumActivity's current media type, or fixed values.
 */
package com.drarivik.browser.stats;

import android.text.TextUtils;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.utils.FileUtils;

import java.util.HashMap;

public class FileManagerStats {
    /**
     * The argument goes to FileUtils.getFileCategory, and the returned category string is then
     * coded by mapFileType.
     */
    public static byte getFileType(String fileType) {
        return mapFileType(FileUtils.getFileCategory(fileType));
    }

    /**
     * Codes: pic 1, video 2, audio 3, apk 4, zip 5, doc 6, offline_pages 8. Null or any other
     * string gives 7, since TextUtils.equals accepts null.
     */
    public static byte mapFileType(String category) {
        byte code = 7;
        if (TextUtils.equals(category, "apk")) {
            code = 4;
        } else if (TextUtils.equals(category, "zip")) {
            code = 5;
        } else if (TextUtils.equals(category, "video")) {
            code = 2;
        } else if (TextUtils.equals(category, "doc")) {
            code = 6;
        } else if (TextUtils.equals(category, "audio")) {
            code = 3;
        } else if (TextUtils.equals(category, "pic")) {
            code = 1;
        } else if (TextUtils.equals(category, "offline_pages")) {
            code = 8;
        }
        return code;
    }

    /**
     * Types comes from the current media type, the source is fixed at 1 and num at 0.
     */
    public static void reportFileManagerAction(byte action) {
        HashMap<String, String> data = new HashMap<>();
        data.put("types", String.valueOf(AlbumActivity.getMediaType()));
        data.put("action", String.valueOf(action));
        data.put("isfrom", "1");
        data.put("version", String.valueOf(3));
        data.put("num", "0");
        StatsReporter.reportEvent("armorfly_browsing_fm", data);
    }

    /**
     * Types and num are both fixed at 0; only the action and the source vary.
     */
    public static void reportFileManagerSource(byte action, byte from) {
        HashMap<String, String> data = new HashMap<>();
        data.put("types", "0");
        data.put("action", String.valueOf(action));
        data.put("isfrom", String.valueOf(from));
        data.put("version", String.valueOf(3));
        data.put("num", "0");
        StatsReporter.reportEvent("armorfly_browsing_fm", data);
    }

    public static void reportFileManagerDetail(byte type, byte action, byte from, int num) {
        HashMap<String, String> data = new HashMap<>();
        data.put("types", String.valueOf(type));
        data.put("action", String.valueOf(action));
        data.put("isfrom", String.valueOf(from));
        data.put("version", String.valueOf(3));
        data.put("num", String.valueOf(num));
        StatsReporter.reportEvent("armorfly_browsing_fm", data);
    }

    public static void reportFileManagerCount(byte action, int num) {
        HashMap<String, String> data = new HashMap<>();
        data.put("types", String.valueOf(AlbumActivity.getMediaType()));
        data.put("action", String.valueOf(action));
        data.put("isfrom", "1");
        data.put("version", String.valueOf(3));
        data.put("num", String.valueOf(num));
        StatsReporter.reportEvent("armorfly_browsing_fm", data);
    }
}
