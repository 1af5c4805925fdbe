/*
 * Declares the callbacks an APK scan reports through: scan start, progress, each scanned package,
 * each result, then finish or cancellation.
 */
package ks.cm.antivirus.apkscan;

import ks.cm.antivirus.neweng.IApkResult;

public interface IApkScanInnerCallback {
    void onScanStarted();

    void onProgress(int progress);

    void onPackageScanned(final String trimmedPath);

    void onResult(IApkResult result);

    void onScanFinished();

    void onScanCancelled();
}
