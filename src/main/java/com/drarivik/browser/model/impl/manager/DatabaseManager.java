/*
 * Lazily builds one bookmark model and one history model per manager from the app context, and
 * provides a shared serial executor for database work. Runnables given to serialExecutor are
 * wrapped and queued, and only one runs at a time on a single-thread pool of minimum-priority
 * threads. Each wrapped runnable schedules the next one when it ends, even if it threw. initialize
 * and release do nothing and return 0.
 */
package com.drarivik.browser.model.impl.manager;

import android.os.AsyncTask;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.model.IBookmark;
import com.drarivik.browser.model.IHistory;
import com.drarivik.browser.model.IManager;
import com.drarivik.browser.model.impl.BrowserHistoryModel;
import com.drarivik.browser.model.impl.ContentBookmark;
import com.drarivik.browser.utils.Logger;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Gives access to the bookmark and history models and runs database tasks
 * one after another.
 */
public class DatabaseManager implements IManager {
    private IBookmark bookmark;
    private IHistory history;

    /**
     * Names threads "DatabaseTask #1", "#2" and so on, and gives them the lowest priority so
     * database work yields to other threads; the counter is shared by every thread the pool
     * creates.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DatabaseTask #" + threadNumber.getAndIncrement());
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    };
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * Core and maximum size are both 1, so submitted work runs on one thread in submission order,
     * with at most 10 runnables waiting in taskQueue.
     */
    private static final Executor executor =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, taskQueue, threadFactory);

    public static final SerialExecutor serialExecutor = new SerialExecutor();

    private static class TaskHolder {
        AsyncTask<Boolean, Integer, String> task;
        Boolean[] params;
    }

    public static class SerialExecutor implements Executor {
        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        final ArrayDeque<TaskHolder> advancedTasks = new ArrayDeque<TaskHolder>(100);
        /**
         * The wrapped runnable most recently handed to the pool, or null once the tasks queue has
         * drained; execute uses null to know it must start the chain itself.
         */
        Runnable active;

        /**
         * Advanced tasks take precedence over plain runnables. When the plain queue is empty too,
         * active becomes null, which lets the next execute call restart scheduling.
         */
        protected synchronized void scheduleNext() {
            TaskHolder task = advancedTasks.poll();
            if (task != null) {
                Logger.debug("DatabaseManager", "execute advanced task");
                task.task.executeOnExecutor(executor, task.params);
            }else{
                if ((active = tasks.poll()) != null) {
                    Logger.debug("DatabaseManager","schedule, DB Thread tasks size:" + tasks.size());
                    executor.execute(active);
                }
            }
        }

        /**
         * Wraps r so a failure is printed instead of ending the chain, and the finally block
         * starts the next queued runnable. Example: three calls while one task runs leave three
         * wrappers queued; each one, on finishing, polls the next.
         */
        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        r.run();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            Logger.debug("DatabaseManager", "offer, DB Thread tasks size:" + tasks.size());
            // Only the first call after the queue drained starts work; later calls just queue
            // behind the running task.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    public int initialize() {
        return 0;
    }

    public int release() {
        return 0;
    }

    /**
     * Created on first use from the application context and returned on every later call;
     * getHistory works the same way.
     */
    public IBookmark getBookmark() {
        if (bookmark == null) {
            bookmark = new ContentBookmark(BrowserEngine.getAppContext());
        }
        return this.bookmark;
    }

    public IHistory getHistory() {
        if (history == null) {
            history = new BrowserHistoryModel(BrowserEngine.getAppContext());
        }
        return this.history;
    }


}
