package com.drarivik.base.ui;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import com.drarivik.browser.view.impl.UploadHandler;

/**
 * Starts the file chooser for a web page's file input. The request's UploadHandler is kept in
 * com.drarivik.base.store.ObjectFileStore until the chooser's result arrives; while it is open,
 * further requests go to the same handler (which ignores them).
 */
public class ObjectFileStore {

    private static UploadHandler handlerFor(Activity activity) {
        UploadHandler handler = com.drarivik.base.store.ObjectFileStore.getUploadHandler();
        if (handler == null) {
            handler = new UploadHandler(activity);
            com.drarivik.base.store.ObjectFileStore.setUploadHandler(handler);
        }
        return handler;
    }

    public static void showFileChooser(Activity activity, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        handlerFor(activity).openFileChooser(callback, params.createIntent());
    }

    public static void openFileChooser(Activity activity, ValueCallback<Uri> callback, String acceptType,
            String capture) {
        handlerFor(activity).openFileChooserLegacy(callback, acceptType == null ? "" : acceptType, capture);
    }
}
