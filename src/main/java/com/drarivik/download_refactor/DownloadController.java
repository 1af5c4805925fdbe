/*
 * Links two processes for downloads: in the main (UI) process, user commands become Intents for
 * KBrowserService, while in the other process the same calls go straight to DownloadManagerImp.
 * Events that the manager reports back update a shared id-keyed map of DownloadItemInfo and are
 * passed on to registered IDownloadObserver instances. In the main process this work is posted to
 * BackgroundExecutor and reaches every observer. In the other process it runs inline, reaches only
 * DownloadNotifier observers and is relayed through KBrowserService. Start and end events, plus
 * virus-check details, are logged through UserBehaviorLogManager. init(Context) must run before
 * any call that branches on the process, because it sets the context those calls test.
 */
package com.drarivik.download_refactor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.armorfly.premium.R;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.utils.AlbumStorage;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.widget.ToastHelper;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.ListenerList;
import com.drarivik.download_refactor.dialog.DownloadNotifier;
import com.drarivik.download_refactor.dinterface.IDownloadObserver;
import com.drarivik.download_refactor.dinterface.IInnDownloadObserver;
import com.drarivik.download_refactor.netstatus_manager.ManagerUIHandler;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusMonitor;
import ks.cm.antivirus.common.utils.ProcessUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * One shared controller, reached through getInstance(). It is the listener that init registers
 * with DownloadManagerImp, and it also handles the network and disk events at the end of the
 * class.
 */
public class DownloadController implements IInnDownloadObserver, ManagerUIHandler.IDelegate {
    private static DownloadController instance;
    /**
     * Public, so other code can reach the manager directly. Every command below that is not turned
     * into an Intent ends up here.
     */
    public DownloadManagerImp downloadManager = new DownloadManagerImp();
    /**
     * Every add, remove and iteration holds lock. Iterations are wrapped in
     * beginIteration/endIteration.
     */
    private ListenerList<IDownloadObserver> observers = new ListenerList<>();
    private Context appContext;
    /**
     * Known tasks keyed by download id, kept in ascending id order by the skip-list map.
     * onListLoaded replaces the whole set, onContinuing adds to it and onTasksRemoved takes from
     * it.
     */
    private Map<Long, DownloadItemInfo> tasks = new ConcurrentSkipListMap<>();
    /**
     * Zero-length array used only as the monitor that guards observers.
     */
    private byte[] lock = new byte[0];
    /**
     * Static and set by init. release tears down observers and the manager only when it is true.
     */
    private static boolean initialized = false;

    /**
     * Creates the instance on first call. The controller still needs init(Context) before use,
     * because appContext stays null until then and most methods pass it to
     * ProcessUtils.isMainProcess.
     */
    public static DownloadController getInstance() {
        if (instance == null) {
            instance = new DownloadController();
        }
        return instance;
    }

