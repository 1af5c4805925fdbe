/*
 * Turns a download that the web view starts into a started task. startDownload works out the file
 * name and MIME type, then picks the dialog by type. The dialog calls back into startDownloadTask
 * or startDownloadTaskWithState, which build the Request and hand it to DownloadTaskStarter. The
 * user agent saved by startDownload is used by that later call, so startDownload must run first
 * for the header to be sent.
 */
package com.drarivik.download_refactor.handler;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.MainController;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.download_refactor.DownloadTaskStarter;
import com.drarivik.download_refactor.Request;
import com.drarivik.download_refactor.dialog.DownloadDialogs;
import com.drarivik.download_refactor.dialog.DownloadPopupHelper;

/**
 * Takes a download the web view starts: video and audio get the download-or-play dialog, anything
 * else the download prompt at the bottom; confirming either starts the task through
 * DownloadTaskStarter.
 */
public class DownloadHandler {
    private final MainController controller;
    /**
     * Set on each startDownload and read when the task starts; the most recent call wins.
     */
    private String userAgent;

    public DownloadHandler(MainController controller) {
        this.controller = controller;
    }

    public void startDownload(Activity activity, String url, String userAgent, String referer, boolean incognito) {
        // With no content disposition or MIME type, and a length of 0.
        startDownload(activity, url, userAgent, null, null, 0, referer, incognito);
    }

    public void startDownload(Activity activity, String url, String userAgent, String contentDisposition,
                              String mimeType, long contentLength, String referer, boolean incognito) {
        // An empty or null url does nothing, and no dialog is shown.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!(activity instanceof BrowserActivity)) {
            // Dialogs need a BrowserActivity, so any other activity is swapped for the running
            // instance.
            activity = BrowserActivity.getInstance();
        }
        this.userAgent = userAgent;
        String fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        if (TextUtils.isEmpty(mimeType)) {
            // The type comes from the guessed name's extension, e.g. "clip.mp4" gives extension
            // "mp4" and "video/mp4"; an unknown extension leaves mimeType null and takes the
            // prompt branch.
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(fileName));
        }
        String saveDir = AlbumStorage.getStorageDir();
        if (mimeType != null && (mimeType.startsWith("video/") || mimeType.startsWith("audio/"))) {
            // Only one media dialog at a time; a second media download while it is showing is
            // dropped.
            if (!DownloadDialogs.MediaDownloadDialog.isShowing) {
                new DownloadDialogs.MediaDownloadDialog(this, activity, url, fileName, saveDir, mimeType,
                        contentLength, referer, incognito).show();
            }
        } else {
            DownloadPopupHelper.show(this, activity, url, fileName, saveDir, mimeType, contentLength,
                    referer, incognito);
        }
    }

    public void startDownloadTask(Activity activity, String url, String fileName, String saveDir,
                                  String mimeType, long size, String referer, boolean incognito,
                                  boolean showSize, String name) {
        // Starts the animation from the home state.
        startDownloadTaskWithState(activity, url, fileName, saveDir, mimeType, size, referer, incognito,
                showSize, MainController.HOME_STATE, name);
    }

    /**
     * name, when given, replaces fileName (the media dialog lets the user edit it); state is the
     * tab the download animation starts from.
     */
    public void startDownloadTaskWithState(Activity activity, String url, String fileName, String saveDir,
                                           String mimeType, long size, String referer, boolean incognito,
                                           boolean showSize, int state, String name) {
        Request request;
        try {
            request = new Request(Uri.parse(url));
        } catch (IllegalArgumentException e) {
            // An unparsable url is logged and no task is started.
            e.printStackTrace();
            return;
        }
        request.setMimeType(mimeType);
        request.setReferer(referer);
        // Sent only when the preceding startDownload supplied a non-empty user agent.
        if (!TextUtils.isEmpty(userAgent)) {
            request.addHeader("User-Agent", userAgent);
        }
        // Cookies come from the browser's own cookie store so the request is sent with the page's
        // session.
        String cookies = BrowserEngine.getInstance().getCoreEnv().getCookieManager().getCookie(url);
        if (!TextUtils.isEmpty(cookies)) {
            request.addHeader("Cookie", cookies);
        }
        new DownloadTaskStarter(activity, request, url, mimeType, null, size, referer, showSize, state,
                TextUtils.isEmpty(name) ? fileName : name).execute(0);
    }
}
