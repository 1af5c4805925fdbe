/*
 * Static network and encoding helpers: a device id returned only when Wi-Fi connection info can be
 * read, an MD5 hex digest, a blocking HTTP GET that returns the body text or null, and conversions
 * between bytes and hex text.
 */
package com.drarivik.browser.model.impl.manager;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.android.DeviceID;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class NetUtils {


    /**
     * Returns an empty string when reading connection info throws a SecurityException or an Error;
     * otherwise returns DeviceID.DevicecID(), not a value taken from the Wi-Fi info itself.
     */
    public static String getWifiDeviceId(Context context) {
        WifiInfo info = null;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            info = manager.getConnectionInfo();
        } catch (SecurityException e) {
            e.printStackTrace();
            info = null;
        } catch (Error e) {

        }
        return (info == null) ? "" : DeviceID.DevicecID();

    }

    /**
     * Hashes the bytes of orig in the platform default charset. If MD5 is unavailable the digest
     * falls back to a 16-byte array, so the result still has 32 hex characters.
     */
    public static String md5(String orig) {
        byte[] digest = null;
        try {
            MessageDigest saka = MessageDigest.getInstance("MD5");
            digest = saka.digest(orig.getBytes());
        } catch (NoSuchAlgorithmException exp) {
            digest = new byte[16];
        }
        return toHex(digest);
    }

    /**
     * timeout is applied in milliseconds to both connecting and reading. Returns null for any
     * status other than 200 and for any exception, which is swallowed; reader and connection are
     * closed in finally either way.
     */
    public static String httpGet(String urlString, String params, Proxy proxy, int timeout) {
        HttpURLConnection connection = null;
        BufferedReader rd = null;
        try {
            //创建URL
            URL url;
            if(TextUtils.isEmpty(params)){
                url = new URL(urlString);
            }else{
                url = new URL(urlString + "?" + params);
            }

            //创建联接
            if (proxy == null) {
                connection = (HttpURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection(proxy);
            }

            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setReadTimeout(timeout);
            connection.setConnectTimeout(timeout);
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                StringBuffer stringBuffer = new StringBuffer();
                rd = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"), 10240);
                String line;
                // Reading stops at end of stream or at the first empty line, and every kept line
                // gets a "\n", so a body of "a\nb" comes back as "a\nb\n".
                while (!TextUtils.isEmpty(line = rd.readLine())) {
                    stringBuffer.append(line).append("\n");
                }
                rd.close();
                return stringBuffer.toString();
            }
        } catch (Exception e) {
        } finally {
            if (rd != null) {
                try {
                    rd.close();
                } catch (Exception ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Masking with 0xFF turns negative bytes into 0..255 before formatting as two lowercase
     * digits, so -1 gives "ff" and 10 gives "0a".
     */
    public static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%1$02x", (b & 0xFF)));
        }
        return hex.toString();
    }

    /**
     * Each pair of hex digits is appended as its decimal value, for example "c0a8" gives
     * "192168". Input of odd length gives an empty string. Null input throws.
     */
    public static String hexToBytes(String data) {
        StringBuffer stringBuffer = new StringBuffer();
        if (data.length() % 2 == 0) {
            for (int i = 0; i < data.length() / 2; i++) {
                stringBuffer.append(Integer.parseInt(data.substring(i * 2, i * 2 + 2), 16));
            }
        }
        return stringBuffer.toString();
    }

}
