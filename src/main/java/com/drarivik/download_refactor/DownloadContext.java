package com.drarivik.download_refactor;

import android.content.Context;

import com.drarivik.browser.KApplication;

/**
 * The context download pages open other pages from: the activity on top.
 */
public class DownloadContext {
    public static Context getContext() {
        return KApplication.getInstance().getTopContext();
    }
}
