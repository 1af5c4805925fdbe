/*
 * Reports a gallery-mode action with the number of pictures, the mode and the number of downloads,
 * each sent as a decimal string in one event.
 */
package com.drarivik.browser.stats;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * 看图模式统计
 * 
 */
public class GalleryModeStats {

    public static void reportGalleryMode(int action, int picNum, int mode,
            int downloadNum) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("pic_num", Integer.toString(picNum));
        data.put("mode", Integer.toString(mode));
        data.put("download_num", Integer.toString(downloadNum));
        StatsReporter.reportEvent("armorfly_gallery_mode", data);
    }
}
