/*
 * Drives installed-app scans chosen by control flag bits, which start() decodes through
 * ScanControlFlags. A startup scan hands every installed package to an ApkScanThread that reports
 * through foregroundDispatcher. The apk-scan branch only lists the installed packages. A package
 * scan runs a ScanApkThread on the first named package and blocks the caller until that thread's
 * finish callback sets scanDone. Flags, names and callbacks must be set before start(), the
 * network choice is fixed at construction, and stop() halts whichever worker is running.
 */
package ks.cm.antivirus.neweng;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alterel.security.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

import ks.cm.antivirus.apkscan.IApkScanInnerCallback;

public class ScanApkImpl implements ScanInterface.IScan {

	public ScanApkImpl(Context context) {
		this(context, false);
	}

	/**
	 * Only the application context is stored. cloudPolicy becomes ApkScanThread's full-scan
	 * switch. checkNetwork runs only here, so this instance never sees a later change in
	 * connectivity.
	 */
	public ScanApkImpl(Context context, boolean cloudPolicy) {
		appContext = context.getApplicationContext();
		fullScan = cloudPolicy;
		checkNetwork();
	}
	
	/**
	 * Returns null, not an empty list, when the context or PackageManager is missing or the query
	 * throws, so callers must handle null.
	 */
	private List<PackageInfo> queryInstalledPackages(Context context, int flags) {
	    List<PackageInfo> installedPackages = null;
	    if (context != null) {
	        PackageManager packageManager = context.getPackageManager();
	        if (packageManager != null) {
	            try {
	                installedPackages = packageManager.getInstalledPackages(flags);
	            } catch (Exception e) {
	            }
	        }
	    }
	    return installedPackages;
	}

	/**
	 * Only the first entry of pkgNames is looked up. Returns an empty list when no names are set,
	 * the package flag is unset or the lookup fails.
	 */
	private List<PackageInfo> collectPackages(ScanInterface.IScanCtrl ctrl) {
		PackageManager pm = appContext.getPackageManager();
		PackageInfo info = null;
		List<PackageInfo> pkgList = new ArrayList<PackageInfo>();
		if (ctrl.isPackageScan()) {
			if (pkgNames == null || pkgNames.size() == 0) {
				return pkgList;
			} else {
				String packageName = pkgNames.get(0);
				try {
					info = pm.getPackageInfo(packageName, 0);
					pkgList.add(info);
				} catch (Exception e) {
				}
			}
		}
		return pkgList;
	}

