package com.drarivik.browser;

import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.utils.BackgroundExecutor;

import org.robolectric.util.ReflectionHelpers;

/**
 * KApplication as the tests start it. Robolectric makes a new application for every test while
 * static state stays, so what a new process would start afresh is reset first: CrashLogManager
 * takes only one instance per process, and the shared background threads may have been stopped
 * by a task of the previous test.
 */
public class TestKApplication extends KApplication {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
        BackgroundExecutor.shutdown();
        super.onCreate();
    }
}
