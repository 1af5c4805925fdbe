/*
 * Reports download-popup interactions, deriving a popup type, orientation style, file-type code
 * and lowercase extension from the arguments. When the popup was opened from a file, actions 2 to
 * 4 are renumbered to 6 to 8 before reporting. Actions of 10 or more drop the file details: popup
 * type, mode and file type are sent as zeros, and the name as "0".
 */
package com.drarivik.browser.stats;

import android.text.TextUtils;

import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.utils.FileUtils;

import java.util.HashMap;

/**
 * 下载弹框
 *
 */
public class DownloadPopupStats {
    /**
     * Action codes. ACTION_1 and ACTION_DOWNLOAD_DONE share the value 1.
     */
    public static int ACTION_1 = 1;
    public static int ACTION_DOWNLOAD_DONE = 1;// 下载完成弹框展示
    public static int ACTION_6 = 6;
    public static int ACTION_7 = 7;
    public static int ACTION_8 = 8;
    public static int ACTION_10 = 10;
    public static int ACTION_11 = 11;

    public static int POPUP_TYPE_NORMAL = 1;// 普通
    public static int POPUP_TYPE_ALT = 2;// alt

    /**
     * Orientation styles: the orientation flag true maps to POPUP_MODE_1, and false to
     * POPUP_MODE_2.
     */
    public static int POPUP_MODE_1 = 1;
    public static int POPUP_MODE_2 = 2;

    public static int FILE_TYPE_PIC = 1;// 图片
    public static int FILE_TYPE_VIDEO = 2;// 视频
    public static int FILE_TYPE_AUDIO = 3;// 音频
    public static int FILE_TYPE_APK = 4;// apk
    public static int FILE_TYPE_ZIP = 5;// 压缩包
    public static int FILE_TYPE_DOC = 6;// 文档
    public static int FILE_TYPE_OTHER = 7;// 其他
    public static int FILE_TYPE_OFFLINE_PAGES = 8;// 离线网页

    /**
     * Maps FileUtils' type key to the FILE_TYPE codes. A null key or any unlisted key gives
     * FILE_TYPE_OTHER.
     */
    private static int getFileTypeCode(String fileName) {
        int fileType = FILE_TYPE_OTHER;
        String type = FileUtils.getFileTypeKey(fileName);
        if (type != null) {
            switch (type) {
                case "pic":
                    fileType = FILE_TYPE_PIC;
                    break;
                case "video":
                    fileType = FILE_TYPE_VIDEO;
                    break;
                case "audio":
                    fileType = FILE_TYPE_AUDIO;
                    break;
                case "apk":
                    fileType = FILE_TYPE_APK;
                    break;
                case "zip":
                    fileType = FILE_TYPE_ZIP;
                    break;
                case "doc":
                    fileType = FILE_TYPE_DOC;
                    break;
                case "offline_pages":
                    fileType = FILE_TYPE_OFFLINE_PAGES;
                    break;
                default:
                    fileType = FILE_TYPE_OTHER;
                    break;
            }
        }
        return fileType;
    }

    public static void reportDownloadPopup(int action, boolean alt,
            boolean orientation, boolean isOpen, String fileName) {
        // Stays 0 unless the final action is below ACTION_10.
        int popupMode = 0;
        HashMap<String, String> data = new HashMap<String, String>();
        int popupType = alt ? POPUP_TYPE_ALT : POPUP_TYPE_NORMAL;
        int orientationCode = orientation ? POPUP_MODE_1 : POPUP_MODE_2;
        int fileType = getFileTypeCode(fileName);
        String name = getExtension(fileName);

        if (isOpen) {
            switch (action) {
                case 2:
                    action = ACTION_6;
                    break;
                case 3:
                    action = ACTION_7;
                    break;
                case 4:
                    action = ACTION_8;
                    break;
                default:
                    break;
            }
        }
        // Uses the action after the isOpen remapping. For example, action 3 with isOpen true
        // becomes 7, and with orientation true it reports popupmode 1.
        if (action < ACTION_10) {
            popupMode = orientationCode;
        } else {
            // For action 10 or above the file-related fields are blanked, so fileName has no
            // effect on the event.
            name = "0";
            fileType = 0;
            popupType = 0;
        }

        data.put("action", Integer.toString(action));// 当前操作行为
        data.put("popuptype", Integer.toString(popupType));
        data.put("popupmode", Integer.toString(popupMode));// 弹窗的样式
        data.put("filetype", Integer.toString(fileType));
        data.put("name", name);// 文件后缀
        data.put("version", "2");
        StatsReporter.reportEvent("armorfly_download_popup", data);
    }

    /**
     * Unlike DownloadFailStats, this keeps the dot and lowercases the result: "Song.MP3" gives
     * ".mp3", and "a.tar.gz" gives ".gz". Empty or dotless names give an empty string.
     */
    private static String getExtension(String fileName) {
        String ext;
        if (TextUtils.isEmpty(fileName)) {
            ext = "";
        } else {
            int lastDot = fileName.lastIndexOf(".");
            if (lastDot >= 0) {
                ext = fileName.substring(lastDot);
                ext = ext.toLowerCase();
            } else {
                ext = "";
            }
        }
        return ext;
    }
}
