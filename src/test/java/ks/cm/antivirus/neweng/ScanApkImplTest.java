/*
 * Installs fake packages whose APKs are small text files in the cache dir, so each file's content
 * and md5 are fixed. The scan runs through ApkScanner and through ScanApkImpl directly. The first
 * test reads the outcome through PrefSettingsModel's shopping mode flag and the md5 stored in
 * HashCache. The second checks the callback order of a scan given an empty package list.
 */
package ks.cm.antivirus.neweng;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;

import com.drarivik.browser.ApkScanner;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app scan of an added package: its APK's md5 goes to the cloud scan and the verdict reaches
 * ApkScanner, which records a safe result.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanApkImplTest {
    private Context context;

    @Before
    public void online() {
        context = RuntimeEnvironment.getApplication();
        // Mobile data is made the active network before each test, so the cloud scan has a
        // connection.
        RunningBrowser.connect(ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Writes the content as the APK and registers a PackageInfo whose source dirs both point at
     * it, so the scan reads exactly those bytes; the path is returned for the hash-cache check.
     */
    private String install(String packageName, String apkContent) throws IOException {
        File apk = new File(context.getCacheDir(), packageName + ".apk");
        FileOutputStream out = new FileOutputStream(apk);
        out.write(apkContent.getBytes("UTF-8"));
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.sourceDir = apk.getPath();
        // Registering through the shadow package manager is what lets scanApkFile find the package
        // by name.
        shadowOf(context.getPackageManager()).installPackage(info);
        return apk.getPath();
    }

    @Test
    public void addedPackageVerdictReachesApkScanner() throws Exception {
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();
        // The flag starts on, so each scan's effect shows as whether it stays on or turns off.
        prefs.saveShoppingSafetySafeMode(true);
        install("com.example.unsafe", "unsafe test apk\n");

        new ApkScanner(context).scanApkFile("com.example.unsafe");
        assertTrue(prefs.isShoppingSafetySafeMode());

        String path = install("com.example.clean", "clean test apk\n");
        new ApkScanner(context).scanApkFile("com.example.clean");
        // After the first package the flag is still on, and after the second it is off; each scan
        // runs to completion before its check.
        assertFalse(prefs.isShoppingSafetySafeMode());
        // The hash cache keeps the md5 it worked out.
        assertEquals("ca0f1937b756e943019cfa74d1e263d2", HashCache.getInstance().getFileMd5(path));
    }

    @Test
    public void packageScanWithNoPackageFinishesAndReturns() throws Exception {
        final ScanApkImpl scan = new ScanApkImpl(context);
        scan.setControlFlags(512L);
        // With an empty list, not null, no package is scanned, so onApkScanned never fires, as the
        // exact event list checks.
        scan.setPackageNames(new ArrayList<String>());
        // A synchronized list, because callbacks can arrive on the scan's threads while the
        // starter thread adds "returned".
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        scan.setCallback(new ScanInterface.IScanCallBack() {
            @Override
            public void onFinished() {
                events.add("finished");
            }

            @Override
            public void onTotalCount(int total) {
                events.add("total " + total);
            }

            @Override
            public void onApkScanned(IApkResult result, int count, float score) {
                events.add("scanned");
            }
        });
        // start() blocks until the scan has finished, so it runs on its own thread here.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                scan.start();
                events.add("returned");
            }
        });
        starter.start();
        // join waits at most 10 s; if start() hasn't returned by then, "returned" is missing and
        // the list check fails.
        starter.join(10000);
        // The exact list also fixes the order: the total comes first, then onFinished, and start()
        // returns only after both.
        assertEquals(Arrays.asList("total 0", "finished", "returned"), events);
    }
}
