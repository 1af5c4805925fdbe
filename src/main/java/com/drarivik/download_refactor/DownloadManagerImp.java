/*
 * Coordinates download tasks. Its public methods queue work on background handler 3, and that work
 * inserts, starts, pauses, cancels, resets or deletes rows through the download provider while
 * keeping a map of live task handles. Task handles report back through the four implemented
 * listener interfaces. Those reports go to the observer given to init and, on completion, drive
 * APK scanning, album badge updates, stats reports and, in the download process, a queue of done
 * popups shown one at a time. init must run before the instance methods, since it sets the
 * context, provider, notifier, storage and observer they read. Many steps branch on whether the
 * code runs in the download process, the browser process, both or neither.
 */
package com.drarivik.download_refactor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.common.collect.Maps;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.StatsReporter;
import com.drarivik.browser.model.impl.BrowserSettings;
import com.drarivik.browser.privatealbum.AlbumActivity;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.privatealbum.utils.FileTypes;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.DownloadPopupStats;
import com.drarivik.browser.stats.DownloadRateStats;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.view.download.DownloadDoneView;
import com.drarivik.debug.DebugLog;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.download_refactor.dialog.DownloadNotifier;
import com.drarivik.download_refactor.dinterface.IContinuingStatusChange;
import com.drarivik.download_refactor.dinterface.IInnDownloadObserver;
import com.drarivik.download_refactor.dinterface.IProgressChange;
import com.drarivik.download_refactor.dinterface.IStatusChange;
import com.drarivik.download_refactor.virus.VirusScanner;
import com.drarivik.toolkit.filesmanager.rxbus.RxBus;
import com.drarivik.toolkit.filesmanager.rxbus.event.Event;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ks.cm.antivirus.common.utils.ProcessUtils;

/**
 * Implements the listener interfaces itself and passes itself three times to each DownloadCallback
 * it builds, so every handle reports status, progress and continuation straight back here.
 */
