/*
 * Scans a downloaded file on a background looper and reports a result code, the file's MD5 and the
 * elapsed time to a listener. scanAsync does the threading and timing, and scanFile turns the scan
 * engine's verdict into an int. Only files that parse as package archives reach the engine.
 */
package com.drarivik.download_refactor.virus;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.drarivik.scan.ScanResult;
import com.drarivik.scan.VirusScanEngine;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.utils.ScanSettings;
import com.drarivik.download_refactor.dinterface.IScanVirus;

public class VirusScanner {

    /**
     * The listener is called on the background looper thread. If hashing, scanning or the listener
     * throws, the stack trace is printed and no further report is made.
     */
    public static void scanAsync(final long taskId, final String filePath, final IScanVirus listener) {
        Handler handler = new Handler(BackgroundExecutor.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    long startMs = System.currentTimeMillis();
                    String md5 = VirusScanEngine.getFileMd5(filePath);
                    int virusType = scanFile(filePath, md5);
                    // The elapsed time covers both MD5 hashing and the scan.
                    long useMs = System.currentTimeMillis() - startMs;
                    listener.onVirusCheck(taskId, virusType, md5, useMs);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
    }

    private static int scanFile(String filePath, String md5) {
        // Stays 0 when scanning is disabled, the same code as a clean result.
        int virusType = 0;
        if (!ScanSettings.isScanDisabled()) {
            try {
                Context context = BrowserEngine.getAppContext();
                PackageManager packageManager = context.getPackageManager();
                ScanResult scan = null;

                // Files that are not readable package archives yield null here, skip the engine
                // and end as -1.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    try {
                        // Errors from the engine are swallowed, which leaves scan null and the
                        // result -1.
                        scan = VirusScanEngine.scanApk(packageInfo.applicationInfo.packageName, md5, context);
                    } catch (Throwable ignore) {
                    }
                }
                if (scan != null) {
                    // Checked in priority order: virus gives 3, then warning 1, then risky 4, else
                    // 0.
                    if (scan.isVirus()) {
                        virusType = 3;
                    } else if (scan.isWarning()) {
                        virusType = 1;
                    } else if (scan.isRisky()) {
                        virusType = 4;
                    } else {
                        virusType = 0;
                    }
                } else {
                    virusType = -1;
                }
            } catch (UnsatisfiedLinkError | ExceptionInInitializerError |Exception e) {
                virusType = -1;
            }
        }
        return virusType;
    }

}
