/*
 * Runs doInBackground on a pool thread and delivers its result on the main thread.
 * executeOnExecutor moves status from PENDING to RUNNING, calls onPreExecute on the calling
 * thread, then submits a FutureTask wrapping the worker to the chosen executor. The worker lowers
 * its thread priority, runs doInBackground and posts the result to a handler on the main looper.
 * That handler calls finish, which chooses onPostExecute or onCancelledWithResult and then marks
 * the task FINISHED. If the future ends without the worker ever running, its done hook posts a
 * null result instead, so the main-thread step still happens.
 */
package ks.cm.antivirus.common;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.drarivik.debug.DebugLog;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A variant of Android's AsyncTask that runs on its own thread pool.
 */
public abstract class CustomAsyncTask<Params, Progress, Result> {

    private static final String LOG_TAG = "CustomAsyncTask";

    /**
     * Indicates the current status of the task. Each status will be set only
     * once during the lifetime of a task.
     */
    public enum Status {
        /**
         * Indicates that the task has not been executed yet.
         */
        PENDING,
        /**
         * Indicates that the task is running.
         */
        RUNNING,
        /**
         * Indicates that {@link CustomAsyncTask#onPostExecute} has finished.
         */
        FINISHED,
    }

    /**
     * Carries the task instance along with the payload, so the single static handler knows which
     * task to call back.
     */
    private static final class AsyncTaskResult<Data> {
        final CustomAsyncTask task;
        final Data[] data;

        AsyncTaskResult(final CustomAsyncTask task, final Data... data) {
            this.task = task;
            this.data = data;
        }
    }

    /**
     * Bound to the main looper, so finish and onProgressUpdate run on the main thread no matter
     * which thread sent the message.
     */
    private static class InternalHandler extends Handler {

        InternalHandler() {
            super(Looper.getMainLooper());
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(final Message msg) {
            final AsyncTaskResult<?> result = (AsyncTaskResult<?>) msg.obj;

            // Any other message code is ignored.
            switch (msg.what) {
            case MESSAGE_POST_RESULT:
                // There is only one result
                result.task.finish(result.data[0]);
                break;
            case MESSAGE_POST_PROGRESS:
                result.task.onProgressUpdate(result.data);
                break;
            }
        }
    }

    /**
     * Feeds commands to threadPoolExecutor one at a time, in submission order. Each command is
     * wrapped so that its finally block starts the next one, even when the command throws.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    private static final class SerialExecutor implements Executor {

        final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        Runnable active;

        protected synchronized void scheduleNext() {
            // When the queue is empty, poll returns null and active becomes null, which lets the
            // next execute call restart the chain.
            if ((active = tasks.poll()) != null) {
                threadPoolExecutor.execute(active);
            }
        }

        @Override
        public synchronized void execute(final Runnable command) {
            tasks.offer(new Runnable() {
                @Override
                public void run() {
                    try {
                        command.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });

            // Only an idle executor starts work here; otherwise the running wrapper's finally
            // block picks up the new entry.
            if (active == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Both fields are filled in by executeOnExecutor just before submission, and call() reads them
     * on the pool thread.
     */
    private static abstract class WorkerRunnable<Params, Result> implements Callable<Result> {
        Params[] params;
        Executor executor;
    }

    private static final int MESSAGE_POST_RESULT = 0x1;
    private static final int MESSAGE_POST_PROGRESS = 0x2;

    /**
     * Core threads are CPU count plus one; for example, 4 processors give 5 core threads.
     */
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    /**
     * Threads are named "CustomAsyncTask #1", "#2" and so on, from a shared counter.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCount = new AtomicInteger(1);

        @Override
        public Thread newThread(final Runnable runnable) {
            return new Thread(runnable, "CustomAsyncTask #" + threadCount.getAndIncrement());
        }
    };
    /**
     * The queue holds at most 128 waiting tasks. Threads beyond the core count, up to 128, are
     * only added once the queue is full, and with the default rejection policy any further execute
     * call throws RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<Runnable>(128);
    public static final Executor threadPoolExecutor = new ThreadPoolExecutor(corePoolSize,
            128, 1, TimeUnit.SECONDS, poolWorkQueue, threadFactory);
    public static final Executor serialExecutor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
            ? new SerialExecutor() : Executors.newSingleThreadExecutor(threadFactory);

    /**
     * The one main-thread handler shared by every task.
     */
    private static final InternalHandler internalHandler = new InternalHandler();

    /**
     * execute() uses this, so tasks started through it run one after another.
     */
    private static volatile Executor defaultExecutor = serialExecutor;

    private volatile Status status = Status.PENDING;

    /**
     * Read by isCancelled; finish checks it to choose between the cancelled callback and
     * onPostExecute.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Tells the future's done hook whether the worker already posted a result, which prevents a
     * second post.
     */
    private final AtomicBoolean taskInvoked = new AtomicBoolean();

    /**
     * Holds -1 when no timing is in progress. It is only updated when DebugLog is enabled, to time
     * each phase.
     */
    private long startTime = -1;
    private String taskName = this.getClass().getSimpleName();