public class DownloadManagerImp
    implements IContinuingStatusChange, IInnDownloadObserver, IProgressChange, IStatusChange {
    private DownloadNotifier downloadNotifier;
    private DownloadStorage downloadStorage;
    private IInnDownloadObserver observer;
    private Context context;
    /**
     * Live handles keyed by task id. Entries are added and removed only inside runnables posted
     * through postToWorker. A task id missing here gets a fresh handle, filled from its row, when
     * it is started or deleted.
     */
    private Map<Long, DownloadCallback> taskMap = Maps.newHashMap();
    /**
     * Set by init. When false, resumeTasks restarts nothing and writes status 194 to every type 1,
     * 2 or 4 row instead.
     */
    private boolean notifyEnabled;
    private DownloadProvider downloadProvider;
    
    /**
     * One finished download waiting for its done popup. An item whose name is empty is not shown;
     * the notifier thread rotates it to the back of the queue.
     */
    class DoneItem {
        public long taskId;
        public String name;
        public DownloadCallback task;
        public DoneItem(long id, String filename, DownloadCallback t) {
            taskId = id;
            name = filename;
            task = t;
        }
    }
    
    /**
     * Shows done popups one at a time. After each item the thread pauses itself, and only
     * mainHandler's message, sent through scheduleDelayedMessage, calls resumeQueue to let the
     * next item through. onProgressChange creates it on first use in the download process, and
     * release shuts it down.
     */
    class DoneNotifyThread extends Thread {
        /**
         * Added to in enqueue and removed from in run, both while holding this thread's monitor.
         */
        private List<DoneItem> pendingItems = new ArrayList<DoneItem>();
        private boolean stopped = false;
        private boolean paused = false;
        
        private DoneNotifyThread() {
        }
        
        /**
         * Blocks on this monitor while the queue is empty or paused; enqueue, resumeQueue and
         * shutdown all notify. The condition is tested once, so run re-checks after each wake-up
         * and may wait again. For example, an enqueue while paused wakes the thread, which finds
         * paused still set and comes back here. wait clears the interrupt flag when it throws, so
         * after shutdown the loop ends on stopped.
         */
        private void waitForWork() {
            try {
                synchronized (this) {
                    if (!stopped && (pendingItems.size() == 0 || paused)) {
                        this.wait();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        /**
         * run calls this itself after showing an item, so the next item waits for resumeQueue.
         */
        public synchronized void pause() {
            paused = true;
        }
        
        /**
         * Wakes a thread blocked in waitForWork; if the queue is paused, the woken thread simply
         * waits again.
         */
        public synchronized void enqueue(DoneItem item) {
            pendingItems.add(item);
            this.notify();
        }
        
        /**
         * Called from shutdown while that method holds the monitor.
         */
        public void setStopped(boolean s) { stopped = s; }
        
        public synchronized void resumeQueue() {
            paused = false;
            this.notify();
        }
        
        /**
         * The notify is issued before stopped is set, but a waiter can only resume once this
         * synchronized method returns. By then stopped is true and the interrupt has been sent, so
         * run leaves its loop.
         */
        public synchronized void shutdown() {
            try {
                this.notify();
                setStopped(true);
                interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Loops until stopped or interrupted, taking the first item only when the queue is
         * non-empty and not paused; otherwise it blocks in waitForWork.
         */
        @Override
        public void run() {
            while (!stopped && !isInterrupted()) {
                if (pendingItems.size() > 0 && !paused) {
                    DoneItem item;
                    synchronized (this) {
                        // Peeks rather than removes, so the item stays first while its popup is
                        // set up; it is removed only after pause.
                        item = pendingItems.get(0);
                    }
                    if (item != null && !item.name.isEmpty()) {
                        // Fills the shared done view from the item and asks it to show through its
                        // main handler. This relies on BrowserActivity.getInstance() returning an
                        // activity with a main controller.
                        DownloadDoneView view = BrowserActivity.getInstance().getMainController().getDownloadDoneView();
                        view.setDownloadId(item.taskId);
                        view.setFileName(item.name);
                        view.setDownloadTask(item.task);
                        view.notifyMainHandler(true);
                        
                        DownloadPopupStats.reportDownloadPopup(
                                DownloadPopupStats.ACTION_DOWNLOAD_DONE, false, true, false, item.name);
                        // wait until the delayed handler message lets the next item through
                        this.pause();
                        synchronized (this) {
                            pendingItems.remove(0);
                        }
                    } else {
                        // An item with an empty name moves from the front to the back, so later
                        // items are tried first and the queue size stays the same.
                        synchronized (this) {
                            DoneItem first = pendingItems.remove(0);
                            pendingItems.add(first);
                        }
                    }
                } else {
                    waitForWork();
                }
            }
        }
    }
    
    /**
     * Null until the first completion handled in the download process; release shuts it down when
     * it exists.
     */
    private DoneNotifyThread doneThread;

    public DownloadManagerImp() {
        
    }
    /**
     * Each public task method only posts its work to handler 3 through postToWorker and returns
     * true at once. So true means the work was queued, not that it succeeded, and calls run in the
     * order that queue receives them.
     */
    public boolean addRequest(final Request request) {
        postToWorker(new Runnable() {
            public void run() {
                insertRequest(request);
            }
        });
        return true;
    }
    
    /**
     * Writes the new path straight to the provider row; a live handle in taskMap keeps whatever
     * path it already loaded.
     */
    public boolean setSavePath(final long taskId, final String path) {
        postToWorker(new Runnable() {
            public void run() {
                checkDownloadThread();
                
                downloadProvider.updatePath(taskId, path);
            }
        });
        return true;
    }

    public boolean startTask(final long taskId) {
        postToWorker(new Runnable() {
            public void run() {
                startTaskInternal(taskId);
            }
        });
        return true;
    }

    public boolean pauseTask(final long taskId) {
        postToWorker(new Runnable() {
            public void run() {
                pauseTaskInternal(taskId);
            }
        });
        return true;
    }
    
    public boolean pauseAll() {
        postToWorker(new Runnable() {
            public void run() {
                pauseActiveTasks();
            }
        });
        return true;
    }

    public boolean cancelTask(final long taskId) {
        postToWorker(new Runnable() {
            public void run() {
                cancelTaskInternal(taskId);
            }
        });
        return true;
    }

    /**
     * With deleteFile false only rows and handles are removed; with true the downloaded file and
     * its temp file are deleted as well.
     */
    public boolean deleteTasks(final long[] downloadIds, final boolean deleteFile) {
        postToWorker(new Runnable() {
            public void run() {
                deleteTasksInternal(downloadIds, deleteFile);
            }
        });
        return true;
    }
    
    public boolean reloadTasks() {
        postToWorker(new Runnable() {
            public void run() {
                reloadAllTasks();
            }
        });
        return true;
    }
    
    public final long delayMillis = 2000;
    /**
     * Created by init only in the download process, which is also the only process where
     * doneThread is ever created. Any message it receives resumes the done queue.
     */
    private Handler mainHandler = null;
    
    public boolean resetTask(final long taskId) {
        postToWorker(new Runnable() {
            public void run() {
                resetTaskInternal(taskId);
            }
        });
        return true;
    }
    /**
     * Removing pending what-0 messages before sending makes repeated calls restart the delay. For
     * example, with delay 2000, calls at 0 ms and 1500 ms give a single resume at 3500 ms. When
     * mainHandler is null nothing is sent.
     */
    public void scheduleDelayedMessage(long delay){
         if(mainHandler != null){
              mainHandler.removeMessages(0);
              mainHandler.sendEmptyMessageDelayed(0, delay);
          }    	
    }
    
    /**
     * Queries every row with its callback on the db handler and hands the list to onListLoaded,
     * which forwards it to the observer. Any exception thrown while starting the query is caught
     * without a report, and the observer then receives no list.
     */
    private void reloadAllTasks() {
        checkDownloadThread();
        
        try {
            if (downloadProvider != null) {
                downloadProvider.queryAll(new DownloadProvider.QueryDownloadListsCallback() {
                    @Override
                    public void onQueried(ArrayList<DownloadItemInfo> items) {
                        checkDownloadThread();
                        
                        onListLoaded(items);
                    }
                }, getDbHandler());
            }
        } catch (Exception e) {
            
        }
    }
    
    /**
     * Rewrites the row to a fresh state: zero bytes, failures and download time, total -1, control
     * 0 and status 189. Once the provider answers, it drops the provider's cached copy of the task
     * and calls the public startTask. That queues a new start, which reloads the row, whether or
     * not completed is true.
     */
    private void resetTaskInternal(final long taskId) {
        checkDownloadThread();
        
        final ContentValues values = new ContentValues();
        values.put("current_bytes", Integer.valueOf(0));
        values.put("total_bytes", Integer.valueOf(-1));
        values.put("control", Integer.valueOf(0));
        values.put("status", Integer.valueOf(189));
        values.put("numfailed", Integer.valueOf(0));
        values.put("download_time", Integer.valueOf(0));
        
        if(downloadProvider != null) {
            downloadProvider.update(taskId, values,
                    new DownloadProvider.UpdateDownloadCallback() {
                        @Override
                        public void onUpdated(boolean completed, long listenerId) {
                            downloadProvider.clearTaskCache(listenerId);
                            
                            startTask(listenerId);
                        }
                });
        }
    }
    /**
     * Pauses only handles that report running; a null entry just goes to the thread-check hook.
     */
    private void pauseActiveTasks() {
        checkDownloadThread();
        
        for (Long id : taskMap.keySet()) {
            DownloadCallback task = taskMap.get(id);
            if (task == null) {
                checkThread(true);
                continue;
            }
            if (task.isRunning()) {
                task.pause();
            }
        }
    }
    /**
     * Reuses the live handle when taskMap has one, or else builds a handle with only its id set.
     * restartTask then fills the handle from the row on the provider's thread. notifyChange is
     * false here, so starting an existing task does not fire onContinuing.
     */
    private void startTaskInternal(final long taskId) {
        checkDownloadThread();

        DownloadCallback t = taskMap.get(taskId);
        final DownloadCallback finalTask;
        if (taskMap.containsKey(taskId)) {
            finalTask = taskMap.get(taskId);
        } else {
            finalTask = new DownloadCallback(context, downloadNotifier, downloadStorage, this, this, this);
            finalTask.id = taskId;
        }
        downloadProvider.post(
                new Runnable() {
                    @Override
                    public void run() {
                        restartTask(taskId, finalTask, false);
                    }

            });

    }

    /**
     * An id with no live handle only reaches the thread-check hook; the row itself is not updated
     * here.
     */
    private void pauseTaskInternal(final long taskId) {
        checkDownloadThread();

        DownloadCallback t = taskMap.get(taskId);

        if (t == null) {
            checkThread(true);
        } else {
            t.pause();
        }
    }

    /**
     * Works in three hops. On the worker it gathers handles, pausing live ones outside the
     * download process. On the provider thread it loads each row so filePath and tempFilePath are
     * known, deletes files when asked and deletes the row. Back on the worker it drops the ids
     * from taskMap and reports onTasksRemoved. An id with no live handle gets a fresh handle whose
     * paths come only from loadTask.
     */
    private void deleteTasksInternal(final long[] downloadIds, final boolean deleteFile) {
        checkDownloadThread();

        final ArrayList<DownloadCallback> tasks = new ArrayList<DownloadCallback>();

        for (int i = 0; i < downloadIds.length; i++) {
            DownloadCallback t = taskMap.get(downloadIds[i]);
            if (taskMap.containsKey(downloadIds[i])) {
                if(!ProcessUtils.isDownloadProcess(context)) {
                    t = taskMap.get(downloadIds[i]);
                    t.pause();
                }
            } else {
                t = new DownloadCallback(context, downloadNotifier, downloadStorage, this, this, this);
                t.id = downloadIds[i];
            }
            tasks.add(t);
        }
        downloadProvider.post(
                new Runnable() {
                    @Override
                    public void run() {
                        checkWorkerThread();

                        for (int i = 0; i < tasks.size(); i++) {
                            DownloadCallback t = tasks.get(i);
                            downloadProvider.loadTask(t.id, t);
                            if (deleteFile) {
                                // Only the download process clears the badge directly; other
                                // processes hand the path to KBrowserService.
                                if(ProcessUtils.isDownloadProcess(context)) {
                                    clearBrowsingBadge(t.filePath);
                                } else {
                                    KBrowserService.getInstance().sendDownloadDestPath(t.filePath);
                                }

                                deleteFile(t.filePath);
                                deleteFile(t.tempFilePath);
                            }
                            downloadProvider.delete(t.id);
                        }

                        // Posted once per batch, and only when files were deleted.
                        if (deleteFile) {
                            RxBus.getInstance().post(new Event(2));
                        }
                        
                        postToWorker(new Runnable() {
                            @Override
                            public void run() {
                                checkDownloadThread();
                                
                                for (int i = 0; i < downloadIds.length; i++) {
                                    taskMap.remove(downloadIds[i]);
                                }
                                get_().onTasksRemoved(true, downloadIds);
                            }
                        });

                        // Runs on the provider thread right after the worker runnable is queued,
                        // so it does not wait for the taskMap cleanup.
                        AlbumManager.getInstance().reset();
                    }

                });

    }

    /**
     * Creates an empty file at a path that does not exist yet, so a restarted task has a target.
     * Null or empty paths are skipped, and a creation failure is only printed.
     */
    private void createFileIfMissing(String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The result of delete is not acted on, so a file that cannot be removed stays where it is
     * without any report.
     */
    private void deleteFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists()) {
                if (!file.delete())
                    ;
            }
        }
    }

    /**
     * Stops a live handle with code 197. An id with no live handle is left alone, row included.
     */
    private void cancelTaskInternal(final long taskId) {
        checkDownloadThread();

        DownloadCallback t = taskMap.get(taskId);

        if (t == null) {
            checkThread(true);
        } else {
            t.stop(197);
        }
    }

    /**
     * Inserts the request's row. The provider calls back with the new id, and insertTask builds a
     * handle for it. restartTask then starts that handle with notifyChange true, so the observer
     * learns of the new task through onContinuing.
     */
    private void insertRequest(final Request r) {
        checkDownloadThread();
        
        downloadProvider.insert(r.toContentValues(),
                new DownloadProvider.InsertDownloadCallback() {
                    @Override
                    public void onInserted(long taskId) {
                        checkWorkerThread();
                        
                        insertTask(taskId);
                    }
        });
    }

    private void insertTask(long taskId) {
        checkWorkerThread();

        final DownloadCallback task = new DownloadCallback(context, downloadNotifier, downloadStorage, this, this, this);
        task.id = taskId;

        restartTask(taskId, task, true);
    }

    /**
     * For a real id (-1 skips this block) it loads the row into the handle, makes sure the target
     * file exists, writes control 0 and status 189 to both row and handle, and starts the task. In
     * either case it then posts to the worker to record the handle in taskMap, binding it to
     * DownloadController outside the download process. With notifyChange set, the observer gets
     * onContinuing with restart flag taskId != -1.
     */
    private void restartTask(final long taskId, final DownloadCallback task, final boolean notifyChange) {
        checkWorkerThread();
    	
        if (taskId != -1) {
            downloadProvider.loadTask(taskId, task);

            createFileIfMissing(task.filePath);

            ContentValues values = new ContentValues();
            values.put("control", Integer.valueOf(0));
            values.put("status", Integer.valueOf(189));
            downloadProvider.update(taskId, values);
            task.status = 189;
            task.control = 0;
            task.start();
        }

        postToWorker(new Runnable() {
            @Override
            public void run() {
                checkDownloadThread();

                if (!ProcessUtils.isDownloadProcess(context)) {
                    if(task.bindController(DownloadController.getInstance())) ;
                }
                
                // Stored inside a postToWorker runnable, like the removal in deleteTasksInternal,
                // so taskMap changes stay on one queue.
                taskMap.put(taskId, task);
                
                if (notifyChange) {
                    get_().onContinuing(taskId != -1, taskId, task.getInfo());
                }
            }

        });
    }

    /**
     * Queries all rows and restarts the matching type 4 entries in state 12 or 13; nothing is
     * removed on this path.
     */
    public void loadTasks(final List<Long> packageNames) {
        postToWorker(new Runnable() {
            @Override
            public void run() {
                queryAndRemove(packageNames);
            }

        });
    }

    private void queryAndRemove(final List<Long> packageNames) {
        checkDownloadThread();
        
        downloadProvider.queryAll(
                new DownloadProvider.QueryDownloadListsCallback() {
                    @Override
                    public void onQueried(
                            ArrayList<DownloadItemInfo> items) {
                        handleFinishedTasks(items, packageNames);
                    }
        });
    }

    /**
     * Runs the same query as loadTasks, but removeFinishedTasks also cancels every type 2 entry.
     */
    public void removeTasks(final List<Long> packageNames) {
        postToWorker(new Runnable() {
            @Override
            public void run() {
                queryTasksToRemove(packageNames);
            }

        });
    }

    private void queryTasksToRemove(final List<Long> packageNames) {
        checkDownloadThread();
        
        downloadProvider.queryAll(
                new DownloadProvider.QueryDownloadListsCallback() {
                    @Override
                    public void onQueried(
                            ArrayList<DownloadItemInfo> items) {
                        removeFinishedTasks(items, packageNames);
                    }
        });
    }

    /**
     * Type 4 entries in state 12 or 13 are restarted when their id is listed. A null list
     * matches every id. Type 2 entries are cancelled regardless of the list. Both go through
     * the public methods, so they are queued again.
     */
    private void removeFinishedTasks(
            ArrayList<DownloadItemInfo> items, List<Long> packageNames) {
        checkInit();

        for (DownloadItemInfo item : items) {
            if (item.type == 4
                    && (item.state == 12 || item.state == 13)) {
                 if (packageNames != null && packageNames.contains(item.id) || packageNames == null) {
                     get_().startTask(item.id);
                 }
            } else if(item.type == 2) {
                 get_().cancelTask(item.id);
            }
        }
    }

    /**
     * The test reads as (list non-null and contains the id) or list null, because && binds tighter
     * than ||. With list [5], id 5 restarts and id 6 does not; with a null list every matching id
     * restarts. Restarts go through the public startTask, so each one is queued again.
     */
    private void handleFinishedTasks(
            ArrayList<DownloadItemInfo> items, List<Long> packageNames) {
        checkInit();

        for (DownloadItemInfo item : items) {
            if (item.type == 4
                    && (item.state == 12 || item.state == 13)) {
                 if (packageNames != null && packageNames.contains(item.id) || packageNames == null) {
                     get_().startTask(item.id);
                 }
            }
        }
    }

    /**
     * Forwards directly, so observer must already be set by init.
     */
    @Override
    public void onListLoaded(ArrayList<DownloadItemInfo> items) {
        checkInit();

         observer.onListLoaded(items);
    }

    /**
     * Queued once by init. It reports the full list to the observer, then, outside the download
     * process, resumeTasks decides for each row whether to restart it or mark it 194.
     */
    private void loadAllTasks() {
        checkDownloadThread();
        
         downloadProvider.queryAll(
                 new DownloadProvider.QueryDownloadListsCallback() {
                     @Override
                     public void onQueried(
                             ArrayList<DownloadItemInfo> items) {
                         onListLoaded(items);

                         if (!ProcessUtils.isDownloadProcess(context))
                             resumeTasks(items);
                     }
         });
    }
    private boolean isEnabled() {
        return notifyEnabled;
    }
    /**
     * A row qualifies when it is type 1 or 2, or type 4 in state 12 or 13, and notifyEnabled is
     * set. Qualifying rows are restarted outside the download process; in the download process
     * only the first one triggers notifyFinished, guarded by flag b. Every other type 1, 2 or 4
     * row gets status 194, and other types are untouched. For example, with notifyEnabled false, a
     * type 2 row gets 194 and nothing restarts.
     */
    private void resumeTasks(ArrayList<DownloadItemInfo> items) {
        checkInit();

        boolean b = true;
        for (DownloadItemInfo item : items) {
            if (((item.type == 2
                    || item.type == 1)
                    || (item.type == 4
                    && (item.state == 12 || item.state == 13)))
                    && isEnabled()) {
                if(ProcessUtils.isDownloadProcess(context) && b) {
                    notifyFinished();
                    b = false;
                }
                if(!ProcessUtils.isDownloadProcess(context)) {
                 get_().startTask(item.id);
                }
            }
            else if (item.type == 1
                    || item.type == 2
                    || item.type == 4) {
                downloadProvider.updateStatus(item.id, 194);
            }
        }
    }

    /**
     * Uses handler id 3, the same id that postToWorker posts to and that checkDownloadThread
     * compares against.
     */
    private Handler getDbHandler() {
        return BackgroundExecutor.getHandler(3);
    }
    
    private boolean isAutoDownloadEnabled() {
        return BrowserSettings.getInstance().isAutoDownloadEnabled();
    }
    
    /**
     * Scans only paths ending in .apk, compared case-insensitively, and passes this object to the
     * scanner along with the task id and path.
     */
    @SuppressLint("DefaultLocale")
    private void installIfApk(final DownloadCallback h) {
        if (h.filePath != null && !h.filePath.isEmpty() && h.filePath.toLowerCase().endsWith(".apk")) {
            VirusScanner.scanAsync(h.id, h.filePath, this);
        }
    }
    
    /**
     * For a task the controller knows: scans its file when it is an APK, as on completion.
     */
    public static void installIfApk(long taskId) {
        DownloadCallback handle = DownloadController.getInstance().buildTaskHandle(taskId);
        // When the controller cannot build a handle for the id, no scan happens.
        if (handle != null) {
            DownloadController.getInstance().downloadManager.installIfApk(handle);
        }
    }

    /**
     * Marks the pic, video or file badge as new unless the album screen already shows that tab
     * (tab 1, 2 or 3). Any name other than pic or video counts as file. idTab stays 0 unless one
     * of the two listed activities is on top, so the badge is then always set. For example, name
     * video while tab 2 is shown changes nothing.
     */
    public static void updateBrowsingBadge(final String name) {
        int idTab = 0;
        Activity activity = KApplication.getInstance().getTopActivity();
        if (activity != null 
                && (activity.getLocalClassName().equals("com.drarivik.browser.privatealbum.AlbumActivity")
                        || activity.getLocalClassName().equals("com.drarivik.toolkit.download.DownloadActivity"))) {
            idTab = AlbumActivity.getMediaType();
        }

        // Stays true only when the matching tab is already open; it then also blocks the album
        // badge below.
        boolean shouldHide = true;
        if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
            if (name.equals("pic")) {
                if (idTab != 1) {
                    BrowserSettings.getInstance().setPicBadge(true);
                    shouldHide = false;
                }
            } else if (name.equals("video")) {
                if (idTab != 2) {
                    BrowserSettings.getInstance().setVideoBadge(true);
                    shouldHide = false;
                }
            } else {
                if (idTab != 3) {
                    BrowserSettings.getInstance().setFileBadge(true);
                    shouldHide = false;
                }
            }
        } else {
            // With the menu popup open, a message with what 0, 1 or 2 and obj true goes to the
            // popup's handler instead, after any pending message with the same what is removed.
            Message msg = Message.obtain();
            msg.obj = true;
            if (name.equals("pic")) {
                if (idTab != 1) {
                    msg.what = 0;
                    shouldHide = false;
                }
            } else if (name.equals("video")) {
                if (idTab != 2) {
                    msg.what = 1;
                    shouldHide = false;
                }
            } else {
                if (idTab != 3) {
                    msg.what = 2;
                    shouldHide = false;
                }
            }
            if (!shouldHide) {
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.removeMessages(msg.what);
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.sendMessage(msg);
            }
        }

        // When a type badge was raised and the album badge is not suppressed, the toolbar's album
        // badge is raised too. That is a stored flag when there is no toolbar, or else a what-0,
        // obj-true message to the toolbar handler.
        if (!shouldHide) {
            if (!BrowserSettings.getInstance().isAlbumBadgeSuppressed()) {
                if (BrowserActivity.getInstance().getMainController().toolBar == null) {
                    BrowserSettings.getInstance().setAlbumBadge(true);
                } else {
                    Message msg = Message.obtain();
                    msg.what = 0;
                    msg.obj = true;
                    BrowserActivity.getInstance().getMainController().toolBar.handler.removeMessages(msg.what);
                    BrowserActivity.getInstance().getMainController().toolBar.handler.sendMessage(msg);
                }
            }
        }
    }
    
    /**
     * Clears a type badge only when name equals the stored newest pic, video or file path. These
     * are checked in that order, so the first match wins, and the update mirrors
     * updateBrowsingBadge with obj false. A match also clears the toolbar album badge. A null,
     * empty or unmatched path changes nothing.
     */
    public static void clearBrowsingBadge(final String name) {
        boolean needClear = false;

        if ((name == null) || name.isEmpty()){
            return;
        }

        if (BrowserSettings.getInstance().getNewPicPath() != null 
                && name.equals(BrowserSettings.getInstance().getNewPicPath())) {
            needClear = true;
            if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
                BrowserSettings.getInstance().setPicBadge(false);
            } else {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = false;
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.removeMessages(msg.what);
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.sendMessage(msg);
            }
        } else if (BrowserSettings.getInstance().getNewVideoPath() != null
                && name.equals(BrowserSettings.getInstance().getNewVideoPath())) {
            needClear = true;
            if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
                BrowserSettings.getInstance().setVideoBadge(false);
            } else {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = false;
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.removeMessages(msg.what);
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.sendMessage(msg);
            }
        } else if (BrowserSettings.getInstance().getNewFilePath() != null
                && name.equals(BrowserSettings.getInstance().getNewFilePath())) {
            needClear = true;
            if (BrowserActivity.getInstance().getMainController().menuPopWindow == null) {
                BrowserSettings.getInstance().setFileBadge(false);
            } else {
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = false;
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.removeMessages(msg.what);
                BrowserActivity.getInstance().getMainController().menuPopWindow.handler.sendMessage(msg);
            }
        }

        if (needClear) {
            if (BrowserActivity.getInstance().getMainController().toolBar == null) {
                BrowserSettings.getInstance().setAlbumBadge(false);
            } else {
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = false;
                BrowserActivity.getInstance().getMainController().toolBar.handler.removeMessages(msg.what);
                BrowserActivity.getInstance().getMainController().toolBar.handler.sendMessage(msg);
            }
        }
    }
    
    /**
     * Needs a handle with a non-empty filePath; otherwise nothing happens. It starts an APK scan
     * when the path qualifies. In the download process it also runs PathUtil.onFileDownloaded on
     * the background executor and stores the path as the newest pic, video or other file according
     * to the media type name.
     */
    private void handleCompletedTask(final DownloadCallback task) {
        checkDownloadThread();

        if (task != null && task.filePath != null && !task.filePath.isEmpty()) {
            final String filepath = task.filePath;

            installIfApk(task);

            if(ProcessUtils.isDownloadProcess(context)) {
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        PathUtil.onFileDownloaded(context, filepath);
                    }
                });
            }

            String name = FileUtils.getMediaType(filepath);
            boolean isInBrowser = ProcessUtils.isBrowserProcess(context);
            boolean isInDownload = ProcessUtils.isDownloadProcess(context);

            if (isInDownload) {
                if (name == "pic") {
                    BrowserSettings.getInstance().setNewPicPath(filepath);
                } else if (name == "video") {
                    BrowserSettings.getInstance().setNewVideoPath(filepath);
                } else {
                    BrowserSettings.getInstance().setNewFilePath(filepath);
                }
            }

            // Badge work depends on the process. A process that is both browser and download
            // updates the badges here. One that is neither sends the path and the latest-item
            // record to KBrowserService. The mixed cases do neither.
            if (isInBrowser && isInDownload) {
                updateBrowsingBadge(name);
            } else if (!isInBrowser && !isInDownload) {
                KBrowserService.getInstance().addItemType(filepath);
                if (name == "pic") {
                    KBrowserService.getInstance().setLatestImage(filepath);
                } else if (name == "video") {
                    KBrowserService.getInstance().setLatestVideo(filepath);
                } else {
                    KBrowserService.getInstance().setLatestOtherFile(filepath);
                }
            }
        }
    }
    
    private void checkInit() {
        
    }
    
    /**
     * Public, so outside callers can queue work on the same handler 3 queue and stay ordered with
     * the task methods.
     */
    public void postToWorker(Runnable r) {
        BackgroundExecutor.post(3, r);
    }
    
    /**
     * Must run before the instance methods. It sets the collaborators and then queues loadAllTasks
     * on the worker. The main-looper handler is built only in the download process, and every
     * message it gets resumes doneThread whatever its what.
     */
    public void init(Context context, IInnDownloadObserver observer, boolean enabled) {
        this.context = context;
        this.observer = observer;
        this.downloadNotifier = new DownloadNotifier(context);
        this.downloadStorage = new DownloadStorage(context);
        this.downloadProvider = DownloadProvider.getInstance();
        this.downloadProvider.init(context);
        this.notifyEnabled = enabled;
        
        postToWorker(new Runnable() {
            public void run() {
                loadAllTasks();
            }
        });
        
        if(ProcessUtils.isDownloadProcess(this.context)) {
            this.mainHandler = new Handler(this.context.getMainLooper()){
               @Override
               public void handleMessage(Message msg){
                    super.handleMessage(msg);
                    if(doneThread!=null){
                        doneThread.resumeQueue();
                    }
               }            
           };
        }
    }
    public interface IGetRunningCount {
        void onRunningCount(long count);
    }
    
    /**
     * Counts on the worker, so the scan sees taskMap in queue order with its adds and removes. The
     * callback runs on that worker thread, not the caller's.
     */
    public void getRunningCount(final IGetRunningCount callback) {
        postToWorker(new Runnable() {
            public void run() {
                long count = 0;
                for (Iterator<DownloadCallback> i = taskMap.values().iterator(); i.hasNext();) {
                    DownloadCallback t = i.next();
                    if (t.isRunning()) {
                         ++count;
                    }
                }
                callback.onRunningCount(count);
            }
        });
    }
    
    /**
     * Compares the current thread with handler 1's looper thread and hands the result to
     * checkThread.
     */
    private void checkWorkerThread() {
        checkThread(BackgroundExecutor.getHandler(1)
                .getLooper().getThread().getId() == Thread.currentThread().getId());
    }
    /**
     * Skipped entirely in the download process; elsewhere it compares against handler 3's thread.
     */
    private void checkDownloadThread() {
        if(!ProcessUtils.isDownloadProcess(context)) {
            checkThread(BackgroundExecutor.getHandler(3)
                    .getLooper().getThread().getId() == Thread.currentThread().getId());
        }
    }
    
    // Thread check hook; does nothing with the result.
    private void checkThread(boolean t) {
    }
    
    private DownloadManagerImp get_() {
        return this;
    }
    /**
     * Releases the controller and the provider, then stops the done queue thread if one was
     * started.
     */
    public void release() {
        DownloadController.getInstance().release();
        downloadProvider.release();
        if (doneThread != null) doneThread.shutdown();
    }
    @Override
    public void onContinuing(boolean downloadRestart, long taskId,
            DownloadItemInfo downloadItems) {
        checkInit();

        observer.onContinuing(downloadRestart, taskId, downloadItems);
    }
    @Override
    public void onStatusChange(long listenerId, int status) {
        checkInit();
        
        observer.onStatusChange(listenerId, status);
    }
    /**
     * Persists the new status first. The callback, on the db handler, copies the status into any
     * live handle, maps it through StatusMapper to a public status and a reason, and reports those
     * through onProgressChange, so completion handling sees the mapped value.
     */
    @Override
    public void onTaskStatusChange(long taskId, int status) {
        downloadProvider.updateStatus(taskId, status, new DownloadProvider.UpdateDownloadStatusCallback() {
            @Override
            public void onStatusUpdated(boolean success, long id, int newStatus) {
                checkDownloadThread();

                DownloadCallback task = taskMap.get(id);
                if (task != null) {
                    task.status = newStatus;
                }
                int publicStatus = StatusMapper.toStatus(newStatus);
                int reason = StatusMapper.toReason(newStatus);
                onProgressChange(id, publicStatus, reason);
            }
        }, getDbHandler());
    }
    @Override
    public void onTasksRemoved(boolean downloadRestart, long[] downloadIds) {
        checkInit();
        
        observer.onTasksRemoved(downloadRestart, downloadIds);
    }
    @Override
    public void onProgressUpdate(long id, long downloadBytes, long totalBytes, long speed) {
        checkInit();
        
        if (observer != null) {
            observer.onProgressUpdate(id, downloadBytes, totalBytes, speed);
        }
    }
    /**
     * Goes through onProgressUpdate, which skips the forward when observer is null.
     */
    @Override
    public void onTaskProgressUpdate(long id, long downloadBytes, long totalBytes, long speed) {
        checkInit();

        onProgressUpdate(id, downloadBytes, totalBytes, speed);
    }
    /**
     * Overwritten by each completion handled in the download process; it holds the most recent
     * name enqueued or recorded.
     */
    private String fileName;
    /**
     * Forwards to the observer first, then runs side effects for progress codes 8 and 16. The
     * handle comes from taskMap, or, in the download process when missing there, from
     * observer.buildTaskHandle. With observer null nothing runs at all.
     */
    @Override
    public void onProgressChange(long downloadId, int progress, int statusMsgID) {
        checkInit();
        
        if (observer != null) {
            observer.onProgressChange(downloadId, progress, statusMsgID);
            
            DownloadCallback h = taskMap.get(downloadId);
            if(ProcessUtils.isDownloadProcess(context)) {
                if (h == null) {
                    h = observer.buildTaskHandle(downloadId);
                }
            }
            
            // On 8 with auto download enabled it runs completion handling. In the download process
            // with a file path, it also starts the done popup thread on first use and queues the
            // file's name.
            if (progress == 8
                    && isAutoDownloadEnabled()) {
                handleCompletedTask(h);
                if(ProcessUtils.isDownloadProcess(context)) {
                    if(h != null && h.filePath != null && !h.filePath.isEmpty()) {
                        if(doneThread == null) {
                            doneThread = new DoneNotifyThread();
                            doneThread.start();
                        }
                        File dl = new File(h.filePath);
                        fileName = dl.getName();
                        doneThread.enqueue(new DoneItem(downloadId, fileName, h));
                    }
                }
            }

            // Records the last downloaded file name on 8 whether or not auto download is enabled.
            if(ProcessUtils.isDownloadProcess(context)) {
                if(progress == 8 && h != null 
                		 && h.filePath != null && !h.filePath.isEmpty()) {
                  File dl = new File(h.filePath);
                  fileName = dl.getName();
                  if (DebugLog.enabled) 
                  	DebugLog.log("FIVE_STAR", "xiutan dl done "+fileName);
                  BrowserSettings.getInstance().setLastDownloadedFileName(fileName);
                }
            }
            
             // Outside the download process, 8 gives result 1 and 16 gives result 2, and other
             // codes report nothing. The event carries getFileType's code, the upper-cased
             // extension, the result and the URL host, which is unknown when url is null. The rate
             // type is 1 for 8; for 16 it is 3 when the handle's status is 490 and 2 otherwise.
             if(!ProcessUtils.isDownloadProcess(context)) {
                  if (h != null) {
                      String resultStr = null;
                      switch (progress) {
                          case 8:
                              resultStr = "1";
                              break;
                          case 16:
                              resultStr = "2";
                          break;
                      }

                      if (resultStr != null) {
                          if (h.filePath != null
                                  && !h.filePath.isEmpty()) {
                              HashMap<String, String> data = new HashMap<String, String>();
                              File file = new File(h.filePath);
                              data.put("types", getFileType(file));
                              data.put("name", FileTypes.getFileExtension(h.filePath)
                                      .toUpperCase());
                              data.put("result", resultStr);
                              String host = "unknown";
                              if (h.url != null)
                                  host = Uri.parse (h.url).getHost();
                              data.put("url", host);
                              StatsReporter.reportEvent("armorfly_browsing_download", data);
                              
                              int type = 1;
                              if (progress != 8) {
                                  if (h.status == 490) {
                                      type = 3;
                                  } else {
                                      type = 2;
                                  }
                              }
                              
                              DownloadRateStats.reportDownloadRate(type, h.reportSource, h.reportPage, h.filePath);
                          }
                      }
                  }
              }
        }
      }
        
    
    /**
     * Always returns null, so callers of this object's buildTaskHandle get no task.
     */
    @Override
    public DownloadCallback buildTaskHandle(long id) {
        return null;
    }

    /**
     * Writes the scan result to the row's viruscheck column without a completion callback, then
     * forwards it to the observer.
     */
    @Override
    public void onVirusCheck(long taskId, int checkResult, String filePath,
            long fileSize) {
        checkInit();
        final ContentValues values = new ContentValues();
        values.put("viruscheck", Integer.valueOf(checkResult));
        downloadProvider.update(taskId, values, null);
        
        observer.onVirusCheck(taskId, checkResult, filePath, fileSize);
    }
    /**
     * Returns a code from 1 to 6 for the first check that matches, in the order image, video,
     * audio, APK, archive, document. A missing file or no match gives 7.
     */
    private String getFileType(File file) {
        String fileType = "7";
        if (file.exists()) {
            if (FileTypes.isImageFile(file)) {
                fileType = "1";
            } else if (FileTypes.isVideoFile(file)) {
                fileType = "2";
            } else if (FileTypes.isAudioFile(file)) {
                fileType = "3";
            } else if (FileTypes.isApk(file)) {
                fileType = "4";
            } else if (FileTypes.isArchiveFile(file)) {
                fileType = "5";
            } else if (FileTypes.isDocumentFile(file)) {
                fileType = "6";
            } else {
                fileType = "7";
            }
        }

        return fileType;
    }
    
	/**
	 * Forwards to the observer; resumeTasks calls this at most once per list.
	 */
	@Override
	public void notifyFinished() {
		observer.notifyFinished();
	}

}
