package com.drarivik.browser.data_manage.manager.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.utils.AppRuntimeUtils;

import java.io.File;

/**
 * Where each module's downloaded data file lies, and the server version of that file. The version
 * is kept until the next download replaces it, so a file not yet applied is found again at the
 * next start.
 */
public class UpdateInfoManager {

    private static UpdateInfoManager instance;

    public static synchronized UpdateInfoManager getInstance() {
        if (instance == null) {
            instance = new UpdateInfoManager();
        }
        return instance;
    }

    private SharedPreferences getPrefs() {
        return BrowserEngine.getAppContext().getSharedPreferences("update_info", Context.MODE_PRIVATE);
    }

    /**
     * &lt;app data&gt;/update/&lt;module&gt;/&lt;module&gt;, beside the .temp file UpdateFile downloads to.
     */
    public String getFilePath(int type) {
        String module = IUpdateHandler.MODULES[type];
        File dir = new File(AppRuntimeUtils.getAppDataDir(BrowserEngine.getAppContext()) + "update", module);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, module).getAbsolutePath();
    }

    public String getVersion(int type) {
        return getPrefs().getString(IUpdateHandler.MODULES[type], null);
    }

    void setVersion(int type, String version) {
        getPrefs().edit().putString(IUpdateHandler.MODULES[type], version).commit();
    }
}