    /**
     * Called only from the other-process branch of onProgressChange; any status other than 8, 4 or
     * 16 logs nothing. The reason field is errorCode in decimal, so 0 becomes "0". An empty url,
     * referer, filePath or format is left out rather than sent as an empty string.
     */
    private void reportDownloadEnd(DownloadItemInfo info) {
        // status 8: success, 4: pause, 16: error
        if (info != null && (info.status == 8
                || info.status == 4
                || info.status == 16)) {
            if (info != null) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("type", "1");
                String status = "success";
                if (info.status == 4) {
                    status = "pause";
                } else if (info.status == 16) {
                    status = "error";
                }
                map.put("status", status);
                map.put("reason", Integer.toString(info.errorCode));
                if (!TextUtils.isEmpty(info.url)) {
                    map.put("download_url", info.url);
                }
                if (!TextUtils.isEmpty(info.referer)) {
                    map.put("download_referer", info.referer);
                }
                if (!TextUtils.isEmpty(info.filePath)) {
                    map.put("download_filename", info.filePath);
                }
                if (!TextUtils.isEmpty(info.format)) {
                    map.put("format", info.format);
                }
                map.put("support_partial", Boolean.toString(info.isPartialSupported()));

                map.put("network_type", NetworkStatusMonitor.getInstance().getNetworkType());
                map.put("network_subtype", NetworkStatusMonitor.getInstance().getNetworkSubtype());
                UserBehaviorLogManager.reportWithParams("file_download", "end", map);
            }
        }
    }

    /**
     * Runs work later on BackgroundExecutor instead of inline on the calling thread. Main-process
     * callbacks use it so that map updates and observer calls happen there.
     */
    private void postTask(Runnable task) {
        BackgroundExecutor.post(0, task);
    }

    /**
     * Null filename, url or errorCode are sent as "" so the map never holds null. onVirusCheck
     * passes its errorCode as type, its errorMsg as errorCode and its totalSize as value.
     */
    private void reportStat(String filename, String url,
                            int type, String errorCode, long value) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Example: type -1 with value 2048 stores "value"="2048". Types 0, 1, 2, 4 and 5 store the
        // url instead, and any other type adds no "value" key at all.
        switch (type) {
            case -1: {
                map.put("value", Long.toString(value));
                break;
            }
            case 1:
            case 2:
            case 4:
            case 5:
            case 0: {
                String string = "";
                if (url != null) {
                    string = url;
                }
                map.put("value", string);
                break;
            }
            default:
                break;
        }
        String FileName = "";
        if (filename != null) {
            FileName = filename;
        }
        map.put("value1", FileName);

        String code = "";
        if (errorCode != null) {
            code = errorCode;
        }
        map.put("value2", code);
        // Event id "52", with the type in decimal as the action, so type 5 becomes "5".
        UserBehaviorLogManager.reportWithParams("52", Integer.toString(type), map);
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * Looks the task up in tasks, so nothing is logged for an id that is not cached yet. The
     * fields match reportDownloadEnd but carry no status or reason.
     */
    private void reportDownloadStart(long downloadId) {
        DownloadItemInfo info = tasks.get(downloadId);
        if (info != null) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", "1");
            if (!TextUtils.isEmpty(info.url)) {
                map.put("download_url", info.url);
            }
            if (!TextUtils.isEmpty(info.referer)) {
                map.put("download_referer", info.referer);
            }
            if (!TextUtils.isEmpty(info.filePath)) {
                map.put("download_filename", info.filePath);
            }
            if (!TextUtils.isEmpty(info.format)) {
                map.put("format", info.format);
            }
            map.put("support_partial", Boolean.toString(info.isPartialSupported()));
            map.put("network_type", NetworkStatusMonitor.getInstance().getNetworkType());
            map.put("network_subtype", NetworkStatusMonitor.getInstance().getNetworkSubtype());
            UserBehaviorLogManager.reportWithParams("file_download", "start", map);
        }
    }

    /**
     * Scans in ascending id order and returns the id of the first task whose filePath equals
     * fileName exactly. A null fileName, no match, or reaching a null value all give -1.
     */
    public long findIdByFileName(String fileName) {
        for (Map.Entry<Long, DownloadItemInfo> entry : tasks.entrySet()) {
            DownloadItemInfo info = entry.getValue();
            if (info == null) {
                return -1;
            }
            if (fileName != null && fileName.equals(info.filePath)) {
                return info.id;
            }
        }
        return -1;
    }

    /**
     * Returns null for an id that is not cached.
     */
    public DownloadItemInfo getTask(long downloadId) {
        return (tasks.containsKey(downloadId)) ? tasks.get(downloadId) : null;
    }

    /**
     * Only stores the value in the task's progress field, on the executor. No observer is told,
     * and unknown ids are ignored.
     */
    @Override
    public void onStatusChange(final long downloadId, final int nowProgress) {
        postTask(new Runnable() {
            @Override
            public void run() {
                DownloadItemInfo info = tasks.get(downloadId);
                if (info == null) {
                    return;
                }
                info.progress = nowProgress;
            }
        });
    }

    /**
     * Stores status and errorCode on the task. In the main process the work is posted and every
     * observer gets onStatusChanged. In the other process it runs inline, logs the end event,
     * tells only DownloadNotifier observers and relays the change through KBrowserService. Unknown
     * ids are dropped on both paths, so the relay is skipped too.
     */
    @Override
    public void onProgressChange(final long downloadId, final int nowStatus,
                                 final int statusInnerCause) {
        if (ProcessUtils.isMainProcess(appContext)) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    DownloadItemInfo info = tasks.get(downloadId);
                    if (info == null) {
                        return;
                    }
                    info.status = nowStatus;
                    info.errorCode = statusInnerCause;
                    synchronized (lock) {
                        observers.beginIteration();
                        try {
                            Iterator<IDownloadObserver> iterator = observers.iterator();
                            while (iterator.hasNext()) {
                                IDownloadObserver observer = iterator.next();
                                if (observer != null) {
                                    observer.onStatusChanged(downloadId, nowStatus, statusInnerCause);
                                }
                            }
                        } finally {
                            observers.endIteration();
                        }
                    }

                    // Status 8 starts the video reminder, but only when the file's category is
                    // "video" and the cloud switch equals 1.
                    if (nowStatus == 8) {
                        String sv = FileUtils.getFileCategory(info.filePath);
                        if (sv.equals("video") && CloudConfig.getPullTipsSwitch() == 1) {
                            PrefSettingsModel.getInstance().saveHaveUnwatchedVideosForReminder(true);

                            int updateDownloadTime = PrefSettingsModel.getInstance().getDownloadVideoDay();
                            long currentTime = System.currentTimeMillis();
                            // day number since the epoch, offset by one
                            int date = (int)(currentTime / 86400000L) + 1;

                            // Example: currentTime 172800000 gives 172800000 / 86400000 = 2, plus
                            // 1, so date is 3. If this matches the saved day, a task is scheduled
                            // only while today's reminder count is below the cloud limit.
                            if (updateDownloadTime == date) {
                                if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                                    // The cloud time is multiplied by 60 * 1000, so a value of 5
                                    // gives a delay of 300000.
                                    BrowserActivity.getInstance().getMainController().postBrowserTask(
                                            (long) (CloudConfig.getPullTipsTime() * 60 * 1000));
                                }
                            } else {
                                // New day: the day is saved and the count reset first. The check
                                // below then compares 0 with the limit and schedules whenever the
                                // limit is positive.
                                PrefSettingsModel.getInstance().saveDownloadVideoDay(date);
                                PrefSettingsModel.getInstance().saveDownloadVideoWatchingReminder(0);
                                if (PrefSettingsModel.getInstance().getDownloadVideoWatchingReminder() < CloudConfig.getPullTipsNum()) {
                                    BrowserActivity.getInstance().getMainController().postBrowserTask(
                                            (long) (CloudConfig.getPullTipsTime() * 60 * 1000));
                                }
                            }
                        }
                    }
                }
            });
        } else {
            // Other process: runs synchronously on the calling thread, not through the executor.
            DownloadItemInfo info = tasks.get(downloadId);
            if (info == null) {
                return;
            }
            info.status = nowStatus;
            info.errorCode = statusInnerCause;

            synchronized (lock) {
                observers.beginIteration();
                try {
                    // Logged inside the lock, before any notifier hears of the change.
                    reportDownloadEnd(info);
                    Iterator<IDownloadObserver> iterator = observers.iterator();
                    while (iterator.hasNext()) {
                        IDownloadObserver observer = iterator.next();
                        // Only DownloadNotifier observers are served in this process; the others
                        // are skipped.
                        if (observer != null
                                && observer instanceof DownloadNotifier) {
                            observer.onStatusChanged(downloadId, nowStatus, statusInnerCause);
                        }
                    }
                } finally {
                    observers.endIteration();
                }
            }
            // Relayed only after the local notifiers have run.
            KBrowserService.getInstance().sendDownloadStatus(downloadId, nowStatus, statusInnerCause);
        }
    }

    /**
     * Stores errorCode on the task, gives the full details to every observer, then logs them with
     * reportStat. Because errorCode is used as the event type, totalSize is logged only when
     * errorCode is -1. Posted in every process, and unknown ids are dropped.
     */
    @Override
    public void onVirusCheck(final long downloadId, final int errorCode, final String errorMsg,
                             final long totalSize) {
        postTask(new Runnable() {
            @Override
            public void run() {
                DownloadItemInfo info = tasks.get(downloadId);
                if (info == null) {
                    return;
                }
                info.errorCode = errorCode;
                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                observer.onTaskDetailChanged(downloadId, errorCode, errorMsg, totalSize);
                            }
                        }
                    } finally {
                        observers.endIteration();
                    }
                }
                reportStat(info.getFileName(), info.url, errorCode, errorMsg, totalSize);
            }
        });
    }

    /**
     * Copies the byte counts to the task; the speed goes to observers but is not stored. The
     * process split matches onProgressChange: all observers are notified through the executor in
     * the main process, and DownloadNotifier observers plus a KBrowserService relay elsewhere.
     * Nothing is logged here.
     */
    @Override
    public void onProgressUpdate(final long downloadId, final long currentSize, final long totalSize,
                                 final long totalSpeed) {
        if (ProcessUtils.isMainProcess(appContext)) {
            postTask(new Runnable() {
                @Override
                public void run() {
                    DownloadItemInfo info = tasks.get(downloadId);
                    if (info == null) {
                        return;
                    }
                    info.currentBytes = currentSize;
                    info.totalBytes = totalSize;

                    synchronized (lock) {
                        observers.beginIteration();
                        try {
                            Iterator<IDownloadObserver> iterator = observers.iterator();
                            while (iterator.hasNext()) {
                                IDownloadObserver observer = iterator.next();
                                if (observer != null) {
                                    observer.onTaskProgress(downloadId, currentSize, totalSize, totalSpeed);
                                }
                            }
                        } finally {
                            observers.endIteration();
                        }
                    }
                }
            });
        } else {
            DownloadItemInfo info = tasks.get(downloadId);
            if (info == null) {
                return;
            }
            info.currentBytes = currentSize;
            info.totalBytes = totalSize;

            synchronized (lock) {
                observers.beginIteration();
                try {
                    Iterator<IDownloadObserver> iterator = observers.iterator();
                    while (iterator.hasNext()) {
                        IDownloadObserver observer = iterator.next();
                        if (observer != null
                                && observer instanceof DownloadNotifier) {
                            observer.onTaskProgress(downloadId, currentSize, totalSize, totalSpeed);
                        }
                    }
                } finally {
                    observers.endIteration();
                }
            }
            KBrowserService.getInstance().sendDownloadProgress(downloadId, currentSize, totalSize, totalSpeed);
        }
    }

    /**
     * Hands the new name to the manager only. Unlike setFileName, it leaves the cached task
     * unchanged.
     */
    public void setTaskFileName(long downloadId, String name) {
        downloadManager.setSavePath(downloadId, name);
    }

    /**
     * Reads the released flag before clearing it, so the manager gets true unless release() ran
     * and the main process has not run init since. Only the main process clears the flag.
     * appContext is set last, after the manager already has this controller as its listener.
     */
    public void init(Context context) {
        downloadManager.init(context, this,
                !PrefSettingsModel.getInstance().isDownloadReleased());
        if (ProcessUtils.isMainProcess(context)) {
            PrefSettingsModel.getInstance().setDownloadReleased(false);
        }
        initialized = true;
        appContext = context;
    }

    /**
     * In the main process the callback is never invoked here; the count request goes to the
     * service as an Intent. On API 26 and later nothing is sent unless one of the app's activities
     * is in the foreground, since background apps may not start services there.
     */
    public void queryRunningCount(final DownloadManagerImp.IGetRunningCount callback) {
        // Other process: asks the manager directly and delivers the count through the executor,
        // not on the manager's calling thread.
        if (!ProcessUtils.isMainProcess(appContext)) {
            downloadManager.getRunningCount(
                    new DownloadManagerImp.IGetRunningCount() {
                        @Override
                        public void onRunningCount(final long count) {
                            postTask(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onRunningCount(count);
                                }
                            });
                        }
                    });
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null){
            // the UI process forwards the request to the download service
            Intent service = new Intent("GET_DOWNLOAD_TASK_NUM");
            service.setComponent(new ComponentName(
                    appContext, KBrowserService.class));
            appContext.startService(service);
        }
    }

    /**
     * Binds the given task handle to this controller (AppStartupManager passes an empty one at
     * start-up); the handle is not kept here.
     */
    public void setCallback(DownloadCallback callback) {
        callback.bindController(this);
    }

    /**
     * Null is ignored. Whether an observer added twice is stored twice depends on
     * ListenerList.add.
     */
    public void addObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (lock) {
                observers.add(observer);
            }
        }
    }

    /**
     * Replaces the cached task set with the given list. Entries whose file no longer exists are
     * not cached and are deleted without deleting files; in the main process that also sends one
     * DELETE_DOWNLOAD Intent per entry. A null list leaves the map empty and hands null to
     * observers. Each entry needs a non-null filePath, since new File(null) throws.
     */
    @Override
    public void onListLoaded(final ArrayList<DownloadItemInfo> tasks) {
        postTask(new Runnable() {
            @Override
            public void run() {
                // Cleared before the new list is read, so ids absent from it vanish from the
                // cache.
                DownloadController.this.tasks.clear();
                final ArrayList<DownloadItemInfo> loaded =
                        (tasks != null) ? new ArrayList<DownloadItemInfo>() : null;
                if (tasks != null && tasks.size() != 0) {
                    for (DownloadItemInfo info : tasks) {
                        if ((new File(info.filePath)).exists()) {
                            DownloadController.this.tasks.put(info.id, info);
                            loaded.add(info);
                        } else {
                            deleteTasks(new long[]{info.id}, false);
                        }
                    }
                }

                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                // Observers get the loaded list without entries just
                                // deleted for a missing file.
                                observer.onTasksLoaded(loaded);
                            }
                        }

                    } finally {
                        observers.endIteration();
                    }
                }
            }
        });
    }

    /**
     * Rewrites cached file paths when folders move; paths maps an old parent directory to a new
     * one. Example: if getParentPath gives "/a" for a task and paths maps "/a" to "/b", the path
     * becomes "/b" + File.separator + the name from getFileName. Tasks whose parent is not a key
     * keep their path, and the manager is not told.
     */
    public void updateSavePaths(final HashMap<String, String> paths) {
        postTask(new Runnable() {
            @Override
            public void run() {
                for (Iterator iterator = tasks.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<Long, DownloadItemInfo> entry =
                            (Map.Entry<Long, DownloadItemInfo>)iterator.next();
                    DownloadItemInfo task = entry.getValue();

                    if (task != null) {
                        String parent = AlbumStorage.getParentPath(task.filePath);
                        String newPath = paths.get(parent);
                        if (newPath != null) {
                            task.filePath = newPath + File.separator + AlbumStorage.getFileName(task.filePath);
                        }
                    }
                }
            }
        });
    }

    /**
     * Adds a task the first time its id is seen and tells every observer through onTaskAdded; a
     * repeated id changes nothing locally. The other process also logs the start event. It relays
     * the addition through KBrowserService at once on the calling thread, before the posted work
     * runs and even for a repeated id.
     */
    @Override
    public void onContinuing(final boolean addOrRemove, final long downloadId,
                             final DownloadItemInfo taskInfo) {
        postTask(new Runnable() {
            @Override
            public void run() {
                if (!tasks.containsKey(downloadId)) {
                    tasks.put(downloadId, taskInfo);

                    synchronized (lock) {
                        observers.beginIteration();
                        try {
                            if (!ProcessUtils.isMainProcess(appContext)) {
                                reportDownloadStart(downloadId);
                            }
                            Iterator<IDownloadObserver> iterator = observers.iterator();
                            while (iterator.hasNext()) {
                                IDownloadObserver observer = iterator.next();
                                if (observer != null) {
                                    observer.onTaskAdded(addOrRemove, downloadId, taskInfo);
                                }
                            }
                        } finally {
                            observers.endIteration();
                        }
                    }
                }
            }
        });

        if (!ProcessUtils.isMainProcess(appContext)) {
            KBrowserService.getInstance().sendDownloadItemAdded(addOrRemove, downloadId, taskInfo);
        }
    }

    /**
     * Removes each listed id from the cache on the executor, then hands the whole array to
     * observers, including ids that were never cached. Behaves the same in both processes and
     * relays nothing to the service.
     */
    @Override
    public void onTasksRemoved(final boolean isRemovedOrPaused, final long[] downloadIds) {
        postTask(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < downloadIds.length; ++i) {
                    if (tasks.get(downloadIds[i]) != null) {
                        tasks.remove(downloadIds[i]);
                    }
                }

                synchronized (lock) {
                    observers.beginIteration();
                    try {
                        Iterator<IDownloadObserver> iterator = observers.iterator();
                        while (iterator.hasNext()) {
                            IDownloadObserver observer = iterator.next();
                            if (observer != null) {
                                observer.onTasksRemoved(isRemovedOrPaused, downloadIds);
                            }
                        }
                    } finally {
                        observers.endIteration();
                    }
                }
            }
        });
    }

    /**
     * In the main process this returns true whether or not the Intent was sent; on API 26+ with
     * the app in the background the request is dropped.
     */
    public boolean startDownload(Request request) {
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("START_DOWNLOAD_FILE");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                service.putExtra("download_request", request);
                appContext.startService(service);
            }
            return true;
        } else {
            // Other process: returns the manager's addRequest result.
            return downloadManager.addRequest(request);
        }
    }

    /**
     * Unlike the other commands, this one reaches the manager in both processes. The main process
     * sends the Intent when allowed and still returns the local manager's result.
     */
    public boolean deleteTasks(long[] downloadIds, boolean deleteFiles) {
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("DELETE_DOWNLOAD");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                service.putExtra("download_id", downloadIds);
                service.putExtra("download_delete_file", deleteFiles);
                appContext.startService(service);
            }
        }

        return downloadManager.deleteTasks(downloadIds, deleteFiles);
    }

    /**
     * Marks downloads as released before anything else, so the next init passes false to the
     * manager. In the main process the service is asked to uninit under the same API 26 rule.
     * Then, if init has run here, every observer is removed and the manager is released.
     */
    public void release() {
        PrefSettingsModel.getInstance().setDownloadReleased(true);
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("UNINIT_DOWNLOAD");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                appContext.startService(service);
            }
        }

        if (initialized) {
            synchronized (lock) {
                observers.beginIteration();
                Iterator<IDownloadObserver> iterator = observers.iterator();
                while (iterator.hasNext()) {
                    IDownloadObserver observer = iterator.next();
                    if (observer != null) {
                        observers.remove(observer);
                    }
                }
                observers.endIteration();
            }

            downloadManager.release();
        }
    }

    /**
     * Updates only the cached task's filePath; unknown ids and the manager are left alone. The
     * re-put stores the same object under the same key.
     */
    public void setFileName(long downloadId, String fileName) {
        DownloadItemInfo info = null;
        if (tasks.containsKey(downloadId)) {
            info = tasks.get(downloadId);
            if (info != null) {
                info.filePath = fileName;
                tasks.put(downloadId, info);
            }
        }
    }

    /**
     * Null is ignored.
     */
    public void removeObserver(IDownloadObserver observer) {
        if (observer != null) {
            synchronized (lock) {
                observers.remove(observer);
            }
        }
    }

    /**
     * Main process: always returns true, even when the Intent is held back on API 26+ with no
     * activity in the foreground. Other process: logs a start event, then returns the manager's
     * startTask result.
     */
    public boolean resumeDownload(long downloadId) {
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("RESUME_DOWNLOAD");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                service.putExtra("download_id", downloadId);
                appContext.startService(service);
            }
            return true;
        } else {
            reportDownloadStart(downloadId);
            return downloadManager.startTask(downloadId);
        }
    }

    /**
     * Same pattern as resumeDownload but without start logging. The other process returns
     * pauseTask's result.
     */
    public boolean pauseDownload(long downloadId) {
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("PAUSE_DOWNLOAD");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                service.putExtra("download_id", downloadId);
                appContext.startService(service);
            }
            return true;
        } else {
            return downloadManager.pauseTask(downloadId);
        }
    }

    /**
     * Calls the manager's reloadTasks in every process, with no Intent, and returns its result
     * unchanged.
     */
    public boolean hasRunningTasks() {
        return downloadManager.reloadTasks();
    }

    /**
     * Same pattern as resumeDownload. The other process logs a start event and returns resetTask's
     * result.
     */
    public boolean restartDownload(long downloadId) {
        if (ProcessUtils.isMainProcess(appContext)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || KApplication.getInstance().getCurrentActivity() != null) {
                Intent service = new Intent("RESTART_DOWNLOAD");
                service.setComponent(new ComponentName(
                        appContext, KBrowserService.class));
                service.putExtra("download_id", downloadId);
                appContext.startService(service);
            }
            return true;
        } else {
            reportDownloadStart(downloadId);
            return downloadManager.resetTask(downloadId);
        }
    }

    /**
     * Calls the manager's pauseAll in every process, with no Intent, and returns its result
     * unchanged.
     */
    public boolean hasPendingTasks() {
        return downloadManager.pauseAll();
    }

    /**
     * False for an id that is not cached.
     */
    public boolean isPartialSupported(long downloadId) {
        DownloadItemInfo info = tasks.get(downloadId);
        return (info != null) ? info.isPartialSupported() : false;
    }

    /**
     * Returns null for an unknown id. Otherwise returns a new DownloadCallback built with the app
     * context and this controller, carrying only the cached filePath and id.
     */
    @Override
    public DownloadCallback buildTaskHandle(long downloadId) {
        DownloadCallback callback = null;
        DownloadItemInfo info = tasks.get(downloadId);
        if (info != null) {
            callback = new DownloadCallback(this.appContext, null, null,
                    null, null, this);
            callback.filePath = info.filePath;
            callback.id = downloadId;
        }

        return callback;
    }

    /**
     * Shows the auto-start hint toast, posted through the executor.
     */
    @Override
    public void notifyFinished() {
        postTask(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(appContext, R.string.s_download_text_auto_start_hint);
            }
        });
    }

    /**
     * Without the Wi-Fi-only setting, removeTasks gets a null list; with it, it gets the ids
     * NetworkStatusChecker holds.
     */
    @Override
    public void onNetworkRestored() {
        if (!PrefSettingsModel.getInstance().isWifiDownloadOnly()) {
            downloadManager.removeTasks((List<Long>) null);
        } else {
            downloadManager.removeTasks(NetworkStatusChecker.getInstance().getTaskIds());
        }
    }

    /**
     * Mirrors onNetworkRestored but calls loadTasks: a null list unless Wi-Fi-only, otherwise the
     * checker's ids.
     */
    @Override
    public void onNetworkLost() {
        if (!PrefSettingsModel.getInstance().isWifiDownloadOnly()) {
            downloadManager.loadTasks((List<Long>) null);
        } else {
            downloadManager.loadTasks(NetworkStatusChecker.getInstance().getTaskIds());
        }
    }

    /**
     * Passes a null list to loadTasks whatever the Wi-Fi-only setting; onDiskFull does the same.
     */
    @Override
    public void onDiskSpaceLow() {
        downloadManager.loadTasks((List<Long>) null);
    }

    @Override
    public void onDiskFull() {
        downloadManager.loadTasks((List<Long>) null);
    }

    /**
     * No action is taken when idle.
     */
    @Override
    public void onIdle() {
    }

}
