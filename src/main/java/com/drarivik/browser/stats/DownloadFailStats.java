/*
 * Reports a failed download with the URL, its file extension, the downloaded and total sizes and a
 * failure code. URL and extension are clipped so field lengths stay bounded.
 */
package com.drarivik.browser.stats;

import android.text.TextUtils;

import com.drarivik.browser.StatsReporter;

import java.util.HashMap;

/**
 * Statics: Download Fail
 */
public class DownloadFailStats {

    /**
     * 获取文件后缀名(不包括点)
     */
    public static String getFileExtension(String url) {
        if (url != null) {
            int indexD = url.lastIndexOf('.');
            if (indexD != -1) {
                url = url.substring(indexD + 1);
            }
        } else {
            url = "";
        }
        return url;
    }

    public static void reportDownloadFail(String url, int downloaded, int total, int failCode) {
        HashMap<String, String> data = new HashMap<String, String>();
        if (!TextUtils.isEmpty(url)) {
            // the extension is taken from the full url, before truncation
            String ext = getFileExtension(url);
            // The URL keeps at most 128 characters and the extension at most 20.
            url = url.length() > 128 ? url.substring(0, 128) : url;
            if (!TextUtils.isEmpty(ext)) {
                ext = ext.length() > 20 ? ext.substring(0, 20) : ext;
            } else {
                ext = "";
            }
            data.put("types", ext);// 文件名后缀
        } else {
            data.put("types", "");// 文件名后缀
            url = "";
        }
        data.put("url", url);
        data.put("downloaded", Integer.toString(downloaded));// 已下载的大小
        data.put("total", Integer.toString(total));// 文件总大小
        data.put("reason", Integer.toString(failCode));// 失败原因码
        StatsReporter.reportEvent("armorfly_browsing_download_fail", data);
    }
}
