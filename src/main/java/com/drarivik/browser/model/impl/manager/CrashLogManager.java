/*
 * Records crashes and ships crash data to a remote collector. Once installed as the default
 * uncaught-exception handler, it writes a Java crash report into a "java" folder under the storage
 * crash directory, saves open tabs and then passes the crash on to the previous handler.
 * UploadTask runs each stage in turn: Java crash logs and ANR traces copied from /data/anr (test
 * builds only), minidumps zipped from the cache into the "native" folder, and those zips uploaded
 * (test builds only). The `lock`/`uploadRunning` pair lets a crash wait for a running upload to
 * finish. createInstance must run before getInstance, and init fills the version, device id and
 * upload switch on first use.
 */
package com.drarivik.browser.model.impl.manager;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;

import com.drarivik.browser.MainController;
import com.drarivik.browser.core.glue.TabSaveScheduler;
import com.drarivik.browser.env.AppConfig;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.BrowserSettings;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.AppPrefs;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.CrashSignatureGenerator;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import org.chromium.base.ThreadUtils;

import ks.cm.antivirus.pkgutil.AppPackageUtil;

/**
 * 虽然叫CrashLog，但也包括ANR crash dump 和 Native crash dump log等。
 *
 * 结构目录如下：
 *
 *     [存储目录]/[应用目录]/kbrowser_crash
 *         +---- java
 *         +---- anr
 *         +---- native
 *
 * java包括Java的uncaught的异常exception dump出来的stack trace, 文件名是crash打头；
 * anr包括系统的/data/anr/ 下的traces文件；
 * native包括由缓存目录中的mini-dump文件各自zip成的文件。
 */
