/*
 * Connection checks forward to the NetworkUtil class. getNetworkType combines two of them into the
 * three constants. upload builds a single-part multipart/form-data body by hand: a part header,
 * the file's raw bytes streamed in 8 KB chunks, then the closing delimiter. The result is true or
 * false, with failures logged and never thrown.
 */
package com.drarivik.browser.utils;

import android.content.Context;

import com.alterel.security.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Connectivity checks of the browser, over com.alterel.security.util.NetworkUtil, and the crash
 * file upload.
 */
public class NetworkUtils {
    /** getNetworkType/getNetworkState: no connection. */
    public static final int NETWORK_NONE = -1;
    /** getNetworkType/getNetworkState: a mobile (or other non Wi-Fi) connection. */
    public static final int NETWORK_MOBILE = 0;
    /** getNetworkType/getNetworkState: Wi-Fi. */
    public static final int NETWORK_WIFI = 1;

    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtil.isNetworkAvailable(context);
    }

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtil.isNetworkConnected(context);
    }

    public static boolean isWifi(Context context) {
        // isWifi and isWifiConnected make the same check.
        return NetworkUtil.isWiFiActive(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkUtil.isWiFiActive(context);
    }

    public static boolean isMobileNetwork(Context context) {
        return NetworkUtil.isMobileNetwork(context);
    }

    /** 1 for Wi-Fi, 0 for any other connection, -1 when there is none. */
    public static int getNetworkType(Context context) {
        // Connectivity is checked first, so the Wi-Fi answer only decides between 1 and 0 once a
        // connection exists.
        if (!NetworkUtil.isNetworkConnected(context)) {
            return NETWORK_NONE;
        }
        return NetworkUtil.isWiFiActive(context) ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    public static int getNetworkState(Context context) {
        return getNetworkType(context);
    }

    /**
     * Posts the file as multipart/form-data field {@code field} with file name {@code fileName}.
     * True when the server answers 200.
     */
    public static boolean upload(String field, String fileName, String url, File file) {
        // The boundary is the current time in hex; for example 1000 ms gives "----3e8".
        String boundary = "----" + Long.toHexString(System.currentTimeMillis());
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connect wait is capped at 15 s and each read, including waiting for the response
            // code, at 30 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            // The part header ends with a blank line; the bytes that follow are the file content
            // as is.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field
                    + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                    .getBytes("UTF-8"));
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The delimiter ending in "--" marks the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            // Only status 200 counts as success; 201, a redirect or an error status give false.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException | RuntimeException e) {
            Logger.e("NetworkUtils", "upload failed: " + e);
            return false;
        } finally {
            // The file stream is closed on every path, and disconnect releases the connection even
            // after a failure.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
