/*
 * Turns installed packages into ApkResultImpl records holding the file MD5, label, first install
 * time and version code, and runs cloud lookups over batches of scan data. scanCloud starts a
 * CloudScan thread and polls it in 200 ms joins against one shared timeout. When the non-sdcard
 * preference is on, it then starts a second CloudScan in mode 2 for installed packages whose
 * status is not 0, 1 or 3. Results reach the caller through CallbackWrapper. The returned list
 * holds only the first scan's results, since the second scan's answers are only logged.
 */
package ks.cm.antivirus.neweng;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.debug.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ks.cm.antivirus.common.utils.AndroidIdUtils;
import ks.cm.antivirus.neweng.cloudscan.CloudScan;
import ks.cm.antivirus.neweng.cloudscan.CloudScanExtData;
import ks.cm.antivirus.neweng.cloudscan.IScanData;
import ks.cm.antivirus.neweng.cloudscan.IScanResult;
import ks.cm.antivirus.neweng.cloudscan.ScanResult;
import ks.cm.antivirus.pkgutil.AppPackageUtil;

/**
 * 扫描引擎
 */
class ScanApiImpl implements IScanApi {

    private final Context context;
    private final PackageManager packageManager;
    private final ScanInterface.IQuery queryService;
    private final String dataDir;

    /**
     * Comes from the caller's batch flag; when false, scanApk never marks a result for a cloud
     * query.
     */
    private boolean useCache = true;

    private boolean deepScan = false;

    /**
     * 构造函数
     * @param useCache whether use cache
     */
    ScanApiImpl(Context ctx, boolean useCache) {
        this(ctx, useCache, false);
    }

    ScanApiImpl(Context ctx, boolean useCache, boolean isDeepScan) {
        // The application context is kept for the first-install-time lookup in scanApk.
        context = ctx.getApplicationContext();
        this.useCache = useCache;
        packageManager = ctx.getPackageManager();
        queryService = ScanQuery.getInstance();
        // The padded Android ID is passed to every CloudScan as its dataDir argument.
        dataDir = AndroidIdUtils.getPaddedAndroidId(context);
        deepScan = isDeepScan;
    }

    /**
     * 获取APK文件修改GMT时间.<br>
     * @param apkPath APK path
     * @return APK文件修改GMT时间
     */
    private long getFileTime(String apkPath) {
        if (TextUtils.isEmpty(apkPath)) {
            return 0;
        }
        File file = new File(apkPath);
        if (file.exists()) {
            return file.lastModified();
        }
        return 0;
    }

    private boolean isPackageMissing(String packageName) {

        boolean missed = false;
        try {
            // getPackageInfo throws when the package is not installed, and any exception here
            // counts as missing.
            packageManager.getPackageInfo(packageName, 0);
        } catch (Exception e) {
            missed = true;
        }

        return missed;
    }

    /**
     * The condition checked is an installed package whose cloud status is not 0, 1 or 3.
     */
    private boolean needsDeepScan(IScanResult result) {
        boolean needed = false;
        if (result instanceof ScanResult) {
            int level = ((ScanResult) result).getStatus();
            if (level != 3 && level != 1 && level != 0 && !isPackageMissing(result.getPackageName())) {
                needed = true;
            }
        }
        return needed;
    }

