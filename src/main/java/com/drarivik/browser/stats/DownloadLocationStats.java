/*
 * Reports changes to the download folder location, classifying each path as external or internal
 * storage through AlbumStorage.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;

import java.util.HashMap;

/**
 * 更改下载存储位置
 *
 */
public class DownloadLocationStats {
    /**
     * Codes the move: 1 internal to internal, 2 internal to external, 3 external to external, 4
     * external to internal.
     */
    public static int getLocationType(String oldPath, String newPath) {
        boolean oldExternal = AlbumStorage.isExternalPath(oldPath);
        boolean newExternal = AlbumStorage.isExternalPath(newPath);

        int action = 1;
        if (oldExternal && newExternal) {
            action = 3;
        } else if (oldExternal) {
            action = 4;
        } else if (newExternal) {
            action = 2;
        }
        return action;
    }

    public static void reportDownloadLocation(int action, int changeType) {
        String downloadFolder = PrefSettingsModel.getInstance().getDownloadFolder();
        // Location reflects the folder saved in settings at report time: 2 if external, otherwise
        // 1.
        int location = AlbumStorage.isExternalPath(downloadFolder) ? 2 : 1;
        // The change type is kept only for actions 6 and 9; every other action sends 0.
        if (action != 9 && action != 6) {
            changeType = 0;
        }
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));// 当前操作行为
        data.put("change_type", Integer.toString(changeType));// 位置变更类型
        data.put("location", Integer.toString(location));// 当前下载位置
        StatsReporter.reportEvent("armorfly_download_location", data);
    }
}