    private final WorkerRunnable<Params, Result> worker = new WorkerRunnable<Params, Result>() {
        @Override
        public Result call() {
            // Set before anything else, so a cancellation that lands after this point will not
            // make done() post a second result.
            taskInvoked.set(true);

            Result result = null;
            try {
                // setThreadPriority can throw IllegalArgumentException; the task then simply runs
                // at the thread's current priority.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            } catch (IllegalArgumentException ignored) {
            }

            // startTime was last set at the end of onPreExecute, so this measures the wait in the
            // executor: set at 1000 ms and run at 1250 ms logs 250.
            if (DebugLog.enabled) {
                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;
                startTime = endTime;
                String line = "runDoInBackground>> " + taskName + ", elapsed time before start:" + elapsedTime;
                Executor tmpExecutor = this.executor;
                // The executor appears in the log only when it differs from the default.
                if (tmpExecutor != defaultExecutor) {
                    line += ", " + tmpExecutor;
                }
                Log.d(LOG_TAG, line);
            }
            result = doInBackground(this.params);
            if (DebugLog.enabled) {
                long endTime = System.currentTimeMillis();
                long elapsedTime = endTime - startTime;
                startTime = -1;
                Log.d(LOG_TAG, "runDoInBackground<< " + taskName + ", elapsed time:" + elapsedTime);
            }
            // postResult hands back its argument, so the future's get() returns the same value
            // that was posted.
            return postResult(result);
        }
    };

    private final FutureTask<Result> future = new FutureTask<Result>(worker) {
        @Override
        protected void done() {
            try {
                // done() is only called after completion, so get() returns at once or throws the
                // task's failure or cancellation.
                onFutureDone(get());
            } catch (InterruptedException e) {
                Log.w(LOG_TAG, e);
            } catch (ExecutionException e) {
                // Rethrows the doInBackground failure on the worker thread.
                throw new RuntimeException("An error occured while executing doInBackground()",
                        e.getCause());
            } catch (CancellationException e) {
                // If the task was cancelled before the worker ran, a null result is posted so that
                // finish still runs on the main thread.
                onFutureDone(null);
            }
        }
    };

    /**
     * Posts only when the worker never ran; otherwise the worker has already posted from call().
     */
    private void onFutureDone(final Result result) {
        if (!taskInvoked.get()) {
            postResult(result);
        }
    }

    private Result postResult(final Result result) {
        @SuppressWarnings("unchecked")
        final Message message = internalHandler.obtainMessage(MESSAGE_POST_RESULT,
                new AsyncTaskResult<Result>(this, result));
        message.sendToTarget();
        return result;
    }

    /**
     * Always runs on the main thread through the handler.
     */
    private void finish(final Result result) {
        if (isCancelled()) {
            onCancelledWithResult(result);
        } else {
            onPostExecute(result);
        }
        // Status changes only after the callback returns, so getStatus-style checks made inside
        // onPostExecute still see RUNNING.
        status = Status.FINISHED;
    }

    /**
     * Note: Should not perform any UI thread in this method
     */
    protected abstract Result doInBackground(final Params... params);

    /**
     * Should perform any UI thread operation in this method
     */
    protected void onPostExecute(final Result result) {
    }

    /**
     * Should perform any UI thread operation in this method
     */
    protected void onCancelled() {
    }

    /**
     * Should perform any UI thread operation in this method
     */
    protected void onCancelledWithResult(final Result result) {
        // By default the result is dropped and the plain onCancelled hook runs.
        onCancelled();
    }

    protected void onProgressUpdate(final Progress... values) {
    }

    @SuppressWarnings("unchecked")
    public final CustomAsyncTask<Params, Progress, Result> executeOnExecutor(
            final Executor exec,
            final Params... params) {

        // Only PENDING falls through, which makes every task single-use.
        switch (status) {
        case RUNNING:
            throw new IllegalStateException("Cannot execute task: the task is already running.");
        case FINISHED:
            throw new IllegalStateException("Cannot execute task: the task has already been executed "
                    + "(a task can be executed only once)");
        }
        // Set before onPreExecute, so a re-entrant execute call from inside it throws instead of
        // starting the task twice.
        status = Status.RUNNING;

        if (DebugLog.enabled) {
            Log.d(LOG_TAG, "onPreExecute>> " + taskName);
            startTime = System.currentTimeMillis();
        }
        // Runs synchronously on whatever thread called execute, before any background work is
        // submitted.
        onPreExecute();
        if (DebugLog.enabled) {
            long endTime = System.currentTimeMillis();
            long elapsedTime = endTime - startTime;
            startTime = endTime;
            Log.d(LOG_TAG, "onPreExecute<< " + taskName + ", elapsed time:" + elapsedTime);
        }

        // These are assigned before submission; handing the task to an executor makes these writes
        // visible to the pool thread that runs call().
        worker.params = params;
        worker.executor = exec;
        exec.execute(future);

        return this;
    }

    /**
     * Should perform any UI thread operation in this method
     */
    protected void onPreExecute() {
    }

    public final CustomAsyncTask<Params, Progress, Result> execute(final Params... params) {
        // Because the default is the serial executor, tasks started this way run one after
        // another, not in parallel.
        return executeOnExecutor(defaultExecutor, params);
    }

    public final boolean isCancelled() {
        return cancelled.get();
    }
}
