/*
 * Scans a list of installed packages on a worker thread, hashing each APK through ScanApiImpl.
 * Each result is either reported to the callback at once or queued for a cloud lookup in batches
 * of 20. Cloud answers come back through ScanCallback, which pairs each answer with the oldest
 * queued result before reporting it. The lock guards the callback and riskCount against cancel(),
 * which marks the state stopped, sends onCancel and clears the callback. When the preference read
 * at start is off and four risky results are counted, the first pass stops early. runBatchScan()
 * then rescans every package with that preference and the heuristic level forced on, and
 * afterwards restores the values read at start.
 */
package ks.cm.antivirus.neweng;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.alterel.security.util.PackageInfoUtil;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.debug.DebugLog;

import java.util.ArrayList;
import java.util.List;

import ks.cm.antivirus.neweng.cloudscan.CloudScan;
import ks.cm.antivirus.neweng.cloudscan.IScanData;
import ks.cm.antivirus.neweng.cloudscan.ScanResult;
import ks.cm.antivirus.neweng.cloudscan.SimpleScanData;

/**
 * APK云查询线程.
 */
class ApkScanThread extends Thread {

	/**
	 * A batch goes to the cloud as soon as 20 results are queued; a last partial batch is sent
	 * after the package loop ends.
	 */
	private static final int	CLOUDQUERY_NUM		= 20;
	private static final int	CLOUDQUERY_TIMEOUT	= 10000;
	private static final int	LOCALQUERY_TIMEOUT	= 30 * 60 * 1000;

	/**
	 * run() moves the state from NONE to STARTED. It reaches STOPED either at the end of a normal
	 * pass or through cancel(). Both loops check for STOPED before each package, so a cancel takes
	 * effect between packages.
	 */
	private static final int	STATE_NONE			= 0;
	private static final int	STATE_STARTED		= 1;
	private static final int	STATE_STOPED		= 3;

	private final IScanApi		scanApi;
	private ScanApkImpl.IApkScanImplInnerCallback	callback;
	private final List<PackageInfo>	packages;
	/**
	 * volatile so the scan thread sees a STOPED written by cancel() on another thread without
	 * taking the lock.
	 */
	private volatile int		state				= STATE_NONE;
	/**
	 * The same flag is passed to ScanApiImpl as useCache. When it is false, no result is marked
	 * needsCloudQuery, and every result goes straight to the callback.
	 */
	private boolean				batchMode			= true;
	private final byte[]		lock				= new byte[0];
	/**
	 * Counts unsafe local results and cloud status 3 only while useLocalOnly is false; reaching 4
	 * sets stopLocalOnly.
	 */
	private int					riskCount			= 0;
	private boolean				useLocalOnly			= true;		// 开始扫描时的设置值, 结束时恢复
	private int					scanLevel = 0;
    /**
     * Once set, run() skips its normal flush and onFinish and hands over to runBatchScan().
     */
    private boolean             stopLocalOnly = false;

	/**
	 * 待查询结果
	 */
	private List<ApkResultImpl>	pendingResults;

	/**
	 * 构造函数
	 * @param ctx context
	 * @param list PackageInfo列表
	 * @param callback result回调
	 * @param isBatchMode true使用云查询, false仅使用本地扫描
	 */
	ApkScanThread(Context ctx, List<PackageInfo> list, ScanApkImpl.IApkScanImplInnerCallback callback, boolean isBatchMode, boolean isDeepScan) {
		scanApi = new ScanApiImpl(ctx, isBatchMode, isDeepScan);
		packages = list;
		this.callback = callback;
		this.batchMode = isBatchMode;
		setName("ApkScanExamThread");
	}

	/**
	 * 添加待查询结果
	 */
	private void addResult(ApkResultImpl apkResult) {
		if (pendingResults == null) {
			pendingResults = new ArrayList<ApkResultImpl>();
		}
		pendingResults.add(apkResult);

		// 触底列表容量, 即云查询
		if (pendingResults.size() >= CLOUDQUERY_NUM) {
			// scanCloud waits for the cloud scan to end or time out, so the 20th add stalls the
			// package loop for up to the chosen timeout.
			flushBatch();
		}
	}

