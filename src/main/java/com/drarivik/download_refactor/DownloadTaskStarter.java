/*
 * Starts a download for one URL. `execute` first checks the save directory, free space and network
 * on the UI thread, then either calls `startDownload` or shows a save-confirmation dialog.
 * `startDownload` either shows a size dialog or checks the network and calls `startTask`.
 * Confirming that dialog stores the chosen name, clears `showSizeDialog` and calls `startDownload`
 * again, or first shows a mobile-network warning whose confirmation leads to the same call.
 * `startTask` picks a unique file name, hands the request to `DownloadController` and reports a
 * new-task event. The inner dialogs write the outer instance's fields, so their choices steer the
 * next `startDownload` call.
 */
package com.drarivik.download_refactor;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.model.impl.FileAccessChecker;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.dialog.BaseDownloadDialog;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusMonitor;
import com.drarivik.toolkit.download.DownloadManagerHelper;

import java.util.HashMap;

import org.chromium.base.ThreadUtils;

public class DownloadTaskStarter {
    private Context context;
    private Request request;
    private int tabId;

    private String url;
    String referer;
    String contentDisposition;
    String format;

    String fileName;
    String savePath;

    long fileSize;

    /**
     * While true, `startDownload` only shows `SaveConfirmDialog`. Confirming the dialog clears it
     * so the next call really starts the task.
     */
    boolean showSizeDialog = false;
    /**
     * When true at start time, the request is marked not controllable. Continuing past the
     * mobile-network dialog clears it.
     */
    boolean pauseAfterDialog = false;
    /**
     * Set only by continuing past the mobile-network dialog. It makes `startTask` call
     * `allowMobileData` and pass -1 instead of 6 as the allowed network types.
     */
    boolean resumeMode = false;

    /**
     * Static, so it is shared by every instance; it is rewritten just before each dialog that
     * shows it.
     */
    static String sizeText;

    /**
     * Written by the `SaveConfirmDialog` constructor (4 when `isAlter`, else 1) and sent with its
     * `WindowStats` reports.
     */
    private int dialogMode;

    public DownloadTaskStarter(Context context, Request request, String url,
                               String format, String contentDisposition, long fileSize,
                               String referer, boolean size, int tabId, String fileName) {
        this.context = context;
        this.request = request;
        this.url = url;
        this.format = format;
        this.referer = referer;
        this.contentDisposition = contentDisposition;
        this.fileSize = fileSize;
        // `generateFileName` reads `url`, `format` and `contentDisposition`, so those must already
        // be assigned above this line.
        this.fileName = fileName != null ? fileName : generateFileName();
        // Resolved from an empty string here; `checkSavePath` resolves it again from this value
        // before any use.
        this.savePath = FileAccessChecker.resolveSavePath("");
        this.showSizeDialog = size;
        this.tabId = tabId;
    }

    private void startDownload() {
        if (showSizeDialog) {
            // Zero or negative sizes are shown as the localized unknown-size text; positive byte
            // counts are formatted for display with the context.
            if (fileSize <= 0L) {
                sizeText = BrowserEngine.getAppContext().getResources().getString(R.string.dialog_size_unknow);
            } else {
                sizeText = Formatter.formatFileSize(context, fileSize);
            }
            new SaveConfirmDialog(this, fileName, new String[]{sizeText}, true).show();
        } else {
            // Returns before the request is touched when no network is available.
            if(!checkNetwork()){
                ToastHelper.show(context, R.string.download_detail_network_error);
                return;
            }
            if(pauseAfterDialog){
                request.setControllable(false);
            }
            // The tab animation is only set when a browser activity instance exists; otherwise the
            // task still starts.
            if(BrowserActivity.getInstance() != null) {
                BrowserActivity.getInstance().getMainController().setAnimationIndex(tabId);
            }
            startTask();
        }
    }

