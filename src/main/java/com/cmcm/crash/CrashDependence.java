/*
 * Supplies app-specific answers to the base crash handler: identity (package name, channel,
 * version code, crash key), file and log names, and feedback timing. Timing values live in
 * CrashPrefs, and each getter has a matching setter, so the handler reads back what it last
 * stored. Most other hooks return fixed values or do nothing, for example reporting no root, no
 * activities and no custom feedback screen.
 */
package com.cmcm.crash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.alterel.base.crash.BaseDependence;
import com.cmcm.crash.prefs.CrashPrefs;

public class CrashDependence extends BaseDependence {

	private Context context = null;
	private String processName = "";
	private final String crashKey = "48";

	public CrashDependence(Context libContext) {
		// The package name doubles as the process name, so every process of the app reports the
		// same name and uses the same crash folder.
		context = libContext.getApplicationContext();
		processName = context.getPackageName();
		if (processName == "") {
			processName = "com.armorfly.premium";
		}

	}

	@Override
	public int GetActivityNumber() {
		return 0;
	}

	@Override
	public long GetAppStartTime() {
		return CrashPrefs.getAppStartTime();
	}

	// 获取前台activity的名字
	@Override
	public String GetForegroundActName() {
		return "";
	}

	// 获取最后更新本机号码所在区域数据库的时间
	@Override
	public long GetLastUpdateDbTime() {
		return 0;
	}

	// 获取进程名字
	@Override
	public String GetProcName() {
		return processName;
	}

	// 是否是后台service进程
	@Override
	public boolean IsServiceProcess() {
		// Both this and IsUIProcess return true, so the process counts as both kinds.
		return true;
	}

	// 获取是否UI进程
	@Override
	public boolean IsUIProcess() {
		return true;
	}

	@Override
	public boolean checkRoot() {
		return false;
	}

	@Override
	public void clearDbFiles() {
	}

	// 获取channelid
	@Override
	public String getChannelIdString() {
		// Starts at "0", so any lookup failure, including absent metadata, yields "0"; an int
		// meta-data "channel" of 12 gives "12", and a missing key gives "0" from getInt's default.
		String channelid = "0";
		try {
			ApplicationInfo ai = context.getPackageManager()
					.getApplicationInfo(processName,
							PackageManager.GET_META_DATA);
			channelid = String.valueOf(ai.metaData.getInt("channel"));
			if (TextUtils.isEmpty(channelid)) {
				channelid = "0";
			}
		} catch (Exception e) {
		}
		return channelid;
	}

	// 应用的context
	@Override
	public Context getContext() {
		return context;
	}

	// 获取私有key
	@Override
	public String getCrashKey() {
		return crashKey;
	}

	// 获得固定数据库名字
	@Override
	public String getDB_NAME_COMMON() {
		return "name.db";
	}

	// 获取抽取的dataversion版本
	@Override
	public int getDataVersionInt() {
		return 0;
	}

	// 存放crash文件的路径
	@Override
	public String getFileSavePath() {
		// Crash files go in a folder named after the package at the root of external storage.
		return Environment.getExternalStorageDirectory().getPath() + "/"
				+ processName;
	}

	// 获得最近一次反馈日志得条数
	@Override
	public int getLastBugFeedCount() {
		return CrashPrefs.getLastBugFeedCount();
	}

	// 获得上次发送日志后时间
	@Override
	public long getLastBugFeedTime() {
		return CrashPrefs.getLastBugFeedTime();
	}

	// 获取上次反馈app失败的时间
	@Override
	public long getLastCrashFeedbackTime() {
		return CrashPrefs.getLastCrashFeedbackTime();
	}

	// 获取log文件名
	@Override
	public String getLogFileName() {
		return "crash_armorfly";
	}

	// 获取log标签
	@Override
	public String getLogTagName() {
		return "crash_armorfly_tag";
	}

	// 获取sqlitedatabase里面的db的版本号
	@Override
	public String getSQLiteDatabaseVersion() {
		return "1.0";
	}

	// 获取versionCode
	@Override
	public int getVERSION_CODE() {
		// Uses the stored application context for the version lookup.
		return getVersionCode(context);
	}

	@Override
	public String getVIP_Assert() {
		return null;
	}

	// 获取当前应用的版本
	@Override
	public int getVersionCode(Context context) {
		int version = -1;
		// The component only supplies the package name of the given context; any lookup failure
		// leaves -1.
		ComponentName componentName = new ComponentName(context,
				context.getClass());
		try {
			version = context.getPackageManager().getPackageInfo(
					componentName.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return version;
	}

	@Override
	public boolean isAllowAccessNetwork(Context context) {
		return true;
	}

	// 判断系统里面是否有gmail
	@Override
	public boolean isHasGmail(Context context) {
		// Gmail counts as present when the package manager finds its package; a lookup failure
		// means absent, and a null context gives false.
		boolean hasgmail = false;
		if (context != null) {
			hasgmail = true;
			try {
				context.getPackageManager()
						.getPackageInfo("com.google.android.gm",
								PackageManager.GET_GIDS);
			} catch (Exception e) {
				hasgmail = false;
			}
		}
		return hasgmail;
	}

	@Override
	public boolean isMobileRoot() {
		return false;
	}

	// 杀死自己
	@Override
	public void killMyself() {
		try {
			// Waits 1.5 s before killing its own process; System.exit(10) runs only if the kill
			// has not yet ended the process, and any exception is printed before the method
			// returns normally.
			Thread.sleep(1500L);
			Process.killProcess(Process.myPid());
			System.exit(10);
			return;
		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	// app真正退出后调用的方法
	@Override
	public void onAppFinish() {
		Log.d("Crash_MA", "onAppFinish");
	}

	// 进入报告异常界面的方法
	@Override
	public boolean onCrashFeedback(Context context, String crashMessage,
			String detailMessage) {
		return false;
	}

	// app报告完异常退出后调用的方法
	@Override
	public void onFinishReport() {
		Log.d("Crash_MA", "onFinishReport");
	}

	@Override
	public void reportProbeExpToInfoC(int probe, int value,
			String message) {
	}

	// 保存最近的crash时间
	@Override
	public void saveRecentCrashTime(long time) {
		// Persisted through CrashPrefs, like the feedback count and times below, so later getter
		// calls return these values.
		CrashPrefs.saveRecentCrashTime(time);
	}

	// 设置最后一次上传日子的条数
	@Override
	public void setLastBugFeedCount(int count) {
		CrashPrefs.setLastBugFeedCount(count);
	}

	// 设置最后一次上传日子的时间
	@Override
	public void setLastBugFeedTime(long time) {
		CrashPrefs.setLastBugFeedTime(time);
	}

	// 设置最后一次crash的反馈时间
	@Override
	public void setLastCrashFeedbackTime(long time) {
		CrashPrefs.setLastCrashFeedbackTime(time);
	}

}