	/**
	 * 批量查询云库的恶意程序
	 */
	private void flushBatch() {
		if (pendingResults == null || pendingResults.size() == 0) {
			return;
		}

		List<IScanData> data = new ArrayList<IScanData>();
		ApkResultImpl apkResult;
		for (int i = 0, listSize = pendingResults.size(); i < listSize; i++) {
			apkResult = pendingResults.get(i);
			data.add(new SimpleScanData(
					apkResult.apkPath, apkResult.md5, apkResult.packageName));
		}

		boolean cloudScanEnabled = PrefSettingsModel.getInstance().isIntlSettingInspireSwitchNonSdcard();
		// Times are in milliseconds. With the non-sdcard preference on, the wait is 30*60*1000 =
		// 1,800,000 ms; otherwise it is 10,000 ms.
		final int timeout = cloudScanEnabled ? LOCALQUERY_TIMEOUT : CLOUDQUERY_TIMEOUT;

        // scanCloud sets its install flag only for type 2, so type 1 never sets it.
        scanApi.scanCloud(1, data, timeout, new ScanCallback());
	}

	/**
	 * 查询云库的云查询回调
	 * @see CloudScan.ICloudCallback
	 */
	private class ScanCallback implements CloudScan.ICloudCallback {

		/**
		 * 构造函数
		 */
		public ScanCallback() {
		}

		@Override
		public void onResult(IScanData queryRequest, ScanResult queryResult) {

			if (pendingResults == null || pendingResults.size() == 0) {
				return;
			}

			/**
			 * 删除队列中的result，并增加回调
			 */
			ApkResultImpl apkResult;
			// The counting and the report share the lock so cancel() cannot clear the callback
			// between the null check and the call.
			synchronized (lock) {
				if ((queryResult.getStatus() == 3)
						&& !useLocalOnly) {
					++riskCount;
					if (riskCount >= 4) {
						stopLocalOnly = true;
					}
				}
				if (callback != null) {
					// Each answer is matched to the oldest queued result, not to queryRequest, so
					// the pairing relies on answers arriving in the order the batch was built.
					apkResult = pendingResults.get(0);
					// The cloud verdict becomes the result's virus data.
					apkResult.virusData = new DataImpl.VirusDataImpl();
					apkResult.virusData.level = queryResult.getStatus();
					apkResult.virusData.virusName = queryResult.getVirusName();
					callback.onResult(apkResult);
				}
			}
			pendingResults.remove(0);
		}
	}

	/**
	 * 停止扫描并通知回调取消.
	 */
	public void cancel() {
		synchronized (lock) {
			// Setting the state makes both loops stop at their next package. Clearing the callback
			// stops every later report, including onFinish.
			state = STATE_STOPED;
			if (callback != null) {
				callback.onCancel();
			}
			callback = null;
		}
	}