    /**
     * Fails only when the size is known (> 0) and not below the free space, and then also shows
     * `NoSpaceDialog`. For example, size 500 with 500 bytes free fails, while size 0 always
     * passes.
     */
    public static boolean hasEnoughSpace(Context context, String savePath, long fileSize) {
        boolean hasSuffic = true;
        if (fileSize > 0 && fileSize >= PathUtil.getAvailableSize(savePath)) {
            hasSuffic = false;
            new NoSpaceDialog(context).show();
        }
        return hasSuffic;
    }

    private boolean checkNetwork() {
        boolean networkUse = true;
        if (!NetworkStatusMonitor.getInstance().isNetworkAvailable()) {
            networkUse = false;
            ToastHelper.show(context, R.string.download_detail_network_error);
        }
        return networkUse;
    }

    private boolean ensureNetwork() {
        boolean useable = true;
        if (!checkNetwork()) {
            useable = false;
            ToastHelper.show(context, R.string.download_detail_network_error);
        }
        return useable;
    }

    /**
     * True only when the wifi-only preference is on and wifi is not connected.
     */
    private boolean shouldWarnMobile() {
        return PrefSettingsModel.getInstance().isWifiDownloadOnly() && !NetworkStatusMonitor.getInstance().isWifiConnected();
    }

    /**
     * Stores the resolved path back into `savePath`, so the space check and `startTask` use the
     * resolved value. Either a false result or a `DownloadException` shows the
     * unavailable-directory dialog and returns false.
     */
    private boolean checkSavePath() {
        boolean saveDirAvailable = true;
        savePath = FileAccessChecker.resolveSavePath(savePath);
        try {
            if (!DownloadTitleUtils.ensureDirectory(savePath, null, true)) {
                saveDirAvailable = false;
            }
        } catch (DownloadException e) {
            e.printStackTrace();
            saveDirAvailable = false;
        }
        if (!saveDirAvailable) {
            DownloadManagerHelper.getInstance().showSaveDirUnavailableDialog(context);
        }
        return saveDirAvailable;
    }

    private void startTask() {
        if (resumeMode) {
            NetworkStatusChecker.getInstance().allowMobileData(context, url);
        }
        request.setAllowedNetworkTypes(resumeMode ? -1 : 6);
        // The unique name may differ from `fileName` when a file already exists. The request gets
        // the unique name, while `fileName` keeps the user's choice.
        String realname = DownloadActivityLauncher.getUniqueFileName(fileName, savePath);
        try {
            request.setDestinationDirectory(savePath, realname);
        } catch (IllegalStateException e) {
            // A failure to set the destination ends here, before the request reaches
            // `DownloadController`.
            Toast.makeText(context, "USB storage unavailable", Toast.LENGTH_SHORT).show();
            return;
        }
        DownloadController.getInstance().startDownload(request);
        // When the name was changed, the tracked video-download name is replaced with the real
        // one. This happens only while the configured rating threshold is positive and the
        // download count is still below it.
        if (!fileName.equals(realname)) {
            PrefSettingsModel setting = PrefSettingsModel.getInstance();
            int minTime = CloudConfig.getInstance().getGpRating();
            if (minTime > 0 && setting.getVideoDownloadTimes() < minTime) {
                if (DebugLog.enabled) {
                    DebugLog.log("FIVE_STAR", " update name times 2 from " + fileName + " to " + realname);
                }
                setting.replaceVideoDownloadName(fileName, realname);
            }
        }
        // Url, referer, file name and format are added only when non-empty; the network type and
        // subtype are always added.
        HashMap<String, String> valueMap = new HashMap();
        valueMap.put("type", "1");
        if(!TextUtils.isEmpty(url)) {
            valueMap.put("download_url", url);
        }
        if(!TextUtils.isEmpty(referer)) {
            valueMap.put("download_referer", referer);
        }
        if(!TextUtils.isEmpty(fileName)) {
            valueMap.put("download_filename", fileName);
        }
        if(!TextUtils.isEmpty(format)){
            valueMap.put("format", format);
        }
        valueMap.put("network_type", NetworkStatusMonitor.getInstance().getNetworkType());
        valueMap.put("network_subtype", NetworkStatusMonitor.getInstance().getNetworkSubtype());
        UserBehaviorLogManager.reportWithParams("file_download","new_task", valueMap);
    }

