package com.drarivik.download_refactor.netstatus_manager;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KBrowserService;
import com.drarivik.download_refactor.db.DownloadProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ks.cm.antivirus.common.utils.ProcessUtils;

/**
 * Which downloads may use mobile data while "Wi-Fi only" is on: those whose request allows the
 * mobile network, and those whose URL the user let through on mobile.
 */
public class NetworkStatusChecker {
    private static final String PREFS = "download_network";
    private static final String KEY_URLS = "mobile_allowed_urls";
    private static NetworkStatusChecker instance;
    private final Set<String> allowedUrls = new LinkedHashSet<String>();
    private boolean loaded;

    public static synchronized NetworkStatusChecker getInstance() {
        if (instance == null) {
            instance = new NetworkStatusChecker();
        }
        return instance;
    }

    /**
     * True when the request's network flags include mobile (bit 1; -1 allows every network).
     */
    public boolean isNetworkAllowed(int allowedNetworkTypes) {
        return (allowedNetworkTypes & 1) != 0;
    }

    public synchronized boolean isAllowedOnMobile(String url) {
        load(BrowserEngine.getAppContext());
        return url != null && allowedUrls.contains(url);
    }

    /**
     * Lets the download with this URL use mobile data. In the main process the list is also handed
     * to the download service, which runs the transfers.
     */
    public synchronized void allowMobileData(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        load(context);
        allowedUrls.add(url);
        save(context);
        if (ProcessUtils.isMainProcess(context)) {
            Intent intent = new Intent("SET_ALLOW_MOBILE_DOWNLOAD_URL");
            intent.setComponent(new ComponentName(context, KBrowserService.class));
            intent.putExtra("put_value", TextUtils.join("\n", allowedUrls));
            try {
                context.startService(intent);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Replaces the list with urlList (one URL a line), as sent by the main process.
     */
    public synchronized void setAllowMobileDownloadUrls(Context context, String urlList) {
        loaded = true;
        allowedUrls.clear();
        if (!TextUtils.isEmpty(urlList)) {
            allowedUrls.addAll(Arrays.asList(urlList.split("\n")));
        }
        save(context);
    }

    /**
     * The ids of the downloads the current network allows: all of them on Wi-Fi, else those
     * allowed on mobile.
     */
    public synchronized List<Long> getTaskIds() {
        load(BrowserEngine.getAppContext());
        if (NetworkStatusMonitor.getInstance().isWifiConnected()) {
            return DownloadProvider.getInstance().queryIds(null);
        }
        return DownloadProvider.getInstance().queryIds(new ArrayList<String>(allowedUrls));
    }

    private void load(Context context) {
        if (!loaded) {
            loaded = true;
            String urls = prefs(context).getString(KEY_URLS, "");
            if (!TextUtils.isEmpty(urls)) {
                allowedUrls.addAll(Arrays.asList(urls.split("\n")));
            }
        }
    }

    private void save(Context context) {
        prefs(context).edit().putString(KEY_URLS, TextUtils.join("\n", allowedUrls)).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
