/*
 * Turns download lifecycle callbacks into custom RemoteViews notifications, one per task, posted
 * under the task id plus 4096. Each posting callback returns early when download notifications are
 * disabled in settings. Otherwise it fetches the task from DownloadController, builds a fresh
 * notification with buildNotification, lets an apply*State helper set the status icon, the two
 * text lines and one of three progress bars, and then posts it. Instance state is a map of first
 * post times, which keeps the timestamp steady across progress updates, and a five-sample speed
 * window that each status change clears. The static task list set by onTasksLoaded is what
 * cancelAll walks.
 */
package com.drarivik.download_refactor.dialog;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.armorfly.premium.R;
import com.google.common.collect.Maps;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.DownloadActions;
import com.drarivik.browser.stats.NotificationBarStats;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.download_refactor.DownloadActivityLauncher;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.DownloadItemInfo;
import com.drarivik.download_refactor.DownloadTitleUtils;
import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.dinterface.IDownloadObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.chromium.base.ApiCompatibilityUtils;

public class DownloadNotifier implements IDownloadObserver {
    /**
     * The no-argument constructor keeps this application context; the other constructor replaces
     * it.
     */
    private Context context = KApplication.getInstance().getApplicationContext();
    /**
     * Keyed by the task id as a decimal string. It holds the when value of the first post so later
     * progress posts reuse it, and onTasksRemoved drops the entry.
     */
    private final HashMap<String, Long> whenByTaskId = Maps.newHashMap();
    /**
     * Holds at most five recent speeds. It is guarded by this instance's monitor, because
     * onStatusChanged clears it and averageSpeed appends to it.
     */
    private LinkedList<Long> speedSamples = new LinkedList<>();
    static NotificationManager notificationManager = (NotificationManager)
            KApplication.getInstance().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Held by reference from onTasksLoaded. cancelAll does nothing until it has been called.
     */
    private static ArrayList<DownloadItemInfo> tasks;
    /**
     * Checks the build host string only. On a match, buildNotification uses the platform download
     * icons instead of the app icon.
     */
    private static final boolean isCustomRom = Build.HOST != null && (Build.HOST.toLowerCase().contains("cyanogenmod") || Build.HOST.toLowerCase().contains("exodus"));

    public DownloadNotifier() {
    }

    public DownloadNotifier(Context context) {
        this.context = context;
    }

    @Override
    public void onTasksLoaded(ArrayList<DownloadItemInfo> tasks) {
        // Stores the list itself, so later changes made to it by the caller are seen by cancelAll.
        DownloadNotifier.tasks = tasks;

    }
    @Override
    public void onTaskAdded(boolean isIncognito, long taskId, DownloadItemInfo downloadTask) {
        if (downloadTask != null) {
            // Reuses the status path with the task's own status and error code. The stat is
            // reported even when notifications are disabled, because only onStatusChanged checks
            // that setting.
            onStatusChanged(taskId, downloadTask.status, downloadTask.errorCode);
            NotificationBarStats.reportNotification(1);
        }

    }

    @Override
    public void onTasksRemoved(boolean isIncognito, long[] taskIds) {
        int N = taskIds.length;
        for (int i = 0; i < N; i++) {
            // Uses the same id mapping as posting, so each removed task's notification is
            // dismissed.
            notificationManager.cancel(notificationId(taskIds[i]));


            String key = Long.toString(taskIds[i]);
            if(whenByTaskId.containsKey(key)) {
                whenByTaskId.remove(key);
            }
        }
    }

    @Override
    public DownloadCallback getCallback(long id) {
        // Returns no callback for any id.
        return null;
    }

    /**
     * Cancels only the tasks in the last list passed to onTasksLoaded. Null entries are skipped.
     */
    public static void cancelAll() {
        if (tasks != null) {
            for (DownloadItemInfo task : tasks) {
                if (task != null) {
                    cancelNotification(task.id);
                }
            }
        }
    }

    /**
     * For example, task 5 maps to notification id 4101.
     */
    public static void cancelNotification(long id) {
        notificationManager.cancel(notificationId(id));
    }