    /**
     * Derives a raw name from the content disposition and the normalized URL, then formats it
     * together with `format`.
     */
    private String generateFileName() {
        String raw = UrlUtils.guessFileName(contentDisposition, UrlUtils.normalize(url), false);
        return UrlFormatter.formatFileName(url, raw, format, true);
    }

    /**
     * Mode 0 goes through `startDownload`, mode 1 opens the alternate confirmation dialog, and any
     * other mode does nothing after the checks. The checks short-circuit in order: space is
     * checked only if the path is usable, network only if space suffices. Each failure shows its
     * own message or dialog.
     */
    public void execute(final int mode) {
        if (TextUtils.isEmpty(url)) {
            Logger.log("DownloadManagerCheck", "params == null or url is empty!");
        } else {
            ThreadUtils.postOnUiThread(new Runnable() {
                public void run() {
                    if (!checkSavePath()
                            || !hasEnoughSpace(context, savePath, fileSize)
                            || !ensureNetwork()) {
                        return;
                    }
                    if (mode == 0) {
                        startDownload();
                    } else if (mode == 1) {
                        if (fileSize <= 0L) {
                            sizeText = BrowserEngine.getAppContext().getResources().getString(R.string.dialog_size_unknow);
                        } else {
                            sizeText = Formatter.formatFileSize(context, fileSize);
                        }
                        // Passing false gives `dialogMode` 1. `show` does not wait for the user,
                        // so the settings below are recorded right away whether or not the dialog
                        // is confirmed.
                        new SaveConfirmAltDialog(DownloadTaskStarter.this, fileName, new String[]{sizeText}, false).show();
                        PrefSettingsModel setting = PrefSettingsModel.getInstance();
                        setting.saveAddressBarVideoDownload(true);
                        int montTime = CloudConfig.getInstance().getGpRating();
                        if (montTime > 0 && setting.getVideoDownloadTimes() < montTime) {
                            if (DebugLog.enabled) {
                                DebugLog.log("FIVE_STAR", "xiutan dl " + fileName);
                            }
                            setting.addVideoDownloadName(fileName);
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds a fresh request that replaces the field, adds the cookies for `url` and the referer,
     * and goes straight to `startTask` without the checks done by `execute`. The report in
     * `startTask` still uses the `url` and `referer` fields, not these parameters.
     */
    public void startRequest(String url, String referer) {
        request = new Request(url);
        request.applyDefaults();
        String cookies = BrowserEngine.getInstance().getCoreEnv().getCookieManager().getCookie(url);
        request.addHeader("cookie", cookies);
        request.addHeader("Referer", referer);
        request.setReferer(referer);
        request.setTaskType(1);
        startTask();
    }

    /**
     * Inner class, so its handlers read and write the outer starter's fields and call its private
     * methods.
     */
    class SaveConfirmDialog extends BaseDownloadDialog {
        public SaveConfirmDialog(DownloadTaskStarter starter, String name, String[] option, boolean isAlter) {
            dialogType = 12;
            title = name;
            options = option;
            buttons = new String[]{getString(R.string.s_dialog_save), getString(R.string.cancel)};
            dialogMode = isAlter ? 4 : 1;
        }

        /**
         * Sends the given label under event 78, type 4.
         */
        private void isFileExists(String i) {
            UserBehaviorLogManager.reportWithLabel("78", "4", i);
        }

        @Override
        public void onChecked(int id, boolean[] selected) {

        }

        /**
         * Id 0 is Save: `value` becomes the file name and `showSizeDialog` is cleared so the next
         * `startDownload` starts the task instead of reopening the dialog. Id 1 does nothing, and
         * id 3 is only reported.
         */
        @Override
        public void onResult(int id, String value) {
            if (id == 0) {
                showSizeDialog = false;
                fileName = value;
                if (shouldWarnMobile()) {
                    new MobileNetworkDialog(DownloadTaskStarter.this).show();
                } else {
                    startDownload();
                }
            } else if (1 != id) {
                if (3 == id) {
                    WindowStats.reportWindow(3, 9, dialogMode);
                }
            }
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
            WindowStats.reportWindow(3, 8, dialogMode);
        }

        @Override
        public void prepare() {
            isFileExists("0");
        }
    }

    /**
     * Behaves like `SaveConfirmDialog`; only the dialog type differs.
     */
    class SaveConfirmAltDialog extends SaveConfirmDialog {
        public SaveConfirmAltDialog(DownloadTaskStarter starter, String name, String[] option, boolean isAlter) {
            super(starter, name, option, isAlter);
            dialogType = 11;
        }
    }

    /**
     * Shown after saving when `shouldWarnMobile` holds; continuing lets the download use mobile
     * data.
     */
    class MobileNetworkDialog extends BaseDownloadDialog {
        DownloadTaskStarter owner;

        public MobileNetworkDialog(DownloadTaskStarter starter) {
            owner = starter;
            dialogType = 1;
            title = getString(R.string.s_download_hint_mobile);
            options = null;
            buttons = new String[]{getString(R.string.s_download_lable_continue), getString(R.string.cancel)};
        }

        private void isFileExists(String i) {
            UserBehaviorLogManager.reportWithLabel("78", "3", i);
        }

        /**
         * Posts to the UI thread, clears `showSizeDialog` so `startDownload` skips the size
         * dialog, then starts the download.
         */
        private void retryStart() {
            ThreadUtils.postOnUiThread(new Runnable() {
                private DownloadTaskStarter owner;
                {
                    owner = MobileNetworkDialog.this.owner;
                }
                public void run() {
                    showSizeDialog = false;
                    startDownload();
                }
            });
        }

        @Override
        public void prepare() {
            WindowStats.reportWindow(5, 1, 5);
            isFileExists("0");
        }

        @Override
        public void onResult(int index, String text) {

        }

        /**
         * Index 0 (continue) clears `pauseAfterDialog`, sets `resumeMode` so `startTask` allows
         * mobile data, and restarts. Indices 1 and 3 are only reported.
         */
        @Override
        public void onChecked(int index, boolean[] checks) {
            if (index == 0) {
                pauseAfterDialog = false;
                resumeMode = true;
                isFileExists("1");
                retryStart();
                WindowStats.reportWindow(5, 4, 5);
            } else if (index == 1) {
                WindowStats.reportWindow(5, 3, 5);
            } else if (index == 3) {
                WindowStats.reportWindow(5, 9, 5);
            }
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
            WindowStats.reportWindow(5, 8, 5);
        }
    }

    /**
     * Static and independent of any starter: a single return button, with a report when it is
     * prepared.
     */
    static class NoSpaceDialog extends BaseDownloadDialog {

        private void reportShown(){
            UserBehaviorLogManager.reportWithLabel("78", "1", "0");
        }

        /**
         * Relies on the `BaseDownloadDialog` no-argument constructor, then fills in the same title
         * and button as the context constructor.
         */
        public NoSpaceDialog() {
            initDialog();
        }

        public NoSpaceDialog(Context context) {
            super(context);
            initDialog();
        }

        @Override
        public void onChecked(int id, boolean[] selected) {

        }

        @Override
        public void onResult(int id, String value) {
        }

        @Override
        public void onDialogCanceled(DialogInterface dialog) {
        }

        @Override
        public void prepare() {
            reportShown();
        }


        public void initDialog(){
            dialogType = 0;
            title = getString(R.string.s_download_hint_sd_card_no_space);
            options = null;
            buttons = new String[]{getString(R.string.btn_download_return)};
        }
    }

}
