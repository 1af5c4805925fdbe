/*
 * Runs the browser's deferred launch work on a dedicated low-priority "Startup" handler thread
 * instead of the caller's thread. start() queues timed messages at 500 ms, 2 s and 5 s, plus an
 * immediate one on launches after the first. initDownloader() queues a 2 s message whose handler
 * chains a second one 2 s later. Each message runs its step serially on that one thread.
 * postToFront lets other code jump ahead of the queued steps on the same thread.
 */
package com.drarivik.browser;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.drarivik.browser.data_manage.DataManager;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.HomeDataManager;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.utils.BackgroundExecutor;
import com.drarivik.browser.maintenance.UasCacheCleaner;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;
import com.drarivik.browser.model.impl.manager.UpdateManagerNew;
import com.drarivik.browser.model.impl.manager.UserAgentManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.privatealbum.utils.AlbumManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.UpdateDataPrefs;
import com.drarivik.download_refactor.DownloadCallback;
import com.drarivik.download_refactor.DownloadController;
import com.drarivik.download_refactor.netstatus_manager.NetworkStatusManager;
import com.drarivik.safe.SafeScanner;

import java.util.List;

public class AppStartupManager {
	private Context context;
	/**
	 * Bound to the Startup thread's looper, so every message and runnable sent through it runs on
	 * that single thread, in queue order.
	 */
	private StartupHandler handler;
	
	AppStartupManager(Context context){
		this.context=context.getApplicationContext();
		HandlerThread ht = new HandlerThread("Startup");
		// Java thread priority 2 sits just above Thread.MIN_PRIORITY (1) and below the default of
		// 5, so this work yields CPU to normal threads.
		ht.setPriority(2);
		ht.start();
		handler = new StartupHandler(ht.getLooper());
	}
	
	private void initStartup() {
		initServices();
		checkUpdate();
	}

	private void initServices() {

		TranslateHelper.refreshTranslateMode();
		UrlEntity.prepare();
		UasCacheCleaner.registerCleanup();
	}

	private void checkUpdate() {
		UpdateDataPrefs updateDataPrefs = UpdateDataPrefs.getInstance(context);
		// Updaters are notified only while the cleared flag is unset. The flag is written after
		// the notification, so a process death in between repeats the notification next launch.
		if (!updateDataPrefs.isUpdateDataCleared()) {
			UpdateManagerNew.notifyUpdaters();
			updateDataPrefs.markUpdateDataCleared();
		}
	}

	private void resetSessionState() {
		CrashLogManager.getInstance().sendCrashReports(false);
	}

	private void refreshHomeTabs() {		
		HomeDataManager.getInstance()
		.startRefreshTimer();
	}

	private void refreshManagerState() {
		UserBehaviorLogManager.getInstance().reportActive();
		UserBehaviorLogManager.getInstance().recordLaunchCount();
	}

	private void reportDefaultBrowser() {
		List<ResolveInfo> comps = DeviceUtils
				.getDefaultBrowsers(context);
		String defIntentName = null;
		// Only the first resolved entry is used; a null or empty list leaves the name null.
		if (comps != null && comps.size() > 0) {
			ResolveInfo info = comps.get(0);
			defIntentName = (String) info.activityInfo.applicationInfo.loadLabel(context.getPackageManager());
		}

		// A missing or empty label is reported as the literal text "null".
		UserBehaviorLogManager.reportWithLabel("default", "d_browser",  TextUtils.isEmpty(defIntentName) ? "null" : defIntentName);
	}

	private boolean checkVirusNotification(){

		Intent inIntent = BrowserActivity.getInstance().getIntent();
		Bundle inBundle = (inIntent == null) ? null : inIntent.getExtras();
		// Any exception while reading the extra is swallowed, and the method then returns false.
		try {
			if (inBundle != null
					&& inBundle
					.getBoolean(
							"com.drarivik.intent.action.nofity_manager_virus_onclick",
							false)) {
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}
	
	public void start() {

		// On the first launch DataManager is initialized synchronously on the calling thread
		// rather than through message 1105, and no home screenshot is loaded.
		if(!BrowserPrefs.isFirstLaunch()){
			handler.sendEmptyMessage(1105);
		}else{
			DataManager.getInstance().init(context);
		}
		
		// Delays count from this call: user agent reset at 500 ms, crash reports at 2 s,
		// web-protection scan at 5 s.
		handler.sendEmptyMessageDelayed(1109, 500L);

		handler.sendEmptyMessageDelayed(401, 2000L);

		handler.sendEmptyMessageDelayed(402, 5000L);

	}

	private class StartupHandler extends Handler {

		StartupHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

				case 1109:
					UserAgentManager.getInstance().reset();
					break;

				case 1103:
					BrowserEngine.getInstance().initialize();
					UrlEntity.load();
					// Chains the main service step 2 s after this one, about 4 s after
					// initDownloader queued 1103.
					sendEmptyMessageDelayed(
							1102, 2000L);
					checkVirusNotification();
					break;

				case 1102:
					initStartup();
                	refreshManagerState();
					reportDefaultBrowser();
					BrowserEngine.getInstance().flushUpdate();
					refreshHomeTabs();
					break;

				case 1105:
					HomeScreenShotLoadManager instance = HomeScreenShotLoadManager.getInstance();
					if(instance != null) {
						instance.loadScreenshot(context);
					}
					DataManager.getInstance().init(context);
					break;

				case 401:
					resetSessionState();
					break;

				case 402:
					if(PrefSettingsModel.getInstance().isWebProtection()){
						SafeScanner.getInstance(context).start();
					}
					break;

				default:
					break;
			}
		}
	}

	public void postToFront(Runnable r) {
		if(handler != null && r != null) {
			handler.postAtFrontOfQueue(r);
		}
	}

	public void initDownloader() {

		DownloadController.getInstance().init(context);
		DownloadController.getInstance().setCallback(new DownloadCallback());
		NetworkStatusManager.getInstance().init(context, BackgroundExecutor.getExecutor(0));
		NetworkStatusManager.getInstance().addListener(DownloadController.getInstance());
		if (handler != null) {
			// Message 1103 is sent only here, so engine initialization and the chained 1102 step
			// run only after initDownloader has been called.
			handler.sendEmptyMessageDelayed(1103, 2000L);
		}

		// The flag is cleared only after scanFolders returns on its own thread. If the scan
		// throws, the flag stays set and the scan repeats on the next call.
		if(PrefSettingsModel.getInstance().isNeedFirstScanVideos()) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					AlbumManager.getInstance().scanFolders(AlbumManager.TYPE_IMAGE);
					PrefSettingsModel.getInstance().saveNeedFirstScanVideos(false);
				}
			}).start();
		}
	}
}