    @Override
    public void onTaskProgress(long taskId, long progress, long size, long downloadSpeed) {
        if (PrefSettingsModel.getInstance().isDownloadNotificationDisabled()) {
            return;
        }

        String taskid = Long.toString(taskId);
        long time = 0;
        DownloadItemInfo task = DownloadController.getInstance().getTask(taskId);
        if(task != null) {
            // Built before the byte counts are written. buildNotification reads only the status,
            // path and id, so the order does not change the result.
            Notification notification = buildNotification(task);
            // Writes the new counts into the task returned by the controller, so the progress,
            // size and remaining-time values computed next use them.
            task.currentBytes = progress;
            task.totalBytes = size;
            applySpeedState(notification, task, downloadSpeed);

            // The first post stores the fresh when value. Later posts replace the new timestamp
            // with the stored one, so the notification keeps its original time.
            if (this.whenByTaskId.containsKey(taskid)) {
                time = whenByTaskId.get(taskid);
            }
            else {
                time = notification.when;
                whenByTaskId.put(Long.toString(taskId), time);
            }
            notification.when = time;
            notificationManager.notify(notificationId(task.id), notification);
        }
    }

    @Override
    public void onTaskDetailChanged(long taskId, int errorCode, String errorMsg, long fileSize) {
        if (PrefSettingsModel.getInstance().isDownloadNotificationDisabled()) {
            return;
        }

        DownloadItemInfo task = DownloadController.getInstance().getTask(taskId);
        if(task != null) {
            Notification notification = buildNotification(task);

            // Here the detail error code is used as the status code for the finished layout;
            // onStatusChanged passes safeStatus instead.
            applyFinishedState(notification, errorCode,taskId,task);
            // The virus status is sent only for APK tasks whose file still exists, and only when
            // errorCode is 3.
            if (DownloadActions.isApkFile(task)&& new File(task.filePath).exists()) {
                // 3: the file was reported as a virus
                if (errorCode == 3) {
                    KBrowserService.getInstance().sendVirusStatus(task,false);
                }
            }
            notificationManager.notify(notificationId(task.id), notification);

        }
    }

    @Override
    public void onStatusChanged(long taskId, int status, int errCode) {
        if (PrefSettingsModel.getInstance().isDownloadNotificationDisabled()) {
            return;
        }
        Notification notification;
        long time;
        DownloadItemInfo task = DownloadController.getInstance().getTask(taskId);
        if(task != null){
            notification = buildNotification(task);
            // Sets the file-type icon from the path category, falling back to the MIME category.
            setTypeIcon(notification,task);
            // Each status change restarts speed averaging, so samples from before a pause or
            // resume do not carry over.
            synchronized (this) { speedSamples.clear(); }
             switch (status) {
                    case 1:
                        applyWaitingState(notification, task);
                        break;
                    case 2:
                        // Status 2 shows the running bar. Error code 3 shows a "pausing" text with
                        // the progress line, while any other code shows the speeding text and
                        // hides the progress line.
                        setProgress(notification, 2, (int) task.getProgress(), false);

                        switch (task.errorCode) {
                            case 3:
                                setStatusIcon(notification, View.VISIBLE, 4);
                                setNotificationText(notification, View.VISIBLE, context.getString(R.string.download_detail_pause_conducting),
                                        R.color.notification_text_color);
                                setTextView(notification, View.VISIBLE, DownloadActivityLauncher.formatProgress(task.totalBytes, task.currentBytes),R.color.notification_text_color);
                                break;
                            default:
                                setStatusIcon(notification, View.VISIBLE, 2);
                                setNotificationText(notification, View.VISIBLE, context.getString(R.string.download_detail_speeding),R.color.notification_text_color);
                                setTextView(notification, View.GONE, DownloadActivityLauncher.formatProgress(task.totalBytes, task.currentBytes),R.color.notification_text_color);
                                break;
                        }
                        time = notification.when;
                        // Overwrites any stored time, so progress posts after this status change
                        // use this post's timestamp.
                        whenByTaskId.put(Long.toString(taskId), time);
                    break;
                    case 4:
                        applyDownloadingState(notification, task);
                        // Must follow applyDownloadingState. For codes other than 12, 13 and 1006,
                        // it replaces the error bar with the paused bar and shows the pause text.
                        getStatusText(notification, task, errCode);
                        break;
                    case 8:
                        // The finished layout gets task.safeStatus as its status code, which
                        // decides between the done text and the warning texts.
                        applyFinishedState(notification,task.safeStatus, taskId,task);
                        break;
                    case 16:
                        applyCompletedState(notification, task);
                        // Runs after applyCompletedState so the failure text is drawn over the
                        // same layout.
                        getErrorText(notification, errCode);
                        break;
                    default:
                        // Any other status posts nothing.
                        return;
             }

        } else {
            return;
        }


        notificationManager.notify(notificationId(task.id), notification);
    }

