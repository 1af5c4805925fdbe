/*
 * Starts the browser with one fake installed app and checks that the scan run at start-up clears
 * the shopping-safety safe-mode preference. The app's APK is a short text file in the cache
 * directory, registered through Robolectric's shadow package manager so the scan finds it. The
 * preference is set on before the browser starts, so only the scan can turn it off. The flag
 * changes off the main thread, so the test settles the browser a few times before it asserts.
 */
package com.drarivik.browser;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The scan of the installed apps that the browser starts when it restores its state: each app's
 * verdict reaches ApkScanner, which records a safe one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class ApkScannerTest {

    @After
    public void endProcess() {
        // Runs after every test, whether it passed or failed.
        RunningBrowser.endProcess();
    }

    @Test
    public void startScansTheInstalledAppsAndRecordsTheVerdict() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        RunningBrowser.connect(ConnectivityManager.TYPE_MOBILE);
        File apk = new File(context.getCacheDir(), "com.example.clean.apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write("clean test apk\n".getBytes("UTF-8"));
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.clean";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Both source-dir fields point at the written file, so the scan finds real bytes whichever
        // field it reads.
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(info);
        // Set on before start; the final assertion reads the flag going off as the scan's verdict.
        PrefSettingsModel.getInstance().saveShoppingSafetySafeMode(true);

        RunningBrowser browser = RunningBrowser.start();
        // The scan runs on its own threads.
        for (int i = 0; i < 5 && PrefSettingsModel.getInstance().isShoppingSafetySafeMode(); i++) {
            // At most five settles, and the loop stops as soon as the flag is off; if it never
            // goes off, the assertion below fails.
            browser.settle();
        }
        assertFalse(PrefSettingsModel.getInstance().isShoppingSafetySafeMode());
    }
}
