package com.drarivik.download_refactor;

import android.content.ContentValues;
import android.content.Context;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.download_refactor.db.DownloadProvider;
import com.drarivik.download_refactor.dialog.DownloadNotifier;
import com.drarivik.download_refactor.dinterface.IContinuingStatusChange;
import com.drarivik.download_refactor.dinterface.IProgressChange;
import com.drarivik.download_refactor.dinterface.IStatusChange;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusChecker;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusMonitor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ks.cm.antivirus.common.utils.ProcessUtils;

/**
 * One download: fetches url over HTTP into filePath. A task that has bytes already asks for the
 * rest with a Range header and goes on where the server answers 206; a server that sends the whole
 * file again cannot resume it (status 489). At most DownloadConfig.getThreadCount() tasks transfer
 * at once; the others wait as pending. A dropped connection is retried twice, then the task waits
 * for the network (195) or fails (495). pause() and stop() take effect at the next read. Status
 * changes, byte counts and percent go to the three listeners, which DownloadManagerImp is.
 */
public class DownloadCallback implements Runnable {
    private static final int MAX_RETRIES = 2;
    private static final long REPORT_INTERVAL_MS = 500;
    private static final LinkedList<DownloadCallback> waiting = new LinkedList<DownloadCallback>();
    private static int running;
    private static final ExecutorService threads = Executors.newCachedThreadPool();

    public long id = -1;
    public String filePath;
    public String tempFilePath;
    public String url;
    public volatile int status;
    public volatile int control;
    /** For the rate statistics: how long the transfer took (ms) and how many bytes it moved. */
    public long reportSource;
    public long reportPage;

    private Context context;
    private DownloadStorage storage;
    private IContinuingStatusChange statusListener;
    private IProgressChange progressListener;
    private IStatusChange percentListener;
    private DownloadController controller;

    private String referer;
    private String mimeType;
    private String headers;
    private String etag;
    private long currentBytes;
    private long totalBytes = -1;
    private long startTime;
    private boolean partialSupported;
    private int allowedNetworkTypes = 6;
    /** True from start() until the task has stopped. */
    private volatile boolean active;
    /** The status to end with when pause() or stop() ask the transfer to stop; 0 otherwise. */
    private volatile int stopStatus;
    private volatile HttpURLConnection connection;

    public DownloadCallback() {
    }

    public DownloadCallback(Context context, DownloadNotifier notifier, DownloadStorage storage,
                            IContinuingStatusChange statusListener, IProgressChange progressListener,
                            IStatusChange percentListener) {
        this.context = context;
        this.storage = storage;
        this.statusListener = statusListener;
        this.progressListener = progressListener;
        this.percentListener = percentListener;
    }

    /**
     * Called by DownloadProvider.loadTask with the rest of the row.
     */
    public void load(String referer, String mimeType, String headers, long currentBytes,
                     long totalBytes, String etag, boolean partialSupported,
                     int allowedNetworkTypes, long startTime) {
        this.referer = referer;
        this.mimeType = mimeType;
        this.headers = headers;
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.etag = etag;
        this.partialSupported = partialSupported;
        this.allowedNetworkTypes = allowedNetworkTypes;
        this.startTime = startTime;
    }

    /**
     * Lets this task keep the controller's copy of its info up to date (partial support).
     */
    public boolean bindController(DownloadController controller) {
        this.controller = controller;
        return controller != null;
    }

    public boolean isRunning() {
        return active;
    }

    /**
     * Queues the task; it starts transferring when a slot is free. Transfers run only in the
     * download service's process: in the main process the service is asked to resume the task.
     */
    public void start() {
        if (ProcessUtils.isMainProcess(context)) {
            DownloadController.getInstance().resumeDownload(id);
            return;
        }
        synchronized (waiting) {
            if (active) {
                return;
            }
            active = true;
            stopStatus = 0;
            waiting.add(this);
        }
        setStatus(StatusMapper.PENDING);
        schedule();
    }

    public void pause() {
        stop(StatusMapper.PAUSED);
    }