public class CrashLogManager implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashLogManager";
    private static final String UNKNOWN = "unknown";
    private static final String CRASH_OUT_PARAM = "kbrowser_crash";
    private static final String CRASH_UPLOAD_URL = "https://stats.example/crash/";
    private static final String PREF_KEY_ANR_LAST_TS = "ANR_LAST_TS";
    /**
     * trimOldCrashLogs deletes the lowest-sorting logs until 20 remain, and only then is the new
     * log written, so up to 21 can exist.
     */
    private static final int MAX_CRASH_LOG = 20;
    /**
     * Once this many native zips have uploaded in one run, uploadNativeLogs deletes the remaining
     * zips without sending them.
     */
    private static final int MAX_UPLOAD_CRASH_FILE_PER_TIMES = 5;
    /**
     * Attempts per native zip in one run; a zip that fails both is kept for the next run.
     */
    private static final int MAX_RETRY_PER_FILE = 2;


    /**
     * Set by init from the version comparison. When false, Java crash files and native zips are
     * deleted as if uploaded, and ANR export is skipped.
     */
    private boolean uploadEnabled = true;
    private boolean initialized;
    private int appFlags;
    /**
     * Read and written only through synchronized accessors. While true, addVisitedUrl ignores new
     * URLs, so the list is not changed while writeVisitedUrls iterates it.
     */
    private boolean handlingCrash = false;
    /**
     * When non-null, sendCrashReports hands the work to this service instead of uploading
     * in-process.
     */
    private Intent serviceIntent;
    private static CrashLogManager sInstance;

    /**
     * Captured by install so every crash can be forwarded after this handler's own work.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private boolean handlerInstalled = false;

    /**
     * Resolved lazily once by getCrashDir; later storage changes are not picked up.
     */
    private File crashDir;

    /**
     * Monitor for uploadRunning. UploadTask calls notifyAll when it ends, and uncaughtException
     * waits on it.
     */
    private Object lock = new Object();
    private boolean uploadRunning = false;
    /**
     * Newest ANR time found by exportAnrTraces. It is written to preferences only after a
     * successful upload, so traces from a failed upload are exported again next run.
     */
    private long pendingAnrTs;

    private String imei = "";
    private String meId;

    private Application application;

    /**
     * Holds at most 10 URLs, oldest at index 0, filled by addVisitedUrl.
     */
    private ArrayList<String> visitedUrls = new ArrayList<String>(10);

    private static class ZipFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String filename) {
            // Matches ".zip" anywhere in the name, not only as the suffix.
            return filename.contains(".zip");
        }
    }

    private CrashLogManager(Application application, Intent serviceIntent) {
        this.application = application;
        this.serviceIntent = serviceIntent;
    }

    /**
     * Not synchronized; throws rather than creating lazily, because the application and service
     * intent are only known to createInstance.
     */
    public static CrashLogManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException(
                    "createInstance() must have been called before getInstance()");
        }
        return sInstance;
    }

    /**
     * Creates the one-and-only instance; may only be called once.
     */
    public static synchronized CrashLogManager createInstance(
            Application application, Intent serviceIntent) {
        if (sInstance != null) {
            throw new IllegalStateException("createInstance should only be called once");
        }

        sInstance = new CrashLogManager(application, serviceIntent);
        return sInstance;
    }

    /**
     * Runs the upload stages at background priority and restores the caller's priority afterwards,
     * which matters when sendCrashReports runs it synchronously on its own thread.
     */
    private class UploadTask implements Runnable {
        @Override
        public void run() {
            int oldPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            synchronized (lock) {
                // Set before init and any I/O, so a crash that arrives during the upload waits for
                // it in uncaughtException.
                uploadRunning = true;
            }

            // Makes sure meId, imei and uploadEnabled are set before any file is named or
            // uploaded.
            init();

            try {
                // Java crash logs and ANR traces are sent only on test builds; native dumps are
                // packaged on every build.
                if (AppConfig.isTestBuild) {
                    uploadJavaCrashes();
                    uploadAnrTraces();
                }
                uploadNativeDumps();
                if (AppConfig.isTestBuild) {
                    uploadNativeLogs();
                }
            } catch (RuntimeException e) {
                Logger.e(TAG, "Exception when uploading crash log", e);
            } finally {
                // Without this notifyAll, a crash handler waiting on the lock would block forever.
                synchronized (lock) {
                    uploadRunning = false;
                    lock.notifyAll();
                }
                android.os.Process.setThreadPriority(oldPriority);
            }
        }
    }

    /**
     * Writes one key=value line per item, taking each device property from SystemProperties with
     * "unknown" as the fallback. The last line has no newline; writeException starts with one.
     */
    private void writeBuildInfo(BufferedWriter writer) throws IOException {
        // build information
        StringBuilder buildInfo = new StringBuilder();
        buildInfo.append("-----infromation----\n");
        buildInfo.append("me=").append(meId).append('\n');
        buildInfo.append("buildno=").append("0032").append('\n');
        buildInfo.append("channel=").append(AppEnvUtils.getChannelId(application)).append('\n');
        // Example: flags 0x3 print "appflags=0x3" and "debug=true", because FLAG_DEBUGGABLE is bit
        // 0x2.
        buildInfo.append("appflags=0x").append(Integer.toHexString(appFlags)).append('\n');
        buildInfo.append("debug=").append((appFlags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                .append('\n');
        buildInfo.append("imei=").append(imei).append('\n');

        buildInfo.append("board=").append(SystemProperties.get("ro.product.board", UNKNOWN))
                .append('\n');
        buildInfo.append("bootloader=").append(SystemProperties.get("ro.bootloader", UNKNOWN))
                .append('\n');
        buildInfo.append("brand=").append(SystemProperties.get("ro.product.brand", UNKNOWN))
                .append('\n');
        buildInfo.append("cpu_abi=").append(SystemProperties.get("ro.product.cpu.abi", UNKNOWN))
                .append('\n');
        buildInfo.append("cpu_abi2=").append(SystemProperties.get("ro.product.cpu.abi2", UNKNOWN))
                .append('\n');
        buildInfo.append("device=").append(SystemProperties.get("ro.product.device", UNKNOWN))
                .append('\n');
        buildInfo.append("display=").append(SystemProperties.get("ro.build.display.id", UNKNOWN))
                .append('\n');
        buildInfo.append("fingerprint=")
                .append(SystemProperties.get("ro.build.fingerprint", UNKNOWN)).append('\n');
        buildInfo.append("hardware=").append(SystemProperties.get("ro.hardware", UNKNOWN))
                .append('\n');
        buildInfo.append("host=").append(SystemProperties.get("ro.build.host", UNKNOWN))
                .append('\n');
        buildInfo.append("id=").append(SystemProperties.get("ro.build.id", UNKNOWN)).append('\n');
        buildInfo.append("manufacturer=")
                .append(SystemProperties.get("ro.product.manufacturer", UNKNOWN))
                .append('\n');
        buildInfo.append("model=").append(SystemProperties.get("ro.product.model", UNKNOWN))
                .append('\n');
        buildInfo.append("product=").append(SystemProperties.get("ro.product.name", UNKNOWN))
                .append('\n');
        buildInfo.append("radio=").append(SystemProperties.get("gsm.version.baseband", UNKNOWN))
                .append('\n');
        buildInfo.append("tags=").append(SystemProperties.get("ro.build.tags", UNKNOWN))
                .append('\n');
        buildInfo.append("type=").append(SystemProperties.get("ro.build.type", UNKNOWN))
                .append('\n');
        buildInfo.append("user=").append(SystemProperties.get("ro.build.user", UNKNOWN))
                .append('\n');
        buildInfo.append("codename=")
                .append(SystemProperties.get("ro.build.version.codename", UNKNOWN)).append('\n');
        buildInfo.append("incremental=")
                .append(SystemProperties.get("ro.build.version.incremental", UNKNOWN)).append('\n');
        buildInfo.append("release=")
                .append(SystemProperties.get("ro.build.version.release", UNKNOWN)).append('\n');
        buildInfo.append("sdk=").append(SystemProperties.get("ro.build.version.sdk", UNKNOWN));

        writer.write(buildInfo.toString());
    }

    /**
     * Writes the localized message, the full stack trace with causes from printStackTrace, and
     * then one dumpkey section. The loop walks the cause chain, but dumpkeyWritten flips after the
     * first attempt, even a failed one. So the signature is computed at most once, from the
     * outermost throwable and its stack.
     */
    private void writeException(Throwable e, BufferedWriter writer) throws IOException {
        final String DUMPKEY = "dumpkey";

        writer.append('\n');
        writer.append("\n\n----exception localized message----\n");
        String localizedMessage = e.getLocalizedMessage();
        if (localizedMessage != null) {
            writer.append(localizedMessage);
        }
        writer.append("\n\n----exception stack trace----\n");
        // The PrintWriter wraps the same writer, so the trace lands between the headings. The
        // flush at the end pushes it through before the caller writes more; closing is left to the
        // caller.
        PrintWriter printWriter = new PrintWriter(writer);
        boolean dumpkeyWritten = false;
        Throwable t = e;
        e.printStackTrace(printWriter);
        while (t != null) {
            StackTraceElement[] stackTrace = t.getStackTrace();
            if (stackTrace != null && !dumpkeyWritten) {
                try {
                    String dumpkey = CrashSignatureGenerator.getInstance().generateSignature(e,
                            stackTrace);
                    writer.append("-----").append(DUMPKEY).append("----");
                    writer.append("\n").append(DUMPKEY).append("=").append(dumpkey).append("\n\n");
                } catch (Exception ex) {
                    // It's possible that some system may not support our
                    // signature generation algorithm.
                } finally {
                    dumpkeyWritten = true;
                }
            }
            t = t.getCause();
        }
        printWriter.flush();
    }

    /**
     * Returns true only if the path ends up as a directory. A plain file in the way is deleted and
     * replaced by a single-level directory. A missing path is created with its parents, and
     * success is judged by isDirectory, so a directory made at the same moment by someone else
     * still counts.
     */
    private boolean ensureDirectory(File dir) {
        boolean status = true;
        if (dir.exists()) {
            if (!dir.isDirectory()) {
                if (!dir.delete() || !dir.mkdir()) {
                    status = false;
                }
            }
        } else {
            dir.mkdirs();
            status = dir.isDirectory();
        }
        return status;
    }

    /**
     * Returns null when the folder cannot be made; every caller checks for that and skips its
     * work.
     */
    private File getCrashSubDir(String name) {
        File dir = new File(getCrashDir(), name);
        if (!ensureDirectory(dir)) {
            dir = null;
        }
        return dir;
    }

    /**
     * App figures come from Debug.MemoryInfo already in KB. Device figures come from
     * ActivityManager in bytes and are divided by 1024.
     */
    private void writeMemoryInfo(BufferedWriter writer) throws IOException {
        {
            // app memory info
            Debug.MemoryInfo mi = new Debug.MemoryInfo();
            Debug.getMemoryInfo(mi);
            writer.write("\n\n----ExampleBrowser Memory Info----\n");
            writer.write("\ndalvikPss (KB):" + mi.dalvikPss);
            writer.write("\nnativePss (KB):" + mi.nativePss);
            writer.write("\notherPss (KB):" + mi.otherPss);
            writer.write("\ndalvikPrivateDirty (KB):" + mi.dalvikPrivateDirty);
            writer.write("\nnativePrivateDirty (KB):" + mi.nativePrivateDirty);
            writer.write("\notherPrivateDirty (KB):" + mi.otherPrivateDirty);
            writer.write("\ndalvikSharedDirty (KB):" + mi.dalvikSharedDirty);
            writer.write("\nnativeSharedDirty (KB):" + mi.nativeSharedDirty);
            writer.write("\notherSharedDirty (KB):" + mi.otherSharedDirty);
        }

        {
            // device memory info
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            ActivityManager manager = (ActivityManager) application
                    .getSystemService(Context.ACTIVITY_SERVICE);
            manager.getMemoryInfo(mi);

            writer.write("\n\n----Device Memory Info----\n");
            // Example: availMem of 2147483648 bytes prints 2097152 kb.
            writer.write("\ndevice.availMemory (kb):" + mi.availMem / 1024);
            // totalMem exists only from API 16, so used and total memory are left out on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                writer.write("\ndevice.usedMemory (kb):" + (mi.totalMem - mi.availMem) / 1024);
                writer.write("\ndevice.totalMemory (kb):" + mi.totalMem / 1024);
            }
            writer.write("\ndevice.isLowMemory :" + mi.lowMemory);
            writer.write("\ndevice.thresholdMemory (kb):" + mi.threshold / 1024);
        }
    }

    /**
     * Synchronized to match isHandlingCrash, so the flag written on the crashing thread is seen by
     * other threads.
     */
    private synchronized void setHandlingCrash(boolean handlingCrash) {
        this.handlingCrash = handlingCrash;
    }

    /**
     * Sizes are block counts times KB per block. Example: 4096-byte blocks give blockSize >> 10 =
     * 4, so 1000 free blocks print 4000.
     */
    private void writeStorageInfo(BufferedWriter writer) throws IOException {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        int free = stat.getAvailableBlocks();
        int total = stat.getBlockCount();
        int blockSize = stat.getBlockSize();
        writer.write("\n\n----storage and shared library information----\n");
        writer.write("\ntotal size of /data filesystem(KB):" + total * (blockSize >> 10));
        writer.write("\ntotal available size of /data filesystem(KB):" + free * (blockSize >> 10));

        String state = Environment.getExternalStorageState();
        // External storage figures are written only when it is mounted; otherwise only /data
        // appears.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File externalStorageDir = Environment.getExternalStorageDirectory();
            stat = new StatFs(externalStorageDir.getPath());
            int exFree = stat.getAvailableBlocks();
            int exTotal = stat.getBlockCount();
            int exBlockSize = stat.getBlockSize();
            writer.write("\ntotal size of external storage(KB):" + exTotal * (exBlockSize >> 10));
            writer.write("\ntotal available size of external storage(KB):"
                    + exFree * (exBlockSize >> 10));
        }
    }

    /**
     * Runs its body once per instance. The flag is set before the work, so later callers return at
     * once.
     */
    private void init() {
        synchronized (this) {
            if (initialized)
                return;
            initialized = true;
        }

        loadImei();
        meId = AppEnvUtils.getVersionCode();
        String lastVersion = AppPrefs.get(application).getLastVersion();
        // only upload when this version is not older than the last recorded one
        if (AppPackageUtil.compareVersions(meId, lastVersion) >= 0) {
            uploadEnabled = true;
        } else {
            uploadEnabled = false;
        }
        final ApplicationInfo ai = application.getApplicationInfo();
        appFlags = ai.flags;
    }

    /**
     * Writes URLs oldest first, in the order addVisitedUrl stored them.
     */
    private void writeVisitedUrls(BufferedWriter writer) throws IOException {
        writer.append("\n----Visited Urls----");

        Iterator<String> itor = visitedUrls.iterator();
        while (itor.hasNext()) {
            String url = itor.next();
            writer.append("\nurl:" + url);
        }

        writer.append("\n");
    }

    /**
     * Example: with 10 URLs stored, an 11th evicts index 0. Null URLs are ignored, duplicates are
     * kept, and nothing is added while a crash is being handled.
     */
    public void addVisitedUrl(String url) {
        if (!isHandlingCrash() && url != null) {
            if (visitedUrls.size() == 10) {
                visitedUrls.remove(0);
            }
            visitedUrls.add(url);
        }
    }

    public void onException(Throwable e, String local) {

    }

    /**
     * 1. 网络类型为1时，自动上传记录的日志。
     * 2. 网络类型为-1时，不上传。
     * 3. 其他网络类型下，java crash日志>=3个时才上传。
     */
    public void sendCrashReports(boolean sync) {
        // With a service intent, this method never uploads itself. On Android O and later it
        // returns without starting the service.
        if (serviceIntent != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                application.startService(serviceIntent);
            }
            return;
        }

        boolean commitUp = false;

        if (!BrowserSettings.getInstance().isUploadAllowed()) {
            return;
        }

        // With any type other than 1 or -1, an upload needs at least three saved Java crash files;
        // listJavaCrashFiles returns null rather than an empty array.
        int netType = NetworkUtils.getNetworkType(application);
        switch (netType) {
        case 1:
            commitUp = true;
            break;
        case -1:
            break;
        default:
            File[] crashFiles = listJavaCrashFiles();
            if (crashFiles != null && crashFiles.length >= 3) {
                commitUp = true;
            }
            break;
        }

        if (commitUp) {
            UploadTask task = new UploadTask();
            // A synchronous run blocks the caller for the whole upload, including network calls.
            if (sync) {
                task.run();
            } else {
                BackgroundExecutor.execute(task);
            }
        }
    }

    /**
     * Safe to call repeatedly: only the first call captures the previous handler, so this handler
     * never ends up forwarding to itself.
     */
    public void install() {
        if (!handlerInstalled) {
            handlerInstalled = true;
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    /**
     * Example: meId "57" and no localCode give "crash_57_yyyyMMdd_HHmmss.txt"; localCode "x" gives
     * "crash__x_…" instead. The report goes to a "temp_crash_" file first. It is renamed to
     * "crash_" only after every section is written and the writer is closed, so the "crash_"
     * listing never sees a partial report.
     */
    public void saveCrashLog(Throwable e, String localCode) {

        File crashFile = null;
        File javaCrashDir = getJavaCrashDir();
        if (javaCrashDir == null) {
            return;
        }

        StringBuilder sb = new StringBuilder(64);

        if (localCode != null) {
            sb.append('_').append(localCode);
        } else {
            sb.append(meId);
        }
        sb.append('_').append(formatTimestamp()).append(".txt");

        String crashName = sb.toString();
        File tempFile = new File(javaCrashDir, "temp_crash_" + crashName);
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new FileWriter(tempFile));
            writeBuildInfo(writer);
            writeStorageInfo(writer);
            writeMemoryInfo(writer);
            writeException(e, writer);
            writeVisitedUrls(writer);
            crashFile = tempFile;
        } catch (IOException ioe) {
            Logger.e(TAG, "Error in saving crash log", ioe);
            // A failed write removes the partial temp file, so no half-written report is left or
            // later renamed.
            if (tempFile.exists()) {
                tempFile.delete();
            }
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e1) {
                }
            }
        }

        if (crashFile != null) {
            File finalFile = new File(javaCrashDir, "crash_" + crashName);
            crashFile.renameTo(finalFile);
        }
    }

    public synchronized boolean isHandlingCrash() {
        return handlingCrash;
    }

    /**
     * Fixed order: mark the crash, persist the crash flag, write the log on test builds, report
     * the event, clear the running flag, save tabs, wait for any upload, restart the service
     * before Android O, and finally forward to the previous handler. The crash is forwarded only
     * if install captured a previous handler.
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {

        init();

        setHandlingCrash(true);
        AppPrefs.get(application).setCrashFlag(true);

        if (AppConfig.isTestBuild) {
            trimOldCrashLogs();
            saveCrashLog(e, null);
        }

        // 记录日志
        if (AppConfig.isCrashReportEnabled) {
            UserBehaviorLogManager.report("crash", "java");
            UserBehaviorLogManager.getInstance().flush();
        }

        DeviceUtils.clearRunningFlag(application);
        handleActivityCrash();

        // wait for upload to finish
        synchronized (lock) {
            // Waits for a single notifyAll from UploadTask; an interrupt ends the wait early and
            // is ignored.
            if (uploadRunning) {
                try {
                    lock.wait();
                } catch (InterruptedException e1) {
                }
            }
        }

        if (serviceIntent != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            application.startService(serviceIntent);
        }

        // hand over to the previous default handler
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        }
    }

    /**
     * The id is generated only when none is stored, so the same value is reused across runs.
     */
    private void loadImei() {
        String id = AppPrefs.get(application).getImei();
        if (id.isEmpty()) {
            generateImei();
        } else {
            imei = id;
        }
    }

    private String fetchImei() {
        return AppEnvUtils.getAndroidId();
    }

    /**
     * Uses the Android ID, or "unknown" when it is null or empty, and stores it in preferences.
     */
    private void generateImei() {
        String id = fetchImei();
        if (id == null || id.isEmpty()) {
            id = UNKNOWN;
        }

        AppPrefs.get(application).saveImei(id);
        imei = id;
    }

    /**
     * External storage is preferred; internal storage is used only when no external path is
     * returned.
     */
    private String getStoragePath() {
        String path = DeviceUtils.getExternalStorage(application);
        if (path == null)
            path = DeviceUtils.getInternalStorage(application);
        return path;
    }

    private File getCrashDir() {
        if (crashDir == null) {
            String path = getStoragePath();
            String name = "ExampleBrowser";
            // Builds <storage>/<app folder>/kbrowser_crash; the java, anr and native folders are
            // created under it by getCrashSubDir.
            crashDir = new File(path + File.separator + name + File.separator + "kbrowser_crash");
        }
        return crashDir;
    }

    private File getJavaCrashDir() {
        return getCrashSubDir("java");
    }

    private File getAnrDir() {
        return getCrashSubDir("anr");
    }

    private File getNativeCrashDir() {
        return getCrashSubDir("native");
    }

    /**
     * Folder the native minidumps are read from; it is not created here, and uploadNativeDumps
     * returns when it is missing.
     */
    private File getCacheCrashDir() {
        return new File(application.getCacheDir(), "Crash Reports");
    }

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe. Locale.US keeps
     * ASCII digits, so names with the same prefix sort by time to the second.
     */
    private String formatTimestamp() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        return fmt.format(new Date());
    }

    /**
     * The list is sorted ascending by name, so the lowest-sorting names go first. Example: 23
     * files mean the first 3 are deleted, leaving 20.
     */
    private void trimOldCrashLogs() {
        File[] crashFiles = listJavaCrashFiles();
        if (crashFiles != null && crashFiles.length > MAX_CRASH_LOG) {
            final int nCrashFiles = crashFiles.length;
            final int deleteCount = nCrashFiles - MAX_CRASH_LOG;
            for (int i = 0; i < deleteCount; ++i) {
                crashFiles[i].delete();
            }
        }
    }

    /**
     * Returns null when the folder cannot be made or holds no match, never an empty array. The
     * "crash_" prefix leaves out temp_crash_ files and the zip files, which start with a UUID.
     */
    private File[] listJavaCrashFiles() {
        File crashDir = getJavaCrashDir();
        if (crashDir == null)
            return null;

        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.startsWith("crash_");
            }
        };

        String[] list = crashDir.list(filter);
        if (list == null || list.length == 0) {
            return null;
        }

        Arrays.sort(list, new Comparator<String>() {
            @Override
            public int compare(String object1, String object2) {
                return object1.compareTo(object2);
            }
        });

        File[] result = new File[list.length];
        for (int i = 0; i < list.length; ++i) {
            result[i] = new File(crashDir, list[i]);
        }
        return result;
    }

    /**
     * Zips every Java crash file into a randomly named zip in the same folder and uploads it as
     * "yyyyMMdd_HHmmss_v_<meId>.zip". The zip is always deleted afterwards. The originals are
     * deleted when the upload succeeds, or when uploading is off, because succ then stays true.
     */
    private void uploadJavaCrashes() {
        Logger.d(TAG, "uploadJavaCrash");

        File[] crashFiles = listJavaCrashFiles();
        if (crashFiles != null && crashFiles.length > 0) {
            boolean succ = true;
            if (uploadEnabled) {
                String zipName = UUID.randomUUID() + "crash.zip";
                File zipFile = new File(crashFiles[0].getParentFile(), zipName);
                if (zipFile.exists()) {
                    zipFile.delete();
                }
                succ = false;
                if (FileUtils.zipFiles(crashFiles, zipFile)) {
                    String filename = formatTimestamp() + "_v_" + meId + ".zip";
                    Logger.d(TAG, "about to post file");
                    succ = NetworkUtils.upload(CRASH_OUT_PARAM, filename, CRASH_UPLOAD_URL,
                            zipFile);
                }
                zipFile.delete();
            }

            if (succ) {
                for (File f : crashFiles) {
                    f.delete();
                }
            }
        }
    }

    /**
     * After a successful upload it stores pendingAnrTs and deletes the exported copies. On failure
     * the copies stay, and the timestamp is not stored, so they are exported and sent again.
     */
    private void uploadAnrTraces() {
        if (!uploadEnabled) {
            return;
        }

        File[] traceFiles = exportAnrTraces();

        if (traceFiles == null || traceFiles.length <= 0) {
            return;
        }

        String zipName = UUID.randomUUID() + "traces.zip";
        File zipFile = new File(traceFiles[0].getParentFile(), zipName);

        zipFile.delete();
        if (FileUtils.zipFiles(traceFiles, zipFile)) {
            String filename = formatTimestamp() + "_v_" + meId + ".zip";
            if (NetworkUtils.upload(CRASH_OUT_PARAM, filename, CRASH_UPLOAD_URL, zipFile)) {
                SharedPreferences.Editor edit = application.getSharedPreferences("AnrPref",
                        Context.MODE_PRIVATE).edit();
                edit.putLong(PREF_KEY_ANR_LAST_TS, pendingAnrTs);
                edit.apply();
                {
                    for (File f : traceFiles) {
                        f.delete();
                    }
                }
            }
        }

        zipFile.delete();
    }

    /**
     * Scans /data/anr for readable trace files whose process line names this app. Each one newer
     * than the stored timestamp is copied into the anr folder with build and memory info in front.
     * Returns null unless some matching trace is newer than the stored time, and then returns the
     * copies made, which may be none.
     */
    private File[] exportAnrTraces() {
        File[] traceFiles = null;

        final File srcPath = new File("/data/anr/");
        File[] list = srcPath.listFiles();
        if (list == null || list.length == 0)
            return null;

        ArrayList<File> exportedFileList = new ArrayList<File>();
        long latestTs = 0;
        SharedPreferences prefs = application.getSharedPreferences("AnrPref", Context.MODE_PRIVATE);
        long lastTs = prefs.getLong(PREF_KEY_ANR_LAST_TS, 0);

        for (File curFile : list) {
            if (!curFile.isFile() || !curFile.canRead())
                continue;

            BufferedReader reader = null;
            BufferedWriter writer = null;
            File outputFile = null;
            try {
                reader = new BufferedReader(new FileReader(curFile), 1024);

                // parse consumes the header and process lines, so the loop below goes on from the
                // same reader position.
                AnrTrace trace = AnrTrace.parse(reader);
                if (trace == null) {
                    continue;
                }

                boolean matches = trace.matchesKey(AppConfig.packageName);
                if (!matches) {
                    continue;
                }

                long timeMillis = trace.getTimeMillis();
                if (timeMillis > lastTs) {
                    outputFile = new File(getAnrDir(), curFile.getName());
                    writer = new BufferedWriter(new FileWriter(outputFile), 1024);
                    writeBuildInfo(writer);
                    writeMemoryInfo(writer);
                    writer.write("\n\n");
                    writer.write("\n");
                    writer.write(trace.header);
                    writer.write('\n');
                    writer.write(trace.detailLine);
                    writer.write('\n');
                    String line;
                    // Copies up to and including the next "-----" line, which ends this process's
                    // section of the trace file.
                    while ((line = reader.readLine()) != null) {
                        writer.write(line);
                        writer.write('\n');
                        if (line.startsWith("-----")) {
                            break;
                        }
                    }
                    exportedFileList.add(outputFile);
                }

                // Tracks the newest matching trace, including ones already exported earlier, so
                // pendingAnrTs only moves forward.
                if (timeMillis > latestTs) {
                    latestTs = timeMillis;
                }
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "ANR trace file is deleted when exporting it: " + curFile.getName());
            } catch (IOException e) {
                // Log and continue, skip the current trace file in that case.
                Logger.e(TAG, "Error when exporting ANR traces file: " + curFile.getAbsolutePath(),
                        e);
                // A failed copy is deleted so that no truncated trace is zipped; it was not yet
                // added to the export list.
                if (outputFile != null) {
                    outputFile.delete();
                }
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                    }
                }
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        Logger.e(TAG,
                                "Error when closing saved ANR traces file: "
                                        + outputFile.getAbsolutePath(), e);
                        // A copy that could not be closed may be incomplete, so it is dropped from
                        // the list and deleted.
                        exportedFileList.remove(outputFile);
                        outputFile.delete();
                    }
                }
            }
        }

        if (latestTs > lastTs) {
            pendingAnrTs = latestTs;

            traceFiles = new File[exportedFileList.size()];
            exportedFileList.toArray(traceFiles);
        }

        return traceFiles;
    }

    private static class DmpFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String filename) {
            // Matches ".dmp" anywhere in the name.
            return filename.contains(".dmp");
        }
    }

    /**
     * Does not send anything. Each minidump in the cache folder is zipped alone into the native
     * folder as "<timestamp>_v_<meId>_<i>" plus "_r.zip" for renderer dumps or "_b.zip" otherwise,
     * for uploadNativeLogs to send. Example: two dumps, the second from a renderer, give
     * "…_0_b.zip" and "…_1_r.zip". The shared timestamp makes the index necessary for unique
     * names. The source dump is deleted only after a successful zip.
     */
    private void uploadNativeDumps() {
        File cacheDir = getCacheCrashDir();
        if (!cacheDir.exists()) {
            return;
        }

        String[] names = cacheDir.list(new DmpFileFilter());
        if (names == null || names.length == 0) {
            return;
        }

        File dir = getNativeCrashDir();
        if (dir == null) {
            return;
        }

        String timestamp = formatTimestamp();
        for (int i = 0; i < names.length; ++i) {
            String dumpName = names[i];
            boolean isRenderDump = false;

            isRenderDump = dumpName.contains("renderer-minidump");
            String baseName = timestamp + "_v_" + meId + "_" + i;
            String zipName = isRenderDump ? baseName + "_r.zip" : baseName + "_b.zip";

            File zipFile = new File(dir, zipName);
            zipFile.delete();

            File dumpFile = new File(cacheDir, dumpName);
            if (FileUtils.zipFiles(new File[] { dumpFile }, zipFile)) {
                dumpFile.delete();
                if (AppConfig.isCrashReportEnabled) {
                    if (isRenderDump) {
                        UserBehaviorLogManager.report("crash", "native_render");
                    } else {
                        UserBehaviorLogManager.report("crash", "native_browser");
                    }
                }
            } else {
                zipFile.delete();
            }
        }
    }

    /**
     * Needs a network connection. Zips are sorted by name in descending order, so the newest
     * timestamps go first. Each zip gets up to two attempts and is deleted after a success. Once
     * five have succeeded, the rest are deleted unsent. Example: 8 zips that all upload give 5
     * sent and 3 deleted. The loop stops as soon as the network drops.
     */
    private void uploadNativeLogs() {
        File dir = getNativeCrashDir();
        if (dir == null) {
            return;
        }

        String[] names = dir.list(new ZipFileFilter());
        if (names == null || names.length == 0) {
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(application)) {
            return;
        }

        Arrays.sort(names, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return rhs.compareTo(lhs);
            }
        });

        int successCount = 0;
        for (int i = 0; i < names.length; ++i) {
            File zipFile = new File(dir, names[i]);
            if (!zipFile.exists()) {
                continue;
            }

            boolean success = false;

            if (successCount >= MAX_UPLOAD_CRASH_FILE_PER_TIMES) {
                zipFile.delete();
                continue;
            }

            for (int retryCount = 0; retryCount < MAX_RETRY_PER_FILE; ++retryCount) {
                // With uploading off, each zip counts as sent and is deleted without a network
                // call.
                if (uploadEnabled) {
                    success = NetworkUtils.upload(CRASH_OUT_PARAM, names[i], CRASH_UPLOAD_URL,
                            zipFile);
                } else {
                    success = true;
                }

                if (success) {
                    break;
                }
            }

            if (success) {
                ++successCount;
                zipFile.delete();
            }

            if (!NetworkUtils.isNetworkAvailable(application)) {
                break;
            }
        }
    }

    /**
     * When the browser UI is live, records the first crash time only if none is stored, increments
     * the crash count and saves tabs on the UI thread. From another thread the save is posted, so
     * it may run after this method returns. handlingCrash is cleared on every path, so visited
     * URLs are recorded again.
     */
    private void handleActivityCrash() {
        BrowserActivity activity = BrowserActivity.getInstance();
        if (activity != null) {
            MainController mainController = activity.getMainController();
            if (mainController != null) {
                if (mainController.getTabController() != null) {
                    long lastCrashTime = BrowserPrefs.getLastCrashTime();
                    if (lastCrashTime == 0) {
                        lastCrashTime = System.currentTimeMillis();
                        BrowserPrefs.setLastCrashTime(lastCrashTime);
                    }
                    int crashCount = BrowserPrefs.getCrashCount();
                    crashCount += 1;
                    BrowserPrefs.setCrashCount(crashCount);

                    final TabSaveScheduler scheduler = new TabSaveScheduler(
                            mainController.getTabController());
                    if (ThreadUtils.runningOnUiThread()) {
                        scheduler.saveTab(1, true);
                    } else {
                        ThreadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                scheduler.saveTab(1, true);
                            }
                        });
                    }
                }
            }
        }

        setHandlingCrash(false);
    }

    /**
     * Holds the two lines of an ANR trace that identify one process: the "-----" header with
     * "pid", and the line that follows it.
     */
    private static class AnrTrace {

        private AnrTrace(String header, String detailLine) {
            this.header = header;
            this.detailLine = detailLine;
        }

        final String header;
        final String detailLine;

        /**
         * Skips lines until a header starting with "-----" and containing "pid", then reads the
         * next line as the detail. Returns null if either is missing, leaving the reader past
         * everything read.
         */
        static AnrTrace parse(BufferedReader reader) throws IOException {
            String headerLine;
            while ((headerLine = reader.readLine()) != null) {
                if (headerLine.startsWith("-----") && headerLine.contains("pid")) {
                    break;
                }
            }

            String detailLine = null;
            if (headerLine != null) {
                detailLine = reader.readLine();
            }
            if (headerLine == null || detailLine == null) {
                return null;
            }

            return new AnrTrace(headerLine, detailLine);
        }

        /**
         * Parses the text after the first "at" up to the next "-----", as in "----- pid 1234 at
         * yyyy-MM-dd HH:mm:ss -----", in the default time zone. A parse failure gives 0, which is
         * never newer than the stored time, so such a trace is never exported.
         */
        long getTimeMillis() {
            long time = 0;
            int start = header.indexOf("at");
            if (start != -1) {
                start += 2;
                int end = header.indexOf("-----", start);
                String timeText = header.substring(start, end).trim();
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    time = fmt.parse(timeText).getTime();
                } catch (ParseException e) {
                    Logger.e(TAG, "parse anr trace time error");
                }
            }
            return time;
        }

        /**
         * The text after the first ':' must be the key alone or the key followed by whitespace.
         * Example: with key "a.b", "Cmd line: a.b" matches, but "Cmd line: a.bc" and "Cmd line:
         * a.b:remote" do not.
         */
        boolean matchesKey(String key) {
            boolean matches = false;
            int start = detailLine.indexOf(':');
            if (start != -1) {
                String tailPart = detailLine.substring(start + 1).trim();
                if (tailPart.startsWith(key)) {
                    int tailLength = tailPart.length();
                    int keyLength = key.length();
                    if (tailLength == keyLength
                            || (tailLength > keyLength && Character
                                    .isWhitespace(tailPart.codePointAt(keyLength)))) {
                        matches = true;
                    }
                }
            }
            return matches;
        }
    }
}