    private static int notificationId(long taskId) {
        // The cast keeps only the low 32 bits of the id before 4096 is added.
        return (int) taskId + 4096;
    }

    private Notification buildNotification(DownloadItemInfo task) {
        NotificationCompat.Builder builder;
        Notification notification;

        // The channel is created first so that the builder is given an existing channel id on
        // platforms that use channels.
        ApiCompatibilityUtils.ensureNotificationChannelCreated("CM Browser");
        builder = new NotificationCompat.Builder(context,"CM Browser");
        int icon;
        if (isCustomRom) {
            // On a custom ROM, only status 2 gets the animated download icon; every other status
            // gets the done icon.
            if (task.status == 2) {
                icon = android.R.drawable.stat_sys_download;
            } else {
                icon = android.R.drawable.stat_sys_download_done;
            }
        } else {
            icon = R.drawable.notification_icon;
        }
        builder.setSmallIcon(icon);

        notification = ApiCompatibilityUtils.getNotification(builder);
        // Replaces the builder's layout with the app's own RemoteViews. All later text, icon and
        // bar calls work on this view tree.
        notification.contentView = new RemoteViews(context.getPackageName(), R.layout.browser_download_notification);


        CharSequence title = getTitle(context.getResources(), task);
        notification.contentView.setTextViewText(R.id.notification_title, title);
        notification.contentView.setImageViewResource(R.id.notification_icon, icon);

        Intent intent_dialog = new Intent();
        intent_dialog.setAction("com.drarivik.intent.action.open_download_activity");
        // Uses the task id as the request code, so each task keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent dialog_intent = PendingIntent.getBroadcast(context, (int) task.id, intent_dialog, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.notification_icon_container, dialog_intent);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_text, dialog_intent);
        setIconClickIntent(notification, task);

        // onTaskProgress overrides this with the stored first post time.
        notification.when = System.currentTimeMillis();
        return notification;
    }

    private static CharSequence getTitle(Resources resources, DownloadItemInfo task) {

            String filePath = task.filePath;

            String fileFromPath =DownloadTitleUtils.getTitleFromPath(filePath);
            // A null or empty title from the path becomes an empty string.
            return TextUtils.isEmpty(fileFromPath)?"":fileFromPath;

    }


    private void applyWaitingState(Notification notification, DownloadItemInfo task) {
        setStatusIcon(notification, View.VISIBLE, 2);
        setNotificationText(notification, View.VISIBLE, context.getString(R.string.download_detail_waiting),R.color.notification_text_color);
        // The progress line is first set with zero downloaded bytes and then overwritten with the
        // current bytes, so the second value is what shows.
        setTextView(notification, View.VISIBLE, DownloadActivityLauncher.formatProgress(task.totalBytes, 0),R.color.notification_text_color);
        notification.contentView.setTextViewText(R.id.notification_text, DownloadActivityLauncher.formatProgress(task.totalBytes, task.currentBytes));
        // State 8 shows the paused bar, and it is indeterminate while waiting.
        setProgress(notification, 8, 0, true);
    }


    private void applyDownloadingState(Notification notification, DownloadItemInfo task) {
        setStatusIcon(notification, View.VISIBLE, 1);
        setTextView(notification, View.VISIBLE, DownloadActivityLauncher.formatProgress(task.totalBytes, task.currentBytes),R.color.notification_text_color);
        setProgress(notification, 4, (int) task.getProgress(), false);
    }


