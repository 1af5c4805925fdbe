/*
 * run is the entry point. It turns the url string into an UpdateInfo, drives DownloadFile with
 * this object as its observer, and ends by calling observer.onFinished whether or not an exception
 * occurred. The download-observer methods only record outcome statistics, and onProgress always
 * lets the download continue.
 */
package com.drarivik.browser.data_manage.manager.update;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.cmb_update.DownloadFile;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.HashUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 解析服务器返回的结果，<br />
 * JSON的格式为：<br />
 * <p/>
 * <pre>
 *     {
 *     path : "download url",
 *     size: "文件大小",
 *     md5: "文件md5"
 *     }
 * </pre>
 * <p/>
 * 并完成下载和md5校验，执行回调<br />
 */
public class UpdateFile implements DownloadFile.Observer, Runnable {

    public static interface IObserver {

        public void onFinished(boolean ok, String path);

    }

    private UpdateInfo info;
    private int moduleIndex;
    private String url;
    private IObserver observer;

    UpdateFile(int moduleIndex, String url, IObserver observer) {
        this.moduleIndex = moduleIndex;
        this.url = url;
        this.observer = observer;
    }

    /**
     * Missing or JSON-null keys are skipped, leaving path and md5 null and size 0. A body whose
     * top-level value is not an object throws here, and run treats that as failure.
     */
    private UpdateInfo parseInfo(String body) throws JSONException {
        JSONObject dataObject = (JSONObject) new JSONTokener(body).nextValue();
        if (dataObject == null) {
            return null;
        }

        UpdateInfo info = new UpdateInfo();

        if (!dataObject.isNull("path")) {
            info.path = dataObject.getString("path");
        }
        if (!dataObject.isNull("size")) {
            info.size = dataObject.getLong("size");
        }
        if (!dataObject.isNull("md5")) {
            info.md5 = dataObject.getString("md5");
        }
        return info;
    }

    /**
     * Builds the app data dir plus update/<module>/, creating the directories if they are absent,
     * then appends <module>.temp. For moduleIndex 1 with "/" as the separator, that is
     * <dataDir>update/search_engine/search_engine.temp. An index past MODULES throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getTempPath(int moduleIndex) {
        String result = AppRuntimeUtils.getAppDataDir(BrowserEngine
                .getAppContext())
                + String.format("update%s%s%s", File.separator,
                IUpdateHandler.MODULES[moduleIndex], File.separator);
        File dirFile = new File(result);

        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        return result + IUpdateHandler.MODULES[moduleIndex] + ".temp";
    }

    /**
     * Succeeds only if DownloadFile reports success and the temp file's MD5 matches; either
     * failure logs a warning and returns false.
     */
    private boolean download(UpdateInfo info) throws IOException {
        String tempPath = getTempPath(moduleIndex);
        if (!DownloadFile.download(info.path, tempPath, this)) {
            Logger.warn("UpdateFile", "download fail!");
            return false;
        }
        if (!verifyMd5(tempPath, info.md5)) {
            Logger.warn("UpdateFile", "md5 fail!");
            return false;
        }

        return true;
    }

    private boolean verifyMd5(String path, String downloadMd5)
            throws IOException {
        File file = new File(path);

        // Exact, case-sensitive string comparison; if the server gave no md5, downloadMd5 is null
        // and the check fails.
        return HashUtils.md5(file).equals(downloadMd5);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onFinished(boolean ok, int code, String message) {
        if (!ok) {
            Logger.warn("UpdateFile", "%d,%s", code, message);
        }
        HashMap<String, String> userdata = new HashMap<String, String>();
        userdata.put("module", IUpdateHandler.MODULES[moduleIndex]);
        userdata.put("result", ok ? "1" : "0");
        userdata.put("url", info.path);
        // 0 means Wi-Fi, 1 another available network and 2 no network.
        userdata.put(
                "net",
                String.valueOf(NetworkUtils.isNetworkAvailable(BrowserActivity
                        .getInstance()) ? (NetworkUtils
                        .isWifi(BrowserActivity.getInstance()) ? 0 : 1) : 2));
        userdata.put("err", message);
        UserBehaviorLogManager.reportWithParams("85", "6", userdata);
    }

    @Override
    public boolean onProgress(long position) {
        return true;
    }

    @Override
    public void run() {
        boolean ok = false;
        try {
            // The url string given to the constructor is the text parsed here as the JSON
            // description.
            info = parseInfo(url);
            if (info != null) {
                ok = download(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("UpdateFile", "%s", e.toString());
        }

        // Called on failure too, with the same temp path, so the observer must check ok before
        // using the file.
        observer.onFinished(ok, getTempPath(moduleIndex));
    }
}
