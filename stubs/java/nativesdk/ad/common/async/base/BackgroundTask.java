package nativesdk.ad.common.async.base;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the ad SDK's task base (nativesdk.ad.common.async.base.BackgroundTask, not
 * published): doInBackground runs on a worker thread, onPostExecute on the main thread, unless the
 * task was cancelled.
 */
public abstract class BackgroundTask<Params, Result> {
    public enum TaskStatus {
        PENDING, RUNNING, FINISHED
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    protected abstract Result doInBackground(Params... params);

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }

    public TaskStatus getStatus() {
        return status;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean cancel(boolean mayInterrupt) {
        cancelled = true;
        status = TaskStatus.FINISHED;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) {
                            status = TaskStatus.FINISHED;
                            onPostExecute(result);
                        }
                    }
                });
            }
        });
        return this;
    }
}
