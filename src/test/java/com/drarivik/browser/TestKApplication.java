package com.drarivik.browser;

import android.content.Context;
import android.os.HandlerThread;

import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BackgroundExecutor;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * KApplication as the tests start it. Robolectric makes a new application for every test while
 * static state stays, so what a new process would start afresh is reset first: CrashLogManager
 * takes only one instance per process, and the shared background threads may have been stopped
 * by a task of the previous test.
 */
public class TestKApplication extends KApplication {
    /** AppStartupManager's thread and BackgroundExecutor's threads. */
    private static final List<String> STOPPED_AT_END = Arrays.asList("Startup", "io", "data", "download");

    /**
     * A settings model of its own for this test's application, put in place in one step: the
     * start's data thread may be reading it (a null between the old and the new one ended it).
     */
    public static void newSettings(Context app) {
        ReflectionHelpers.setStaticField(PrefSettingsModel.class, "instance", ReflectionHelpers.callConstructor(
                PrefSettingsModel.class, ReflectionHelpers.ClassParameter.from(Context.class, app)));
    }

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
        BackgroundExecutor.shutdown();
        super.onCreate();
    }

    /**
     * Robolectric ends each test here, before it closes the test's databases: the startup and
     * background threads stop as at a process end, and the task each runs finishes first, so none
     * runs on into the next test of the class (a closed database there ended the next test's thread).
     */
    @Override
    public void onTerminate() {
        List<HandlerThread> stopped = new ArrayList<HandlerThread>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof HandlerThread && STOPPED_AT_END.contains(thread.getName())) {
                ((HandlerThread) thread).quit();
                stopped.add((HandlerThread) thread);
            }
        }
        super.onTerminate();
        long end = System.currentTimeMillis() + 5000;
        try {
            for (HandlerThread thread : stopped) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
