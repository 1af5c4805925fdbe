/*
 * Deletes the flag file under external storage, creates it and deletes it again, calling
 * refreshEnabled after each change and checking DebugLog.enabled each time. Because of that order,
 * each check shows the flag as read at that moment.
 */
package com.drarivik.debug;

import android.app.Application;
import android.os.Environment;

import com.drarivik.browser.TestKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Debug logging is on exactly while &lt;external storage&gt;/&lt;package&gt;/debug exists.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class DebugLogTest {

    @Test
    public void debugFileOnExternalStorageSwitchesLoggingOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File flag = new File(Environment.getExternalStorageDirectory(), app.getPackageName() + "/debug");
        // The result of delete is ignored because the file may not exist at the start.
        flag.delete();
        DebugLog.refreshEnabled();
        assertFalse(DebugLog.enabled);

        // The package directory may not exist yet, and createNewFile throws when the parent is
        // missing.
        flag.getParentFile().mkdirs();
        assertTrue(flag.createNewFile());
        DebugLog.refreshEnabled();
        assertTrue(DebugLog.enabled);

        flag.delete();
        DebugLog.refreshEnabled();
        assertFalse(DebugLog.enabled);
    }
}
