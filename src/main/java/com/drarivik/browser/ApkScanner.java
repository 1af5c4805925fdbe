/*
 * Runs antivirus scans of APKs through ScanApkImpl, either a background scan that startScan
 * launches on its own thread or a one-file scan from scanApkFile. Both routes send each result to
 * handleScanResult, which writes a preference only when the result's virus data reports safe.
 * startScan and stopScan share the scanner field under scanLock. The one-file scan keeps its
 * scanner in a local variable, so stopScan cannot reach it.
 */
package com.drarivik.browser;

import android.content.Context;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import java.util.ArrayList;
import java.util.List;

import ks.cm.antivirus.apkscan.IApkScanInnerCallback;
import ks.cm.antivirus.neweng.DataInterface;
import ks.cm.antivirus.neweng.IApkResult;
import ks.cm.antivirus.neweng.ScanApkImpl;
import ks.cm.antivirus.neweng.ScanInterface;

public class ApkScanner {
    private Context context = null;
    private ScanApkImpl scanner;
    /**
     * Zero-length array used only as the monitor that guards scanner between the worker thread and
     * stopScan.
     */
    private final byte[] scanLock = new byte[0];
    /**
     * Foreground callback for the background scan; of its six methods only onResult acts, passing
     * the result on with isLocalEngine false.
     */
    private final IApkScanInnerCallback innerCallback = new IApkScanInnerCallback() {
        @Override
        public void onPackageScanned(String packagePath) {
        }

        @Override
        public void onScanFinished() {
        }

        @Override
        public void onScanCancelled() {
        }

        @Override
        public void onScanStarted() {             
        }

        @Override
        public void onResult(IApkResult result) {
            handleScanResult(result, false);
        }

        @Override
        public void onProgress(int progress) {
        }
        
    };

    public ApkScanner(Context context) {
        this.context = context;        
    }

    /**
     * Returns at once, before the scanner exists; a stopScan that takes the lock first finds
     * scanner null and does nothing.
     */
    public void startScan() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized (scanLock) {
                    scanner = new ScanApkImpl(context);                    
                    scanner.setForegroundCallback(innerCallback);
                    scanner.setFlags(2048L);
                    scanner.start();
                }
            }
        }, "Scan:startApkScan");
        // Replaces the name passed to the Thread constructor, so the thread runs as
        // "ScanBinder:startApkScan".
        t.setName("ScanBinder:startApkScan");
        t.start();
    }
    
    /**
     * 扫描单个APK文件
     */
    public void scanApkFile(String apkFile) {
        // The scanner takes a list, so the single path is wrapped in a one-element list.
        List<String> files = new ArrayList<String>();
        files.add(apkFile);
        
        ScanInterface.IScan scan = new ScanApkImpl(context);
        scan.setControlFlags(512L);
        
        ScanCallback callback = new ScanCallback();
        scan.setPackageNames(files);
        scan.setCallback(callback);
        
        scan.start();
    }

    /**
     * Saves the mode only for a non-null result whose virus data is non-null and reports safe;
     * unsafe or missing data writes nothing. Both callers in this class pass false.
     */
    void handleScanResult(IApkResult result, boolean isLocalEngine) {
        if (result != null) {
            DataInterface.IVirusData virusData = result.getVirusData();
            if (virusData != null && virusData.isSafe()) {
                PrefSettingsModel.getInstance().saveShoppingSafetySafeMode(isLocalEngine);
            }                
        }
    }

    /**
     * Stops the scan, detaches the callback and clears the field under the lock, so a later
     * startScan builds a new scanner.
     */
    public void stopScan() {
        synchronized (scanLock) {
            if (scanner != null) {
                scanner.stop();
                scanner.setForegroundCallback(null);
                scanner = null;
            }
        }
    }
    
    /**
     * Callback for scanApkFile: each scanned APK goes to handleScanResult with false, and finish
     * and count events are ignored.
     */
    private class ScanCallback implements ScanInterface.IScanCallBack {

        @Override
        public void onApkScanned(IApkResult result, int currentNum, float currentProgress) {
            handleScanResult(result, false);
        }

        @Override
        public void onFinished() {
            
        }

        @Override
        public void onTotalCount(int totalCount) {
            
        }
        
    }
    
}
