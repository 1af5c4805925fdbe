package com.drarivik.browser.webdata;

import android.text.TextUtils;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.utils.DeviceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * User agents to use for particular sites, read from the "uas" data directory (the one that the
 * "uas" updater clears). Each line of each file there is "host<TAB>user agent".
 */
public class SiteUserAgentStore {

    private static SiteUserAgentStore instance;

    private final Map<String, String> userAgents = new HashMap<String, String>();

    private SiteUserAgentStore() {
        File externalDir = DeviceUtils.getExternalDir(BrowserEngine.getAppContext());
        File[] files = externalDir == null ? null : new File(externalDir, "uas").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    load(file);
                }
            }
        }
    }

    /**
     * Built on first use; UserAgentManager.reset picks up a store built later.
     */
    public static synchronized SiteUserAgentStore getInstance() {
        if (instance == null) {
            instance = new SiteUserAgentStore();
        }
        return instance;
    }

    private void load(File file) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab > 0) {
                    userAgents.put(line.substring(0, tab).trim().toLowerCase(), line.substring(tab + 1).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Null when the host has no entry.
     */
    public String getUserAgent(String host) {
        if (TextUtils.isEmpty(host)) {
            return null;
        }
        return userAgents.get(host.toLowerCase());
    }
}