    private void applySpeedState(Notification notification, DownloadItemInfo task, long downloadSpeed) {

        // Holds total minus current, the bytes still to fetch, which feeds the remaining-time
        // estimate.
        long bytesDownloaded = (task.totalBytes - task.currentBytes);
        long speed = averageSpeed(downloadSpeed);
        // The speed text shows the raw current speed, while the remaining time uses the averaged
        // speed.
        String s_speed = formatSpeed(downloadSpeed);
        String elapsed = DownloadActivityLauncher.formatRemainingTime(bytesDownloaded, speed);
        // When the total size is unknown, the remaining-time text is hidden but still takes up
        // space, and the bar below becomes indeterminate.
        setNotificationText(notification, task.isTotalSizeKnown()?View.VISIBLE:View.INVISIBLE, elapsed,R.color.notification_text_color);
        setTextView(notification, View.VISIBLE, s_speed,R.color.notification_text_color);
        setProgress(notification, 2, (int) task.getProgress(), !task.isTotalSizeKnown());
        // Marks the notification ongoing while bytes are flowing; the finished state instead sets
        // auto-cancel.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
    }

    @SuppressLint("DefaultLocale")
    private static String formatSpeed(long speed) {
        String sSpeed = null;
        // For example, 999 gives "999B/s", 2048 gives "2KB/s", and 1572864 gives "1.5MB/s". Values
        // from 1000 to 1023 are shown as "1KB/s".
        if (speed < 1000) {
            sSpeed = speed + "B/s";
        } else if (speed < 1024000) {
            sSpeed = String.format("%.0fKB/s", speed / 1024.0);
        } else if (speed < 1048576000) {
            sSpeed = String.format("%.1fMB/s", speed / 1024.0 / 1024.0);
        } else {
            sSpeed = String.format("%.2fGB/s", speed / 1024.0 / 1024.0 / 1024.0);
        }

        return sSpeed;
    }
    // Averages over the last five speed samples.
    private synchronized long averageSpeed(long currentSpeed) {
        if (speedSamples.size() > 4) {
            speedSamples.removeFirst();
        }
        speedSamples.add(currentSpeed);
        long sum = 0;
        for (long sample : speedSamples) {
            sum += sample;
        }

        long averageSpeed = sum / speedSamples.size();

        return averageSpeed > 0 ? averageSpeed : currentSpeed;
    }
    private void applyCompletedState(Notification notification, DownloadItemInfo task) {
        setStatusIcon(notification, View.VISIBLE, 7);
        setTextView(notification, View.VISIBLE, DownloadActivityLauncher.formatProgress(task.totalBytes, task.currentBytes),R.color.notification_text_color);
        // State 4 shows the error-styled bar with the current progress.
        setProgress(notification, 4, (int) task.getProgress(), false);
    }

    // state 2 shows the running bar, 8 the paused bar and 4 the error bar.
    private void setProgress(Notification notification, int state, int progress, boolean indeterminate) {
        notification.contentView.setProgressBar(R.id.download_progress, 100, progress, indeterminate);
        notification.contentView.setViewVisibility(R.id.download_progress, (state == 2) ? View.VISIBLE : View.GONE);

        notification.contentView.setProgressBar(R.id.download_progress_paused, 100, progress, indeterminate);
        notification.contentView.setViewVisibility(R.id.download_progress_paused, (state == 8) ? View.VISIBLE : View.GONE);

        notification.contentView.setProgressBar(R.id.download_progress_error, 100, progress, indeterminate);
        notification.contentView.setViewVisibility(R.id.download_progress_error, (state == 4) ? View.VISIBLE : View.GONE);
    }

    private void setStatusIcon(Notification notification, int show, int type) {
        int res;

        notification.contentView.setViewVisibility(R.id.icon_status, show);

        // Types 2, 3, 6, 8 and 9 show the pause icon, 7 the danger icon, and 10 the done icon. Any
        // other type, such as 1 or 4, shows the start icon.
        switch (type) {
            case 2:
            case 3:
            case 6:
            case 8:
            case 9:
                res = R.drawable.ic_download_pause;
                break;

            case 7:
                res = R.drawable.ic_download_danger;
                break;

            case 10:
                res = R.drawable.ic_download_done;
                break;

            default:
                res = R.drawable.ic_download_start;
                break;

        }

        notification.contentView.setImageViewResource(R.id.icon_status, res);
    }

