/*
 * Offers process helpers. isMainProcess caches whether the current pid's process name equals the
 * package name, and the browser and download checks reuse that cached answer.
 */
package ks.cm.antivirus.common.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class ProcessUtils {

	public static int getMyPid() {
		int processId = -1;
		try {
			processId =  android.os.Process.myPid();
		} catch (Exception e) {}
		return processId;
	}

	public static void destroyProcess(Process process) {
		if (process == null)
			return;
		
		try {
			process.destroy();
		} catch (Exception e) {}
	}
	
	/**
	 * This cache is shared by isMainProcess, isBrowserProcess and isDownloadProcess.
	 */
	private static int mainProcessState = -1;//-1 : init, 0 : not main, 1 : main process
	public static boolean isMainProcess(Context context) {
		if (context == null) return false;
		
		if (mainProcessState == -1) {
			final int currentPid = getMyPid();
	        String mainProcessName = "";
	        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	        // These early returns leave the cache at -1, so a later call tries the lookup again.
	        if (activityManager == null) return false;
	        
	        List<RunningAppProcessInfo> processList = activityManager.getRunningAppProcesses();
	        if (processList == null) return false;
	        
	        for (RunningAppProcessInfo process : processList) {
	            if (process.pid == currentPid) {
	            	mainProcessName = process.processName;
	                break;
	            }
	        }
	        final String currentPackageName = context.getPackageName();
	        // Only a process named exactly after the package counts as main. A process named with
	        // a ":" suffix does not match. Once the lookup completes, the outcome is cached for
	        // the rest of the process.
	        if (!mainProcessName.isEmpty() && !currentPackageName.isEmpty() && mainProcessName.equals(currentPackageName)) {
	        	mainProcessState = 1;
	        	return true;
	        } else {
	        	mainProcessState = 0;
	        	return false;
	        }
		} else {
			return mainProcessState == 1 ? true : false;
		}
	}

	/**
	 * This returns true if any running process carries exactly the package name, whichever process
	 * is calling.
	 */
	public static boolean isAppProcessRunning(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null)
			return false;
		List<RunningAppProcessInfo> appProcessList = activityManager.getRunningAppProcesses();
		if (appProcessList == null || appProcessList.size() <= 0)
			return false;
		
		String packageName = context.getPackageName();
		for (RunningAppProcessInfo appProcess : appProcessList) {
			if (appProcess.processName.equals(packageName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The browser runs in the main process.
	 */
	public static boolean isBrowserProcess(Context context) {
		// It shares the cached answer with isMainProcess.
		return isMainProcess(context);
	}

	/**
	 * The process that shows the downloads (list, badges, done popup) is the main one; the
	 * transfers themselves run in KBrowserService's ":kbrowser_service" process, where this is
	 * false (DownloadManagerImp branches on it).
	 */
	public static boolean isDownloadProcess(Context context) {
		// It shares the cached answer with isMainProcess.
		return isMainProcess(context);
	}
}