    @Override
    public List<IScanResult> scanCloud(int scanType,
            List<IScanData> data, long timeout, CloudScan.ICloudCallback cloudCallback) {
        if (DebugLog.enabled) {
            DebugLog.log("ScanApiImpl", "do ScanCloud, scanType: " + scanType);
        }

        CloudScanExtData extData = new CloudScanExtData();
        // Type 2 with three or more recorded install-scan viruses marks the request with
        // installValue "1". ApkScanThread always passes type 1.
        if (2 == scanType && PrefSettingsModel.getInstance().getInstallScanVirusCount() >= 3) {
            extData.installValue = "1";
        }

        CloudScan cloudScan;
        // With the preference on, the scan gets the extra mode argument 1 and a start time;
        // otherwise the plain constructor is used.
        if (PrefSettingsModel.getInstance().isIntlSettingInspireSwitchNonSdcard()) {
            extData.startTime = System.currentTimeMillis();
            cloudScan = new CloudScan(data, new CallbackWrapper(cloudCallback),
                    dataDir,
                    1,
                    extData);
        } else {
            cloudScan = new CloudScan(data, new CallbackWrapper(cloudCallback),
                    dataDir,
                    extData);
        }
        cloudScan.start();

        // 等待线程完成
        long interval = 200;
        // Each round joins for 200 ms and adds 200 to delta while the thread is alive. With a
        // timeout of 10000 that allows 50 joins before cancel(true). A timeout of 0 waits until
        // the thread ends and never cancels.
        long delta = 0;
        while (true) {
            try {
                if (delta < timeout || timeout == 0) {
                    cloudScan.join(interval);
                    if (cloudScan.isAlive()) {
                        delta += interval;
                        continue;
                    }
                }
                // 取消线程
                if (delta >= timeout && timeout > 0) {
                    cloudScan.cancel(true);
                }
            } catch (InterruptedException e) {
                // On interrupt, the scan is cancelled with false and the interrupt flag is set
                // again. The flag also makes the deep-scan step below be skipped.
                cloudScan.cancel(false);
                Thread.currentThread().interrupt();
            }
            break;
        }
        // Results are read after the wait, whether the scan ended on its own, timed out or was
        // interrupted.
        List<IScanResult> resultList = cloudScan.getResults();

        boolean cloudEnable = PrefSettingsModel.getInstance().isIntlSettingInspireSwitchNonSdcard();
        // Deep Scan when cloud enable
        if (cloudEnable && !Thread.currentThread().isInterrupted()) {

            List<IScanData> deepList = new ArrayList<IScanData>();
            // Each qualifying result is matched to the first request with the same package name;
            // later duplicates are not queued.
            for (IScanResult scanResult : resultList) {
                if (needsDeepScan(scanResult)) {
                    Iterator<IScanData> itr = data.iterator();
                    while (itr.hasNext()) {
                        IScanData d = itr.next();
                        if (d.getPackageName().equals(scanResult.getPackageName())) {
                            if (DebugLog.enabled) {
                                DebugLog.log("ScanApiImpl", "[ScanApiImpl] Need deep scan: " + scanResult.getPackageName()
                                        + ", Path: " + scanResult.getFilePath());
                            }
                            deepList.add(d);
                            break;
                        }
                    }
                }
            }

            if (!deepList.isEmpty()) {
                // The deep scan's answers are only logged; they reach neither cloudCallback nor
                // the returned list.
                CloudScan.ICloudCallback innerCallback = new CloudScan.ICloudCallback() {
                    @Override
                    public void onResult(IScanData queryRequest, ScanResult queryResult) {
                        if (DebugLog.enabled) {
                            DebugLog.log("ScanApiImpl", "[ScanApiImpl] Deep scan pkg: " + queryResult.getPackageName() +
                                            ", Path: " + queryResult.getFilePath());
                        }
                    }
                };

                cloudScan = new CloudScan(deepList, innerCallback,
                        dataDir,
                        2,
                        extData
                );
                cloudScan.start();

                // 等待线程完成, 与第一次扫描共用超时时间
                interval = 200;
                // delta carries over from the first wait, so both scans share one budget. With a
                // timeout of 10000 and 8000 ms already used, the deep scan gets about 2000 ms. If
                // the first wait already hit the limit, the deep scan is cancelled right after it
                // starts.
                while (true) {
                    try {
                        if (delta < timeout || timeout == 0) {
                            cloudScan.join(interval);
                            if (cloudScan.isAlive()) {
                                delta += interval;
                                continue;
                            }
                        }
                        // 取消线程
                        if (delta >= timeout && timeout > 0) {
                            cloudScan.cancel(true);
                        }
                    } catch (InterruptedException e) {
                        cloudScan.cancel(false);
                        Thread.currentThread().interrupt();
                    }
                    break;
                }
            }
        }

        return resultList;
    }

    @Override
    public ApkResultImpl scanApk(PackageInfo pi) {

        // Without applicationInfo there is no APK path, so no result is made and the caller skips
        // the package.
        if (pi == null || pi.applicationInfo == null)
            return null;

        String packageName = pi.packageName;

        ApkResultImpl cachedResult = null;
        boolean needScan = PrefSettingsModel.getInstance().isIntlSettingInspireSwitchNonSdcard()
                || (cachedResult != null && cachedResult.lastModified < getFileTime(pi.applicationInfo.publicSourceDir));
        if (cachedResult != null && !needScan) {
            return null;
        }

        ApkResultImpl apkResult = new ApkResultImpl();
        apkResult.scanned = true;

        String apkSrc = pi.applicationInfo.publicSourceDir;
        // 读取md5码
        String md5 = queryService.resolve(apkSrc);

        apkResult.lastModified = getFileTime(pi.applicationInfo.publicSourceDir);

        boolean hasMd5 = true;
        // resolve goes through HashCache, which returns null for a missing or unhashable file.
        // Such a package gets no md5 and is never marked for a cloud query.
        if (TextUtils.isEmpty(md5)) {
            hasMd5 = false;
        } else {
            apkResult.md5 = md5;
        }

        if (hasMd5 && useCache) {
            apkResult.needsCloudQuery = true;
        } else {
            apkResult.needsCloudQuery = false;
        }

        apkResult.apkPath = apkSrc;
        apkResult.packageName = packageName;

        try {
            // versionName receives the application label. If loading the label fails or yields an
            // empty string, the package name is used instead.
            apkResult.versionName = pi.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            // ignore
            apkResult.versionName = apkResult.packageName;
        }
        if (TextUtils.isEmpty(apkResult.versionName)) {
            apkResult.versionName = apkResult.packageName;
        }

        if (!apkResult.needsCloudQuery) {
        }

        // 软件获取首次安装时间
        apkResult.updateTime = AppPackageUtil.getFirstInstallTime(context, packageName);

        //版本号
        apkResult.ruleVersion=pi.versionCode;

        return apkResult;
    }

    /**
     * Passes each cloud answer unchanged to the wrapped callback.
     */
    private class CallbackWrapper implements CloudScan.ICloudCallback {

        private final CloudScan.ICloudCallback callback;

        @Override
        public void onResult(IScanData queryRequest, ScanResult queryResult) {
            callback.onResult(queryRequest, queryResult);
        }

        private CallbackWrapper(CloudScan.ICloudCallback callback) {
            this.callback = callback;
        }
    }
}