	@Override
	public void run() {
		// A thread cancelled before it starts keeps STOPED, so its loop exits on the first
		// package.
		synchronized (lock) {
			if (state == STATE_NONE) {
				state = STATE_STARTED;
			}
		}
		// An empty or null list returns before any callback is made, so no onFinish follows.
		if (packages == null || packages.size() == 0) {
			return;
		}

		final long t1 = System.currentTimeMillis();
		if (DebugLog.enabled) {
			DebugLog.log("ApkScanExamThread", "run begin");
		}

		// Both preference values are captured before scanning so runBatchScan() can restore them
		// after overwriting them.
		useLocalOnly = PrefSettingsModel.getInstance().isIntlSettingInspireSwitchNonSdcard();
        scanLevel = PrefSettingsModel.getInstance().getIntlSettingHeuristicScanAdv();

        String currentBrowserName = PackageInfoUtil.getCurPkgName(KApplication.getInstance().getApplicationContext());
        for (PackageInfo pi : packages) {

            // The app's own package is skipped in both passes.
            if (pi.packageName.equals(currentBrowserName)) {
                continue;
            }

            if (state == STATE_STOPED) {
                if (DebugLog.enabled) {
					DebugLog.log("ApkScanExamThread", "run stop");
				}
				break;
			}

			// This call is sent before each package is scanned. It runs under the lock so it
			// cannot race with cancel() clearing the callback.
			synchronized (lock) {
				if (callback != null) {
					callback.onError(pi.packageName);
				}
			}

			ApkResultImpl apkResult = scanApi.scanApk(pi);
			// scanApk returns null when the PackageInfo or its applicationInfo is missing; such
			// packages are reported to no one.
			if (apkResult == null) {
				continue;
			}

			if (batchMode && apkResult.needsCloudQuery) {
				addResult(apkResult);
			} else {
				synchronized (lock) {
					if (apkResult.virusData != null && !apkResult.virusData.isSafe()) {
						// Suppose three unsafe results were already counted. The fourth sets
						// stopLocalOnly and breaks out before it is reported, and the rescan
						// reports it again.
						if (!useLocalOnly) {
							riskCount++;
							if (riskCount >= 4) {
                                stopLocalOnly = true;
                                break;
							}
						}
					}
					if (callback != null) {
						callback.onResult(apkResult);
					}
				}
			}
		}

        // This block is skipped after a cancel and after the risk limit. In the latter case,
        // anything still queued stays in pendingResults and goes out with the rescan's first
        // batch.
        if (!stopLocalOnly && state == STATE_STARTED) {
			flushBatch();
			state = STATE_STOPED;
            if (!stopLocalOnly) {
				synchronized (lock) {
					if (callback != null) {
						callback.onFinish();
					}
				}
			}
		}

        if (stopLocalOnly && !useLocalOnly) {
            if (callback != null) {
                // onBegin tells the callback that a second pass over all packages is starting.
                callback.onBegin();
            }
            runBatchScan();
        }

		final long t2 = System.currentTimeMillis();
		if (DebugLog.enabled) {
			DebugLog.log("ApkScanExamThread", "run end, " + (t2 - t1) + "ms");
		}
	}

    private void runBatchScan() {
        synchronized (lock) {
            // cancel() nulls the callback, so a cancelled scan does not start again here.
            if (callback == null) {
                return;
            }
            // The state returns to STARTED so the loop and the final flush run again. The null
            // check and this write share the lock with cancel().
            state = STATE_STARTED;
        }

        // The stored preferences are overwritten because flushBatch and ScanApiImpl read them on
        // every call. For this pass that means the 30-minute timeout, the mode-1 CloudScan and the
        // deep-scan step.
        PrefSettingsModel.getInstance().saveIntlSettingInspireSwitchNonSdcard(true);
        PrefSettingsModel.getInstance().saveIntlSettingHeuristicScanAdv(1);

        String currentBrowserName = PackageInfoUtil.getCurPkgName(KApplication.getInstance().getApplicationContext());
        for (PackageInfo pi : packages) {

            if (pi.packageName.equals(currentBrowserName)) {
                continue;
            }

            if (state == STATE_STOPED) {
                if (DebugLog.enabled) {
                    DebugLog.log("ApkScanExamThread", "run stop");
                }
                synchronized (lock) {
                    if (callback != null) {
                        callback.onFinish();
                    }
                }
                break;
            }

            ApkResultImpl apkResult = scanApi.scanApk(pi);
            if (apkResult == null) {
                continue;
            }

            if (batchMode && apkResult.needsCloudQuery) {
                addResult(apkResult);
            } else {
                synchronized (lock) {
                    // Unlike run(), this pass only counts risks and never stops on them.
                    if (apkResult.virusData != null && !apkResult.virusData.isSafe()) {
                        if (!useLocalOnly) {
                            riskCount++;
                        }
                    }
                    if (callback != null) {
                        callback.onResult(apkResult);
                    }
                }
            }
        }

        // Skipped after a cancel, which has already set STOPED and sent onCancel.
        if (state == STATE_STARTED) {
            flushBatch();
            state = STATE_STOPED;
            synchronized (lock) {
                if (callback != null) {
                    callback.onFinish();
                }
            }
        }

        // Reached both on normal completion and after a cancel, since the loop breaks rather than
        // returns.
        PrefSettingsModel.getInstance().saveIntlSettingHeuristicScanAdv(scanLevel);
        PrefSettingsModel.getInstance().saveIntlSettingInspireSwitchNonSdcard(useLocalOnly);
    }
}
