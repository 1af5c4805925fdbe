package com.drarivik.browser.push;

import android.content.Context;
import android.net.Uri;

import com.drarivik.browser.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A GET request to the push server: getBaseUrl() followed by the params as a query string.
 */
public abstract class UrlBuilderBase {

    protected Context context;
    protected Map<String, String> params = new LinkedHashMap<String, String>();

    protected UrlBuilderBase(Context context) {
        this.context = context;
    }

    protected abstract String getBaseUrl();

    private String build() {
        Uri.Builder builder = Uri.parse(getBaseUrl()).buildUpon();
        for (Map.Entry<String, String> param : params.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    /**
     * Sends the request on the calling thread, so callers run it off the UI thread. True when the
     * server answers 200.
     */
    public boolean send() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(build()).openConnection();
            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);
            int code = connection.getResponseCode();
            Logger.debug("UrlBuilderBase", "push report %s: %d", getBaseUrl(), code);
            return code == HttpURLConnection.HTTP_OK;
        } catch (Exception e) {
            Logger.debug("UrlBuilderBase", "push report failed: %s", e);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