    /**
     * Stops the task and leaves it in the given status. A running transfer reports "pausing"
     * until its thread has let go of the connection and the file.
     */
    public void stop(int endStatus) {
        boolean queued;
        synchronized (waiting) {
            if (!active) {
                return;
            }
            stopStatus = endStatus;
            queued = waiting.remove(this);
            if (queued) {
                active = false;
            }
        }
        if (queued) {
            setStatus(endStatus);
            return;
        }
        setStatus(StatusMapper.PAUSING);
        final HttpURLConnection c = connection;
        if (c != null) {
            // on its own thread: a connection may block disconnect() until a read returns
            new Thread(new Runnable() {
                @Override
                public void run() {
                    c.disconnect();
                }
            }).start();
        }
    }

    public DownloadItemInfo getInfo() {
        DownloadItemInfo info = new DownloadItemInfo();
        info.id = id;
        info.url = url;
        info.key = url;
        info.filePath = filePath;
        info.referer = referer;
        info.mimeType = mimeType;
        info.status = StatusMapper.toStatus(status);
        info.errorCode = StatusMapper.toReason(status);
        info.type = info.status;
        info.state = info.errorCode;
        info.currentBytes = currentBytes;
        info.totalBytes = totalBytes;
        info.progress = (int) info.getProgress();
        info.allowedNetworkTypes = allowedNetworkTypes;
        info.partialSupported = partialSupported;
        info.startTime = new Date(startTime != 0 ? startTime : System.currentTimeMillis());
        return info;
    }

    /**
     * A new thread count takes effect at once for waiting tasks.
     */
    static void onSlotsChanged() {
        schedule();
    }

    private static void schedule() {
        synchronized (waiting) {
            while (running < DownloadConfig.getThreadCount() && !waiting.isEmpty()) {
                running++;
                threads.execute(waiting.removeFirst());
            }
        }
    }

    @Override
    public void run() {
        int endStatus;
        try {
            endStatus = transfer();
        } catch (RuntimeException e) {
            e.printStackTrace();
            endStatus = 491;
        }
        synchronized (waiting) {
            running--;
            active = false;
            if (stopStatus != 0) {
                endStatus = stopStatus;
            }
        }
        save(endStatus);
        setStatus(endStatus);
        schedule();
    }

    private void setStatus(int newStatus) {
        status = newStatus;
        if (statusListener != null) {
            statusListener.onTaskStatusChange(id, newStatus);
        }
    }

    private void save(int endStatus) {
        ContentValues values = new ContentValues();
        values.put("current_bytes", currentBytes);
        values.put("total_bytes", totalBytes);
        values.put("etag", etag);
        values.put("partial", partialSupported ? 1 : 0);
        values.put("status", endStatus);
        DownloadProvider.getInstance().update(id, values);
    }

    /**
     * Where the task may not use the current network: 195 with no network, 196 when only Wi-Fi is
     * allowed; 0 when it may go on.
     */
    private int networkBlock() {
        NetworkStatusMonitor monitor = NetworkStatusMonitor.getInstance();
        if (!monitor.isNetworkAvailable()) {
            return StatusMapper.WAITING_FOR_NETWORK;
        }
        if (!monitor.isWifiConnected() && PrefSettingsModel.getInstance().isWifiDownloadOnly()
                && !NetworkStatusChecker.getInstance().isNetworkAllowed(allowedNetworkTypes)
                && !NetworkStatusChecker.getInstance().isAllowedOnMobile(url)) {
            return StatusMapper.QUEUED_FOR_WIFI;
        }
        return 0;
    }

    /**
     * Runs on a pool thread; returns the status the task ends in.
     */
    private int transfer() {
        int failures = 0;
        if (stopStatus != 0) {
            return stopStatus;
        }
        setStatus(StatusMapper.RUNNING);
        long began = System.currentTimeMillis();
        long bytesAtStart = currentBytes;
        while (true) {
            if (stopStatus != 0) {
                return stopStatus;
            }
            int blocked = networkBlock();
            if (blocked != 0) {
                return blocked;
            }
            try {
                int result = fetch();
                if (result == StatusMapper.SUCCESS) {
                    reportSource = System.currentTimeMillis() - began;
                    reportPage = currentBytes - bytesAtStart;
                }
                return result;
            } catch (IOException e) {
                if (stopStatus != 0) {
                    return stopStatus;
                }
                ContentValues values = new ContentValues();
                values.put("current_bytes", currentBytes);
                values.put("numfailed", ++failures);
                DownloadProvider.getInstance().update(id, values);
                if (failures > MAX_RETRIES) {
                    blocked = networkBlock();
                    return blocked != 0 ? blocked : 495;
                }
                try {
                    Thread.sleep(1000L * failures);
                } catch (InterruptedException ie) {
                    return StatusMapper.PAUSED;
                }
            }
        }
    }

