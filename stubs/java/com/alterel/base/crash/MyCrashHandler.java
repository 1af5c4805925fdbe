package com.alterel.base.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Stand-in for the crash-report library's (com.alterel.base.crash) uncaught-exception handler.
 * On a crash it appends the stack trace to &lt;getFileSavePath()&gt;/&lt;getLogFileName()&gt;,
 * records the crash time through the dependence, and hands the exception on to the handler that
 * was installed before it. Uploading is left to the app.
 */
public class MyCrashHandler implements Thread.UncaughtExceptionHandler {
    private static MyCrashHandler instance;
    private final BaseDependence dependence;
    private Thread.UncaughtExceptionHandler previous;

    private MyCrashHandler(BaseDependence dependence) {
        this.dependence = dependence;
    }

    public static synchronized void initCrashHandler(BaseDependence dependence) {
        instance = new MyCrashHandler(dependence);
    }

    public static synchronized MyCrashHandler getInstance() {
        return instance;
    }

    /** Installs this handler for every thread of the process. */
    public synchronized void register(Context context) {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current != this) {
            previous = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            writeCrashFile(thread, ex);
            dependence.saveRecentCrashTime(System.currentTimeMillis());
        } catch (RuntimeException ignored) {
            // The crash is handed on even when it cannot be recorded.
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private void writeCrashFile(Thread thread, Throwable ex) {
        File dir = new File(dependence.getFileSavePath());
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return;
        }
        PrintWriter out = null;
        try {
            out = new PrintWriter(new FileWriter(new File(dir, dependence.getLogFileName()), true));
            out.println("time=" + System.currentTimeMillis() + "," + CrashHandlerSDK.INSTANCE.describe()
                    + ",key=" + dependence.getCrashKey() + ",process=" + dependence.GetProcName()
                    + ",thread=" + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException ignored) {
            // No crash file.
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
