/*
 * Runs image-filter and removal tasks one at a time on a private worker thread that drains a
 * priority queue. Callers enqueue one task per image of a page. Images whose width and height both
 * exceed 80 pixels are passed to the listener on the worker thread. Enqueuing just a page url adds
 * a top-priority removal task that deletes that page's image tasks still waiting in the queue. The
 * thread starts in the constructor, and tasks that run while no listener is set are dropped, so
 * set the listener before enqueuing.
 */
package com.drarivik.browser.gallery;

import android.util.Log;

import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RemoteImageFilter {
    private final int maxWidth = 80;
    private final int maxHeight = 80;

    private AtomicBoolean running =
            new AtomicBoolean(true);

    // Higher priority first; for equal priority, older tasks first.
    private Comparator<Task> taskOrder = new Comparator<Task>() {
        @Override
        public int compare(Task t1, Task t2) {
            // Higher priority sorts first, and on equal priority the earlier nanoTime timestamp
            // goes first. The comparator never returns 0, so any two tasks get a strict order.
            int cmpResult = -1;

            if (t1.getPriority() == t2.getPriority()) {
                cmpResult = t1.getTimestamp() < t2.getTimestamp() ? -1 : 1;
            } else {
                cmpResult = t1.getPriority() <= t2.getPriority() ? 1: -1;
            }

            return cmpResult;
        }
    };

    private PriorityBlockingQueue<Task> taskQueue =
            new PriorityBlockingQueue<Task>(5, taskOrder);

    private Thread workerThread = new Thread(new Runnable() {
        @Override
        public void run() {
            while (running.get()) {
                try {
                    // The 200 ms timeout lets the loop re-check running even when no task arrives.
                    // An interrupt is printed, and the loop then goes on.
                    Task task = taskQueue.poll(200, TimeUnit.MILLISECONDS);
                    if (task == null) continue;
                    task.execute();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    });

    private FilterListener listener;


    public RemoteImageFilter() {
        workerThread.start();
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public interface FilterListener {
        /**
         * Called on the worker thread for each image the filter keeps.
         */
        void onImageFiltered(String pageUrl, String imageUrl);
    }

    /**
     * Type 0 task for one image of a page. Its url is the page's, so a RemoveTask for that page
     * drops it while queued, and its title is the image's url. Images not larger than
     * maxWidth x maxHeight (icons, spacers, counters) are dropped.
     */
    public class FilterTask extends Task {
        private final int width;
        private final int height;

        public FilterTask(String pageUrl, String imageUrl, int width, int height) {
            // Type 0 with priority 0 makes this task removable by any RemoveTask whose url equals
            // pageUrl.
            super(0, pageUrl, imageUrl, 0);
            this.width = width;
            this.height = height;
        }

        @Override
        public void execute() {
            // Both sides must exceed the limits: 100x50 is dropped because 50 is not above 80,
            // while 81x81 is kept.
            if (width > maxWidth && height > maxHeight && listener != null) {
                listener.onImageFiltered(url, title);
            }
        }
    }

    public class RemoveTask extends Task {
        public RemoveTask(String url, String title, int priority) {
            super(1, url, title, priority);
        }

        @Override
        public void execute() {
            // This runs on the worker thread, so no filter task executes while the queue is
            // scanned. Filter tasks that have already run are not affected.
            synchronized (taskQueue) {
                Iterator<Task> iter = taskQueue.iterator();
                while (iter.hasNext()) {
                    Task task = iter.next();

                    if (task.getType() == 0 && task.getUrl().equals(url)) {
                        Log.d("xxx", "remove task: " + task.getTitle());
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Queues one image of a page, with its size in pixels as the page gives it.
     */
    public void enqueue(String pageUrl, String imageUrl, int width, int height) {
        if (pageUrl == null || imageUrl == null) return;
        taskQueue.put(new FilterTask(pageUrl, imageUrl, width, height));
    }

    public void enqueue(String url) {
        if (url == null) return;
        // Integer.MAX_VALUE puts the removal ahead of every filter task, since those all have
        // priority 0, so the worker takes it next.
        taskQueue.put(new RemoveTask(url, null, Integer.MAX_VALUE));
    }

    public abstract class Task {
        protected int type;
        protected String url;
        protected String title;
        protected int priority;
        protected long timestamp;

        public Task(int type, String url, String title, int priority) {
            this.type = type;
            this.url = url;
            this.title = title;
            this.priority = priority;
            // nanoTime supplies the tie-break order for tasks of equal priority.
            this.timestamp = System.nanoTime();
        }

        public abstract void execute();

        public int getType() {
            return type;
        }

        public int getPriority() {
            return priority;
        }

        public String getUrl() {
            return url;
        }

        public String getTitle() {
            return title;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