    /**
     * One HTTP exchange; IOExceptions are the ones worth retrying.
     */
    private int fetch() throws IOException {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) {
            return StatusMapper.BAD_URL;
        }
        File file = new File(filePath);
        if (currentBytes > 0 && file.length() < currentBytes) {
            // the file lost bytes since the last run: only what is on disk counts
            currentBytes = file.length();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        connection = c;
        try {
            c.setConnectTimeout(20000);
            c.setReadTimeout(20000);
            c.setInstanceFollowRedirects(true);
            if (headers != null) {
                for (String line : headers.split("\n")) {
                    int colon = line.indexOf(':');
                    if (colon > 0 && colon + 1 < line.length() && line.substring(colon + 1).trim().length() > 0) {
                        c.setRequestProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
            }
            if (referer != null) {
                c.setRequestProperty("Referer", referer);
            }
            if (currentBytes > 0) {
                c.setRequestProperty("Range", "bytes=" + currentBytes + "-");
                if (etag != null) {
                    c.setRequestProperty("If-Range", etag);
                }
            }
            int code = c.getResponseCode();
            if (code == 416 && currentBytes > 0 && currentBytes == totalBytes) {
                return StatusMapper.SUCCESS;
            }
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                return code >= 400 ? code : 494;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (currentBytes > 0 && !append) {
                // the server sends the whole file again: these bytes cannot be continued
                return StatusMapper.CANNOT_RESUME;
            }
            if (!append) {
                partialSupported = "bytes".equalsIgnoreCase(c.getHeaderField("Accept-Ranges"));
                etag = c.getHeaderField("ETag");
                if (mimeType == null) {
                    mimeType = c.getContentType();
                }
            } else {
                partialSupported = true;
            }
            updateControllerInfo();
            long length = contentLength(c);
            totalBytes = length < 0 ? -1 : (append ? currentBytes : 0) + length;
            if (storage != null && !storage.hasSpace(filePath, length)) {
                return StatusMapper.INSUFFICIENT_SPACE;
            }
            InputStream in = c.getInputStream();
            RandomAccessFile out;
            try {
                out = new RandomAccessFile(file, "rw");
            } catch (IOException e) {
                in.close();
                return StatusMapper.FILE_ERROR;
            }
            try {
                if (!append) {
                    out.setLength(0);
                    currentBytes = 0;
                }
                out.seek(currentBytes);
                byte[] buffer = new byte[16 * 1024];
                long lastReport = System.currentTimeMillis();
                long bytesAtReport = currentBytes;
                int lastPercent = -1;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    currentBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= REPORT_INTERVAL_MS) {
                        long speed = (currentBytes - bytesAtReport) * 1000 / (now - lastReport);
                        lastPercent = reportProgress(speed, lastPercent);
                        lastReport = now;
                        bytesAtReport = currentBytes;
                    }
                    if (stopStatus != 0) {
                        return stopStatus;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (totalBytes >= 0 && currentBytes < totalBytes) {
                throw new IOException("Connection closed after " + currentBytes + " of " + totalBytes);
            }
            totalBytes = currentBytes;
            reportProgress(0, -1);
            return StatusMapper.SUCCESS;
        } finally {
            connection = null;
            c.disconnect();
        }
    }

    /**
     * The Content-Length header, -1 when absent.
     */
    static long contentLength(HttpURLConnection c) {
        try {
            String value = c.getHeaderField("Content-Length");
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private int reportProgress(long speed, int lastPercent) {
        updateControllerInfo();
        ContentValues values = new ContentValues();
        values.put("current_bytes", currentBytes);
        values.put("total_bytes", totalBytes);
        DownloadProvider.getInstance().update(id, values);
        if (progressListener != null) {
            progressListener.onTaskProgressUpdate(id, currentBytes, totalBytes, speed);
        }
        int percent = totalBytes > 0 ? (int) (currentBytes * 100 / totalBytes) : 0;
        if (percent != lastPercent && percentListener != null) {
            percentListener.onStatusChange(id, percent);
        }
        return percent;
    }

    private void updateControllerInfo() {
        if (controller != null) {
            DownloadItemInfo info = controller.getTask(id);
            if (info != null) {
                info.partialSupported = partialSupported;
            }
        }
    }
}
