package com.drarivik.download_refactor.handler;

import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server, with a HEAD request on its own thread, what a URL holds: its file name, content
 * type and length. The callback runs on that thread and is not called when the request fails.
 */
public class FetchUrlMimeType extends Thread {
    public interface Callback {
        void onMimeTypeFetched(String originalUrl, String fileName, String contentType, long contentLength);
    }

    private final String url;
    private final String cookie;
    private final String userAgent;
    private final Callback callback;

    public FetchUrlMimeType(String url, String cookie, String userAgent, Callback callback) {
        this.url = url;
        this.cookie = cookie;
        this.userAgent = userAgent;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            if (cookie != null && cookie.length() > 0) {
                c.setRequestProperty("Cookie", cookie);
            }
            if (userAgent != null && userAgent.length() > 0) {
                c.setRequestProperty("User-Agent", userAgent);
            }
            if (c.getResponseCode() / 100 != 2) {
                return;
            }
            String contentType = c.getContentType();
            if (contentType != null && contentType.indexOf(';') > 0) {
                contentType = contentType.substring(0, contentType.indexOf(';')).trim();
            }
            String fileName = URLUtil.guessFileName(url, c.getHeaderField("Content-Disposition"), contentType);
            String length = c.getHeaderField("Content-Length");
            callback.onMimeTypeFetched(url, fileName, contentType, length == null ? -1 : Long.parseLong(length.trim()));
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException covers a Content-Length that is not a number
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }
    }
}
