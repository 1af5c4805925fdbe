/*
 * Reports a finished download's duration, throughput and size, together with the active network
 * class and a file category derived from the URL. The rate is computed from the raw inputs first.
 * Only then are time and size scaled down and floored at 1 for their own fields.
 */
package com.drarivik.browser.stats;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.utils.FileUtils;

import java.util.HashMap;

/**
 * 下载性能统计
 *
 */
public class DownloadRateStats {

    /**
     * Maps the active connection to the codes in reportDownloadRate's doc: Wi-Fi 1, LTE 2, the
     * listed 3G subtypes 3 and the listed 2G subtypes 4. No active network, other transports and
     * unlisted mobile subtypes give 5.
     */
    private static int getNetworkType(Context context) {
        int networkType = 5;
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (null != networkInfo) {
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    networkType = 1;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    switch (networkInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP: {
                            networkType = 3;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_LTE: {
                            networkType = 2;
                            break;
                        }
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_IDEN: {
                            networkType = 4;
                            break;
                        }
                        default: {
                            networkType = 5;
                        }
                    }
                    break;

                default:
                    networkType = 5;
                    break;
            }
        }
        return networkType;
    }

    /**
     * Uses the same code table as the doc below. "apk" keeps the initial 4, and unknown categories
     * give 7.
     */
    public static int getFileCategory(String fileName) {
        int fileType = 4;
        String type = FileUtils.getFileCategory(fileName);
        switch (type) {
            case "apk":
                break;
            case "doc":
                fileType = 6;
                break;
            case "audio":
                fileType = 3;
                break;
            case "pic":
                fileType = 1;
                break;
            case "video":
                fileType = 2;
                break;
            case "zip":
                fileType = 5;
                break;
            case "other":
                fileType = 7;
                break;
            case "offline_pages":
                fileType = 8;
                break;
            default:
                fileType = 7;
                break;
        }
        return fileType;
    }

    /**
     * 文件类型：1：图片；2：视频；3：音频；4：apk；5：压缩包；6：文档；7：其他；8：离线网页
     * 网络类型为：1：wifi；2：4g；3：3g；4：2g；5：unknown
     *
     */
    public static void reportDownloadRate(int action, long time,
            long fileSize, String url) {
        // This is computed before the conversions below, which would lose precision. With time in
        // milliseconds and size in bytes, the result is KB per second: 2,048,000 bytes over 4,000
        // ms gives 2,048,000,000 / 4,096,000 = 500. A zero time sends a rate of 0 instead of
        // dividing.
        long download_rate = time != 0 ? (fileSize * 1000) / (1024 * time) : 0;
        // Whole seconds, rounded down; anything under one second is reported as 1.
        time = time / 1000;
        time = time > 0 ? time : 1;
        // Whole KB, rounded down; files under 1,024 bytes report 1.
        fileSize = fileSize / 1024;
        fileSize = fileSize > 0 ? fileSize : 1;

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("action", Integer.toString(action));
        data.put("download_time", Long.toString(time));
        data.put("download_rate", Long.toString(download_rate));
        data.put("file_size", Long.toString(fileSize));
        data.put("net_type", Integer.toString(getNetworkType(KApplication.getInstance().getApplicationContext())));
        // Both the category and the name are derived from the URL, not from a separate file name.
        data.put("filetype", Integer.toString(getFileCategory(url)));
        data.put("name", getFileName(url));
        StatsReporter.reportEvent("armorfly_download_rate", data);
    }

    public static String getFileName(String url) {
        String fileName = "";
        if (url != null) {
            Uri uri = Uri.parse(url);
            if (uri != null) {
                fileName = uri.getLastPathSegment();
            }
        }
        return fileName;
    }
}
