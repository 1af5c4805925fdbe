package com.drarivik.download_refactor;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import com.drarivik.browser.TestKApplication;

import java.util.Collections;

import ks.cm.antivirus.common.utils.ProcessUtils;

import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as it starts in KBrowserService's own process (":kbrowser_service"): the running-process
 * list names this process so, and KApplication takes its secondary-process start.
 */
public class ServiceProcessApplication extends TestKApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ActivityManager am = (ActivityManager) base.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                base.getPackageName() + ":kbrowser_service", Process.myPid(), null);
        shadowOf(am).setProcesses(Collections.singletonList(info));
        ReflectionHelpers.setStaticField(ProcessUtils.class, "mainProcessState", -1);
    }
}
