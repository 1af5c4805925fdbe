/*
 * Turns taps on download notifications into actions on tasks held by DownloadController. Once
 * registerActionReceiver subscribes it to two actions, onReceive either passes a task id to
 * handleTaskAction or opens the download screen and the browser. handleTaskAction branches on the
 * task's status and error code. Paths that start a transfer first pass checkSavePath, then resume
 * at once, go through startWhenNetworkReady, which weighs Wi-Fi against the Wi-Fi-only setting, or
 * go through restartTask, which asks with a dialog before downloading again. A task without
 * partial-download support gets a dialog instead of a pause or resume.
 */
package com.drarivik.download_refactor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.NotificationBarStats;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.utils.RandomUtils;
import com.drarivik.download_refactor.dialog.DownloadNotifier;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.toolkit.download.DownloadManagerHelper;

import java.io.File;

/**
 * 
 * 下载通知栏点击的广播接收器
 *
 */
public class DownloadStatusNotificationReceiver extends BroadcastReceiver {

    /**
     * 
     * 检查下载保存目录是否可用，不可用时提示
     * 
     * @param context 上下文
     * @param task 任务信息
     * @return 状态
     */
    private boolean checkSavePath(Context context , DownloadItemInfo task) {
        // Starts false, so an empty file path skips every check, shows no dialog and refuses the
        // task.
        boolean canDownload = false;
        String path = task.filePath;
        if(!RandomUtils.isEmpty(path)) {
            // Checks the folder that holds the file, not the file itself. If that fails, the
            // configured download folder is tried instead, and the dialog appears only when both
            // checks fail.
            path = new File(path).getParent();
            try {
                canDownload = DownloadTitleUtils.ensureDirectory(path , null, true);
                if(!canDownload){
                    String dir = PrefSettingsModel.getInstance().getDownloadFilePath();
                    if(dir != null 
                            && DownloadTitleUtils.ensureDirectory(dir, null, true)){
                        canDownload = true;
                    }
                }
            } catch (DownloadException e) {
                // A DownloadException from either check leaves canDownload false, so the dialog
                // below is still shown.
                e.printStackTrace();
            }
            if(!canDownload){
                DownloadManagerHelper.getInstance().showSaveDirUnavailableDialog(context);
            }
        }
        
        return canDownload;
    }