	/**
	 * Only the package-scan branch of start() calls this, and it sets waitForResult first, so the
	 * total reported is the list size, 0 or 1.
	 */
	private void startThread(List<PackageInfo> listPkgInfo) {
		if (callback != null) {
			scannedCount = 0;
			if (!waitForResult) {
				callback.onTotalCount(listPkgInfo.size() - 1);
			} else {
				callback.onTotalCount(listPkgInfo.size());
			}
		}
		// scanDone is cleared before the thread starts, so a true value left from an earlier run
		// cannot end the wait below at once.
		synchronized (this) {
			scanDone = false;
		}
		scanThread = new ScanApkThread(appContext, listPkgInfo,
				new ScanApkCallback(), useNetwork);
		scanThread.start();
		if (waitForResult) {
			try {
				synchronized (this) {
					// The loop re-checks scanDone so that spurious wakeups do not end the wait;
					// ScanApkCallback.onFinished sets it and calls notify under the same monitor.
					// An interrupt ends the wait early while the thread keeps scanning.
					while (!scanDone) {
						this.wait();
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	private void reportPackages(List<PackageInfo> listInstalledPkg) {
	}
	
    /**
     * Decides cloud use once. With no network it is off; on Wi-Fi it is on only when isNetActive
     * confirms it; any other connection turns it on.
     */
    private void checkNetwork() {
        if (!NetworkUtil.IsNetworkAvailable(appContext)) {
            useNetwork = false;
        } else if (NetworkUtil.IsWifiNetworkAvailable(appContext)) {
            if (NetworkUtil.isNetActive()) {
                useNetwork = true;
            } else {
                useNetwork = false;
            }
        } else {
            useNetwork = true;
        }
    }
    private void startApkTask(List<PackageInfo> apps) {
        if(apps == null || apps.isEmpty()){
            return;
        }
        // Reports one less than the list size as the maximum; for example, 50 packages give a max
        // of 49.
        this.foregroundDispatcher.onProgress(apps.size() - 1);
		apkScanTask = new ApkScanThread(this.appContext, apps, foregroundDispatcher, useNetwork, fullScan);
		apkScanTask.start();
	}
	private void checkOffline() {
		if (!useNetwork) {
		} 
	}
	
	/**
	 * Passes flag 0, so the PackageInfo entries carry no extra data. The result may be null
	 * whenever queryInstalledPackages returns null.
	 */
	public List<PackageInfo> getInstalledPackages() {
        List<PackageInfo> packages;
        try {
            packages = queryInstalledPackages(appContext, 0);
        } catch (Exception e) {
            packages = new ArrayList<PackageInfo>();
        }
        return packages;
	}

	@Override
	public void setControlFlags(long flags) {
		controlFlags = flags;
	}

	@Override
	public void setPackageNames(List<String> names) {
		pkgNames = names;
	}
	
	/**
	 * Guarded by foregroundLock, so a swap cannot happen while foregroundDispatcher is forwarding
	 * an event. Passing null stops further events from being delivered.
	 */
	public void setForegroundCallback(IApkScanInnerCallback cb){
		synchronized(foregroundLock){
			foregroundCallback = cb;
		}
	}
	
	@Override
	public void setCallback(ScanInterface.IScanCallBack cb) {
		callback = cb;
	}

	@Override
	public void start() {
		// The flags are decoded afresh on each start, so setControlFlags affects only later
		// starts.
		ScanInterface.IScanCtrl ctrl = new ScanControlFlags(controlFlags);

		// The branches are tried in order, so when several bits are set the startup scan wins,
		// then the apk scan. For example, 0xA00 has the 0x800 and 0x200 bits set and runs a
		// startup scan.
		if (ctrl.isStartupScan()) {
			List<PackageInfo> list = getInstalledPackages();
			startApkTask(list);
			try{
				reportPackages(list);
			}catch(Exception e){
			}
		} 
		
		else if (ctrl.isApkScan()) {
			checkOffline();
			try{
				List<PackageInfo> list = getInstalledPackages();
				reportPackages(list);
			}catch(Exception e){
			}
		} 
		
		else if (ctrl.isPackageScan()) {
			// Makes startThread block until the scan finishes and lets ScanApkCallback refresh apk
			// paths. The flag is not cleared afterwards.
			waitForResult = true;
			List<PackageInfo> listPkgInfo = collectPackages(ctrl);
			startThread(listPkgInfo);
		}
	}
	
	 /**
	  * Has the same effect as setControlFlags, but sits outside the IScan interface.
	  */
	 public void setFlags(long flags) {
		 controlFlags = flags;
	}

	/**
	 * Events from ApkScanThread: onProgress carries the maximum, and onError carries a package
	 * name.
	 */
	public interface IApkScanImplInnerCallback{
		void onBegin();
		void onProgress(int max);
		void onError(String pkg);
		void onResult(ApkResultImpl result);
		void onFinish();
		void onCancel();
	}
	
	/**
	 * Each worker reference is nulled after it is stopped, so a second call does nothing.
	 */
	public void stop() {
		if (scanThread != null) {
			scanThread.stopScan();
			scanThread = null;
		}
		
		if(apkScanTask != null){
			apkScanTask.cancel();
			apkScanTask = null;
		}
		
	}

	private ScanInterface.IScanCallBack callback;

	private List<String> pkgNames;

	private int scannedCount;

	private ScanApkThread scanThread;

	private long controlFlags = 0;

	private boolean waitForResult = false;

	private boolean scanDone = false;

	private boolean useNetwork = true;

	private final Context appContext;

	private ApkScanThread apkScanTask;
	
	private boolean fullScan = false;
	
	/**
	 * Decodes the three scan-mode bits from the raw control flags. Each test is independent, so
	 * any mix of bits is accepted.
	 */
	private static class ScanControlFlags implements ScanInterface.IScanCtrl {
		private long flags = 0;

		private ScanControlFlags(long controlFlag) {
			flags = controlFlag;
		}

		@Override
		public boolean isPackageScan() {
			return (flags & 0x200L) != 0;
		}

		@Override
		public boolean isApkScan() {
			return (flags & 0x400L) != 0;
		}

		@Override
		public boolean isStartupScan() {
			return (flags & 0x800L) != 0;
		}

	}

	/**
	 * Bridges ScanApkThread events to the IScanCallBack and to the blocking wait in startThread.
	 * It is called from that thread's run loop and from its cloud callback, not from the thread
	 * that called start.
	 */
	private class ScanApkCallback implements ScanApkThread.IScanApkCallBack {
		@Override
		public void onFinished() {
			if (callback != null) {
				callback.onFinished();
			}
			// Only a blocking package scan has a waiter, so notify is needed only then.
			if (waitForResult) {
				synchronized (ScanApkImpl.this) {
					scanDone = true;
					ScanApkImpl.this.notify();
				}
			}
		}

		@Override
		public void onApkResult(ApkResultImpl result, float score) {

			// In a package scan, the apk path is replaced with the installed package's current
			// publicSourceDir when the two differ. A failed lookup leaves the result unchanged.
			if (waitForResult) {
				try {
					PackageManager pkgMgr = appContext.getPackageManager();
					if (pkgMgr != null && result != null
							&& !TextUtils.isEmpty(result.packageName)) {
						PackageInfo info = pkgMgr.getPackageInfo(
								result.packageName, 0);
						if (!info.applicationInfo.publicSourceDir
								.equals(result.apkPath)) {
							result.apkPath = info.applicationInfo.publicSourceDir;
						}
					}
				} catch (Exception e) {
					// Ignore
				}
			}
			// The running count is reset to 0 in startThread and grows by one per result, so the
			// first result reports 1.
			scannedCount++;
			if (callback != null) {
				callback.onApkScanned(result, scannedCount, score);
			}
		}
		
	}
	
	/**
	 * An empty array serves only as the monitor for the foreground callback field.
	 */
	private final byte [] foregroundLock = new byte[0];
	private IApkScanInnerCallback foregroundCallback;

    
    /**
     * Forwards ApkScanThread events to foregroundCallback under foregroundLock. Events that arrive
     * while no callback is set are dropped, and onError is reported as onPackageScanned.
     */
    private final IApkScanImplInnerCallback foregroundDispatcher = new IApkScanImplInnerCallback() {

        @Override
        public void onBegin() {
            synchronized (foregroundLock) {
				if (foregroundCallback != null) {
					foregroundCallback.onScanStarted();
				}
			}
        }

        @Override
        public void onProgress(int max) {
            synchronized(foregroundLock){
                if(foregroundCallback != null){
                    foregroundCallback.onProgress(max);
                }
            }
        }
        @Override
        public void onError(String pkg) {
            synchronized(foregroundLock){
                if(foregroundCallback != null){
                    foregroundCallback.onPackageScanned(pkg);
                }
            }
        }

        @Override
        public void onResult(ApkResultImpl result) {
            synchronized(foregroundLock){
                if(foregroundCallback != null){
                    // Null results are dropped here, whereas backgroundDispatcher forwards them.
                    if(result != null){
                        foregroundCallback.onResult(result);
                    }
                }
            }
        }

        @Override
        public void onFinish() {
			synchronized(foregroundLock) {
				if (foregroundCallback != null) {
					foregroundCallback.onScanFinished();
				}
			}
        }

		@Override
		public void onCancel() {
			synchronized(foregroundLock) {
				if (foregroundCallback != null) {
					foregroundCallback.onScanCancelled();
				}
			}
		}
		
	};
	
	private final byte[] backgroundLock = new byte[0];
	/**
	 * Forwards the same events as foregroundDispatcher, but to backgroundCallback under its own
	 * lock, so the two dispatchers never wait on each other.
	 */
	private final IApkScanImplInnerCallback backgroundDispatcher = new IApkScanImplInnerCallback() {

		@Override
		public void onBegin() {
			synchronized (backgroundLock) {
				if (backgroundCallback != null) {
					backgroundCallback.onScanStarted();
				}
			}
		}

		@Override
		public void onProgress(int max) {
            synchronized(backgroundLock){
                if(backgroundCallback != null){
			    	backgroundCallback.onProgress(max);
                }
            }
		}
		@Override
		public void onError(String pkg) {
            synchronized(backgroundLock){
                if(backgroundCallback != null){
					backgroundCallback.onPackageScanned(pkg);
                }
            }
		}

		@Override
		public void onResult(ApkResultImpl result) {
            synchronized (backgroundLock) {
				if (backgroundCallback != null) {
					backgroundCallback.onResult(result);
				}
			}
		}

		@Override
		public void onFinish() {
            synchronized (backgroundLock) {
				if (backgroundCallback != null) {
					backgroundCallback.onScanFinished();
				}
			}
		}

		@Override
		public void onCancel() {
			synchronized (backgroundLock) {
				if (backgroundCallback != null) {
					backgroundCallback.onScanCancelled();
				}
			}

		}

	};

	private IApkScanInnerCallback backgroundCallback;

	
}