    private String getErrorText(Notification notification, int errCode) {
        String text = "";

        switch (errCode) {
            case 1008:
                text = context.getResources().getString(R.string.download_detail_stop_cant_continue);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                setTextView(notification, View.GONE, "",R.color.notification_text_color);
                break;
            case 1006:
                text = context.getResources().getString(R.string.download_detail_space_invalid);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                setTextView(notification, View.GONE, "",R.color.notification_text_color);
                break;
            // Unlike the other cases, this one leaves the secondary text line as
            // applyCompletedState set it.
            default:
                text = context.getResources().getString(R.string.fail);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                break;
        }

        return text;
    }

    private String getStatusText(Notification notification, DownloadItemInfo task, int errCode) {
        String text = "";

        // Codes 13, 12 and 1006 show a warning text in the malware color with the danger icon. Any
        // other code is treated as a pause.
        switch (errCode) {
            case 13:
                text = context.getResources().getString(R.string.download_detail_stop_no_wifi_connectivity);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                setTextView(notification, View.GONE, "",R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;
            case 12:
                text = context.getResources().getString(R.string.download_detail_stop_no_connectivity);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                setTextView(notification, View.GONE, "",R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;
            case 1006:
                text = context.getResources().getString(R.string.download_detail_space_invalid);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_icon_malware_color);
                setTextView(notification, View.GONE, "",R.color.notification_text_color);
                setStatusIcon(notification, View.VISIBLE, 7);
                break;

            default:
                text = context.getResources().getString(R.string.download_detail_pause);
                setNotificationText(notification, View.VISIBLE, text,R.color.notification_text_color);
                setProgress(notification, 8, (int) task.getProgress(), false);
                break;
        }

        return text;
    }

    private void setNotificationText(Notification notification, int show, String text,int textColorId) {
        notification.contentView.setTextViewText(R.id.notification_text0, text);
        notification.contentView.setViewVisibility(R.id.notification_text0, show);
        // The color is resolved on every call from the current context's resources.
        notification.contentView.setTextColor(R.id.notification_text0,context.getResources().getColor(textColorId));
    }

    private void setTextView(Notification notification, int show, String text,int textColorId) {
        notification.contentView.setTextViewText(R.id.notification_text, text);
        notification.contentView.setViewVisibility(R.id.notification_text, show);
        notification.contentView.setTextColor(R.id.notification_text,context.getResources().getColor(textColorId));
    }



    private void setTypeIcon(Notification notification, DownloadItemInfo task) {

        int resid = getIconResource(task);
        notification.contentView.setImageViewResource(R.id.notification_download_icon, resid);
    }

    private int getIconResource(DownloadItemInfo task) {

        int res = R.drawable.icon_other;
        if (task == null){
            return res;
        }

        String filePath = task.filePath;
        String mimeType = task.mimeType;

        // The path category wins unless it is empty or "other"; only then is the MIME type
        // consulted. An empty result from both keeps the generic icon.
        String category = FileUtils.getCategoryByPath(filePath);


        if (TextUtils.isEmpty(category) || category.equals("other")) {
            category = FileUtils.getCategoryByMime(mimeType);
        }

        if (TextUtils.isEmpty(category)) {
            return res;
        }

        if (category.equals("apk")) {
            res = R.drawable.icon_apk;
        }else if (category.equals("audio")) {
            res = R.drawable.icon_music;
        }else if (category.equals("video")) {
            res = R.drawable.icon_video;
        } else if (category.equals("pic")) {
            res = R.drawable.icon_pic;
        }else if (category.equals("doc")) {
            res = R.drawable.icon_doc;
        }else if (category.equals("zip")) {
            res = R.drawable.icon_zip;
        }else if (category.equals("offline_pages")) {
            res = R.drawable.icon_doc;
        }else {
            res = R.drawable.icon_other;
        }


        return res;
    }


    private void setIconClickIntent(Notification notification,DownloadItemInfo task){
        Intent intent = new Intent();
        intent.setAction("com.drarivik.intent.action.download_nofity_onclick");
        intent.putExtra("download_notification_status_key_id",(int)task.id);
        // Shares the request code and action with the broadcast that applyFinishedState sets for
        // finished downloads, so FLAG_UPDATE_CURRENT makes them the same PendingIntent.
        PendingIntent icon_intent = PendingIntent.getBroadcast(context, (int)task.id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentView.setOnClickPendingIntent(R.id.download_notify_icon, icon_intent);

    }

    @SuppressLint("DefaultLocale")
    private void applyFinishedState(Notification notification, int statusCode, long taskId, DownloadItemInfo task) {
        boolean bFinished = true;

        String text = null;
        setStatusIcon(notification, View.VISIBLE, 10);

        // State 1 hides all three progress bars.
        setProgress(notification, 1, 100, true);
        int textColorId = R.color.notification_text_color;
        // Codes 3, 1 and 2 mark the download as not finished and show a warning text and color.
        // Code 3 also shows the delete control and hides the status icon. Any other code shows the
        // normal finish text.
        switch (statusCode) {
            case 3:
            {
                bFinished = false;
                text = context.getString(R.string.download_viruscheck_virus_notify);
                textColorId = R.color.download_apk_malware;
                notification.contentView.setViewVisibility(R.id.notification_delete, View.VISIBLE);
                notification.contentView.setViewVisibility(R.id.icon_status, View.GONE);

                break;
            }
            case 1:
            {
                bFinished = false;
                text = context.getString(R.string.download_viruscheck_ad_notify);
                textColorId = R.color.download_apk_unsolicited_ad;
                break;
            }
            case 2:
            {
                bFinished = false;
                text = context.getString(R.string.download_viruscheck_evilpower_notify);
                textColorId = R.color.s_download_apk_unknown;
                break;
            }
            default: {
                text = context.getString(R.string.download_notify_finish);
                break;
            }
        }
        setNotificationText(notification, View.VISIBLE, text,textColorId);


        long currBytes = task.currentBytes;
        long totalBytes = task.totalBytes;
        try {
            // A negative total falls back to the readable file's length, and then to the current
            // bytes. For example, a total of -1 with a 2048-byte file shows 2048 bytes.
            if (totalBytes < 0) {
                if (!TextUtils.isEmpty(task.filePath)) {
                    File file = new File(task.filePath);
                    if (file.exists() && file.canRead()) {
                        totalBytes = file.length();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (totalBytes < 0) {
            totalBytes = currBytes;
        }
        setTextView(notification, View.VISIBLE, DownloadActivityLauncher.formatFileSize(totalBytes),R.color.notification_text_color);

        if(!bFinished) {
            if (statusCode == 3){
                setIconClickIntent(notification,task);
            }
        } else {
            //文件名为空
            if (task.filePath == null) {
                // Returning here or on the missing-file check below also skips the auto-cancel
                // flag at the end.
                return;
            }
            File file = new File(task.filePath);
            if (!file.exists()) {
                return;
            }
            //点击打开
            if (task.filePath.toLowerCase().endsWith(".apk")) {
                Intent intentApk = new Intent(Intent.ACTION_VIEW);
                intentApk.setDataAndType(FileProvider.getUriForFile(context, "com.armorfly.premium.file.provider", file),
                        "application/vnd.android.package-archive");
                intentApk.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                /* 以下为通知栏点击立即安装功能 */
                intentApk.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intentApk.putExtra("com.drarivik.browser.DownloadTask.virus", statusCode);
                // Uses an activity PendingIntent with the task id as the request code, separate
                // from the broadcasts attached to the views.
                PendingIntent clickIntent = PendingIntent.getActivity(context,(int) taskId, intentApk,PendingIntent.FLAG_UPDATE_CURRENT);
                notification.contentIntent = clickIntent;
            }
            Intent intent_dialog = new Intent();
            intent_dialog.setAction("com.drarivik.intent.action.download_nofity_onclick");
            intent_dialog.putExtra("download_notification_status_key_id",(int)task.id);
            PendingIntent dialog_intent = PendingIntent.getBroadcast(context, (int) task.id, intent_dialog, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.contentView.setOnClickPendingIntent(R.id.notification_icon_container, dialog_intent);
            notification.contentView.setOnClickPendingIntent(R.id.download_notify_text, dialog_intent);
        }
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
    }
}
