/*
 * Scans a fixed list of installed packages one by one on its own thread, skipping this app's own
 * package. Each local result from IScanApi.scanApk goes straight to the callback, unless cloud use
 * is on and the result asks for a cloud query. Those results wait in pendingResults, go to
 * scanCloud once 20 have built up and again when the loop ends, and come back through
 * CloudCallbackHandler. A volatile state field lets stopScan end the loop before the next package,
 * and only a run that was not stopped flushes and calls onFinished.
 */
package ks.cm.antivirus.neweng;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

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

class ScanApkThread extends Thread {
	
	private static final int STATE_INIT = 0;
	private static final int STATE_RUNNING = 1;
	private static final int STATE_PAUSE = 2;
	private static final int STATE_STOP = 3;
	
	/**
	 * Goes from INIT to RUNNING in run, and to STOP in stopScan or at the end of a full run. While
	 * it is PAUSE, the loop sleeps until it changes.
	 */
	private volatile int state = STATE_INIT;

	private final IScanApkCallBack callback;

    private boolean useCloud = true;
    
	interface IScanApkCallBack {
		void onFinished();

		void onApkResult(ApkResultImpl result, float score);
	}

	private final List<PackageInfo> packages;
    /**
     * Results waiting for a cloud verdict, in scan order. The list is created on first use and
     * shrinks only in CloudCallbackHandler.
     */
    private List<ApkResultImpl> pendingResults = null;
	private final IScanApi scanApi;

	ScanApkThread(Context ctx, List<PackageInfo> pkgs, IScanApkCallBack cb, boolean netWork) {
	    scanApi = new ScanApiImpl(ctx, netWork);
		packages = pkgs;
		callback = cb;
		useCloud = netWork;
		setName("ScanApkThread");
	}

    /**
     * Once 20 or more results are pending, every add triggers flushPending, which sends everything
     * still in the list.
     */
    private void addPending(ApkResultImpl result){
        if(pendingResults == null){
            pendingResults = new ArrayList<ApkResultImpl>();
        }
        pendingResults.add(result);
        if(pendingResults.size() >= 20){
            flushPending();
        }
    }

    /**
     * Pairs each cloud verdict with the oldest pending result by position, not by the scanData
     * argument, so verdicts must arrive in request order. A verdict that arrives when nothing is
     * pending is ignored.
     */
    private class CloudCallbackHandler implements CloudScan.ICloudCallback{

        @Override
        public void onResult(IScanData scanData, ScanResult result) {


            if(pendingResults == null || pendingResults.size() == 0){
                return;
            }

            ApkResultImpl firstResult = pendingResults.get(0);
            pendingResults.remove(0);
            // The cloud verdict becomes the result's virus data.
            firstResult.virusData = new DataImpl.VirusDataImpl();
            // The cloud status becomes the level, so statuses 0 and 1 make isSafe return true.
            firstResult.virusData.level = result.getStatus();
            firstResult.virusData.virusName = result.getVirusName();

            if(callback != null){
                // Cloud-checked results are delivered with a score of 0, as local ones are.
                callback.onApkResult(firstResult, 0);
            }
        }
    }

    /**
     * Sends every pending result to scanCloud with level 2, described by apk path, md5 and package
     * name. The list is not cleared here; entries leave it only as verdicts arrive.
     */
    private void flushPending(){

        if(pendingResults == null || pendingResults.size() == 0){
            return;
        }

        List<IScanData> scanList = new ArrayList<IScanData>();
        int size = pendingResults.size();
        for(int i = 0; i < size; ++i){
            ApkResultImpl result = pendingResults.get(i);
            SimpleScanData data = new SimpleScanData(result.apkPath, result.md5, result.packageName);
            scanList.add(data);
        }

        // The larger timeout is used when the extended cloud timeout preference is on.
        long timeout = PrefSettingsModel.getInstance().isExtendedCloudTimeout() ? 10000000L : 10000L;
        scanApi.scanCloud(2,
                scanList,
                timeout,
                new CloudCallbackHandler());

    }

    /**
     * Polls every 200 ms (1000 / 5) until the state leaves PAUSE. Interrupts are swallowed, so
     * only a state change ends the wait.
     */
    private void waitWhilePaused() {
		while (state == STATE_PAUSE) {
			try {
				Thread.sleep(1000 / 5);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Only sets the flag. The loop sees it before the next package, so the package currently being
	 * scanned finishes first.
	 */
	void stopScan() {
		synchronized (this) {
			state = STATE_STOP;
		}
	}

	@Override
	public void run() {
		// Moves to RUNNING only from INIT, so a stopScan that lands before run starts is not
		// overwritten.
		synchronized (this) {
			if (state == STATE_INIT) {
				state = STATE_RUNNING;
			}
		}
		// A null or empty list reports onFinished at once, whatever the state.
		if (packages == null || packages.size() == 0) {
			if (callback != null) {
				callback.onFinished();
			}
			return;
		}
		final boolean debug = DebugLog.enabled;
		long ts1 = System.currentTimeMillis();
		if (debug) {
			DebugLog.log("ScanApkThread", "run begin");
		}
		for (int i = 0; i < packages.size(); i++) {
		    try{
		        PackageInfo pkg = packages.get(i);
		        // This app's own package is skipped; its name is looked up again for every entry.
		        if(pkg.packageName.equals(PackageInfoUtil.getCurPkgName(KApplication.getInstance().getApplicationContext()))){
		            continue;
		        }
    			// The state is checked after the own-package skip and before each scan. STOP
    			// leaves the loop without the final flush or onFinished.
    			if (state != STATE_RUNNING){
    				if( state == STATE_PAUSE ){
    					if (debug) {
    						DebugLog.log("ScanApkThread", "run pause");
    					}
    					waitWhilePaused();
    					if (debug) {
    						DebugLog.log("ScanApkThread", "run resume");
    					}
    				}else if (state == STATE_STOP){
    					if (debug) {
    						DebugLog.log("ScanApkThread", "run stop");
    					}
    					break;
    				}
    			}
    			long ts = System.currentTimeMillis();
    			ApkResultImpl result = scanApi.scanApk(pkg);
    			if (result != null) {
    				long now = System.currentTimeMillis();
    				if (debug) {
    				    Log.e("time test", result.getPackageName()+"  :"+(now -ts));
    				}
                    // Cloud-flagged results are held back only when the network was usable at
                    // construction; otherwise their local verdict is delivered as it is.
                    if (useCloud && result.needsCloudQuery) {
                        addPending(result);
                    } else {
                        if (callback != null) {
                            callback.onApkResult(result, 0);
                        }
                    }
    			}
		    } catch(ClassCastException e){
		        // A ClassCastException costs only the current package. Any other exception ends
		        // the thread without calling onFinished.
		        e.printStackTrace();
		    }
        }
        // Only a run that is still RUNNING at this point sends the last partial batch, calls
        // onFinished and marks itself STOP.
        if (state == STATE_RUNNING) {
            flushPending();
            if (callback != null) {
                callback.onFinished();
            }
            state = STATE_STOP;
        }
        if (debug) {
            long ts2 = System.currentTimeMillis();
            DebugLog.log("ScanApkThread", "run end, "+(ts2-ts1)+"ms");
        }
    }
}