    /**
     * 
     * 注册广播接收器
     * 
     * @param context 上下文
     */
    public void registerActionReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.drarivik.intent.action.download_nofity_onclick");
        intentFilter.addAction("com.drarivik.intent.action.open_download_activity");
        // Until unregisterActionReceiver is called with the same context, broadcasts of either
        // action reach onReceive.
        context.registerReceiver(this, intentFilter);
    }

    /**
     * 
     * 处理通知栏中下载项的点击
     * 
     * @param context 上下文
     * @param downloadId 下载ID
     */
    public void handleTaskAction(Context context, long downloadId) {
        DownloadItemInfo task = DownloadController.getInstance().getTask(downloadId);
        // An unknown id is ignored and nothing is shown.
        if (task == null) {
            return;
        }
        // 是否支持分段下载
        boolean isPartialSupport = DownloadController.getInstance().isPartialSupported(downloadId);
        
        // Any status not listed below falls to default, and the tap does nothing.
        switch (task.status) {
            // 等待中
            case 1 :
                if (isPartialSupport) {
                    // 暂停
                    DownloadController.getInstance().pauseDownload(task.id);
                } else {
                    DownloadManagerHelper.getInstance().showResumeTipsDialog(KBrowserService.getInstance()
                            .getApplicationContext(), task);
                }
                break;

            // 下载中
            case 2 :
                // A running task with error code 3 is left alone and no statistic is reported. For
                // any other code it is paused, or the resume tips dialog appears when partial
                // download is unsupported.
                if (task.errorCode != 3) {
                    if (isPartialSupport) {
                        // 暂停
                        DownloadController.getInstance().pauseDownload(task.id);
                    } else{
                        DownloadManagerHelper.getInstance().showResumeTipsDialog(KBrowserService.getInstance()
                                .getApplicationContext(), task);
                    }
                    NotificationBarStats.reportNotification(3);
                }
                break;
                
            // 暂停状态
            case 4 :
                // With error code 11, 12 or 13 the task is paused again and not resumed. Any other
                // code passes checkSavePath first, then resumes at once off mobile data or goes
                // through startWhenNetworkReady on mobile, so the Wi-Fi-only setting applies.
                if (task.errorCode != 12 
                        && task.errorCode != 11
                        && task.errorCode != 13
                        ) {
                    // 开始或继续下载
                    NotificationBarStats.reportNotification(4);
                    if (checkSavePath(context, task)) {
                        if (!NetworkUtils.isMobileNetwork(context)) {
                            DownloadController.getInstance().resumeDownload(task.id);
                        }else{
                            startWhenNetworkReady(task);
                        }
                    }
                }else{
                    DownloadController.getInstance().pauseDownload(task.id);
                }
                
                break;

            // 完成
            case 8 :
                // Clears the notification before the download screen opens and the task is handed
                // to DownloadActions.
                DownloadNotifier.cancelNotification(downloadId);

                DownloadActivityLauncher.launch(context);
                DownloadActions.handleDownloadOpen(context, true, task);
                NotificationBarStats.reportNotification(5);
                break;

            // 失败
            case 16 :
                if (checkSavePath(context, task)) {
                    // Error 1008 always asks before downloading again. Off mobile data that is the
                    // redownload dialog directly; on mobile it goes through restartTask, which may
                    // show the mobile-data retry dialog instead.
                    if (task.errorCode == 1008) {
                        if (!NetworkUtils.isMobileNetwork(context)) {
                            DownloadManagerHelper.getInstance().showRedownloadDialog(KBrowserService
                                    .getInstance().getApplicationContext(), task);
                        } else {
                            // 重新下载
                            restartTask(task);
                        }
                    } else {
                        // Other failures resume at once off mobile data. On mobile, 1001 goes
                        // through restartTask and the remaining codes go through
                        // startWhenNetworkReady.
                        if (!NetworkUtils.isMobileNetwork(context)) {
                            DownloadController.getInstance().resumeDownload(task.id);
                        }else{
                            if (task.errorCode == 1003) {
                                // An empty URL falls through to the checks below instead of
                                // returning.
                                String url = task.url;
                                if(!RandomUtils.isEmpty(url)){
                                    DownloadManagerHelper.getInstance().showInvalidUrlDialog(task.id,url);
                                    return;
                                }
                            }
                            if (task.errorCode == 1001) {
                                restartTask(task);
                            } else {
                                startWhenNetworkReady(task);
                            }
                        }
                    }
                }
                break;
                
            default :
                break;
        }

    }

    /**
     * 
     * 根据当前网络继续下载或提示
     * 
     * @param task 下载项
     */
    public void startWhenNetworkReady(DownloadItemInfo task) {
        // The task reaches resumeOrCancel on Wi-Fi, and also on mobile when Wi-Fi-only is off or
        // NetworkStatusChecker allows this URL. The mobile-data dialog appears only when
        // Wi-Fi-only is on and the URL is not allowed.
        if (NetworkUtils.isWifiConnected(KApplication.getInstance()
                .getApplicationContext())) {
            resumeOrCancel(task);
        } else {
            if (PrefSettingsModel.getInstance().isWifiDownloadOnly()
                    && !NetworkStatusChecker.getInstance().isAllowedOnMobile(task.url)) {
                DownloadManagerHelper.getInstance().showMobileDataDialog(KBrowserService.getInstance()
                        .getApplicationContext() ,task);
            } else {
                resumeOrCancel(task);
            }
        }

    }

    /**
     * 
     * 取消接收器
     * 
     * @param context 上下文
     */
    public void unregisterActionReceiver(Context context) {
        // Android throws IllegalArgumentException if this receiver is not currently registered on
        // the context.
        context.unregisterReceiver(this);
    }

    /**
     * 
     * 恢复下载，不支持分段时提示
     * 
     * @param task 下载项
     */
    public void resumeOrCancel(DownloadItemInfo task) {
        // 是否支持分段下载
        boolean isPartialSupport = DownloadController.getInstance().isPartialSupported(task.id);
        // Without partial support no download call is made; the cannot-continue dialog is shown
        // for the task id instead.
        if (isPartialSupport) {
            // 恢复下载
            DownloadController.getInstance().resumeDownload(task.id);
        } else {
            DownloadManagerHelper.getInstance().showCannotContinueDialog(KBrowserService
                    .getInstance().getApplicationContext(), task.id);
        }
    }

    /**
     * 
     * 根据当前网络重新下载任务
     * 
     * @param task 下载项
     */
    public void restartTask(DownloadItemInfo task) {
        // Uses the same network checks as startWhenNetworkReady, but every path ends in a dialog,
        // so this method starts no download itself.
        if (NetworkUtils.isWifiConnected(KApplication.getInstance()
                .getApplicationContext())) {
            DownloadManagerHelper.getInstance().showRedownloadDialog(KBrowserService
                .getInstance().getApplicationContext(), task);
        } else {
            if (PrefSettingsModel.getInstance().isWifiDownloadOnly()
                    && !NetworkStatusChecker.getInstance().isAllowedOnMobile(task.url)) {
                DownloadManagerHelper.getInstance().showMobileDataRetryDialog(KBrowserService.getInstance()
                        .getApplicationContext(), task);
            } else {
                DownloadManagerHelper.getInstance().showRedownloadDialog(KBrowserService
                        .getInstance().getApplicationContext(), task);
            }
        }
        
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.drarivik.intent.action.download_nofity_onclick".equals(intent.getAction())) {
            if (intent.hasExtra("download_notification_status_key_id")) {
                // The id arrives as an int extra and is widened to long. The value -1, which
                // getIntExtra returns when the extra has another type, is ignored.
                int downloadId = intent.getIntExtra("download_notification_status_key_id" ,-1);
                if (downloadId != -1) {
                    handleTaskAction(context, downloadId);
                }
            }

        } else if ("com.drarivik.intent.action.open_download_activity".equals(intent.getAction())) {
            DownloadActivityLauncher.launch(context);
            KBrowserService.getInstance().openBrowserMain();

        }
    }
}
