/*
 * Keeps markers in the "common_pref" preferences file, each holding the app version code at the
 * time it was written, so a marker counts as set only while that version is running.
 * markUpdateDataCleared writes the marker and isUpdateDataCleared reads it through a lazily
 * created singleton.
 */
package com.drarivik.browser.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarivik.browser.env.AppEnvUtils;

/**
 * 更新数据存储类
 */
public class UpdateDataPrefs {

    private static UpdateDataPrefs instance;
    private final SharedPreferences prefs;

    private UpdateDataPrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(
                "common_pref",
                Context.MODE_PRIVATE);
    }

    public static synchronized UpdateDataPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UpdateDataPrefs(context);
        }
        return instance;
    }

    /**
     * @param key 标识
     * @return 标示true, 不标示false
     */
    private boolean isMarkedToday(String key) {
        // An empty key counts as already marked.
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        String str = prefs.getString(key, "");
        String currentVersionCode = AppEnvUtils.getVersionCode();
        // Example: a marker written under version "41" while the app now reports "42" returns
        // false until the marker is written again.
        return currentVersionCode.equals(str);
    }

    private void markToday(String key) {
        if (!TextUtils.isEmpty(key)) {
            String versionCode = AppEnvUtils.getVersionCode();
            // commit writes synchronously, so the marker is stored before the call returns.
            prefs.edit().putString(key, versionCode)
                    .commit();
        }
    }

    /**
     * @return 当前为true, 反之false
     */
    public boolean isUpdateDataCleared() {
        return isMarkedToday("update_data_clear");
    }

    /** 
     *  更新数据,在输入以key做标示的flag
     */
    public void markUpdateDataCleared() {
        markToday("update_data_clear");
    }
}
