/*
 * Groups static helpers for the running app. They resolve the current process name from
 * ActivityManager, then /proc/self/cmdline, then the application info. Other helpers delete or
 * read files as text or JSON, pull a single URL out of free text, check the trending-searches
 * store, and apply device tweaks. Many of them return a default such as null, 0 or false instead
 * of throwing. The only shared state is the cached hex digit used by isLowEndDevice.
 */
package com.drarivik.browser.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.View;

import com.alterel.activitymanagerhelper.ActivityManagerHelper;
import com.alterel.activitymanagerhelper.RunningAppProcessInfo;
import com.alterel.security.util.DeviceUtils;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWord;
import com.drarivik.browser.data_manage.provider.trending_searches.HotWordDatabase;
import com.drarivik.browser.env.AppConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AppRuntimeUtils {

	public static int parseColorOrDefault(String color, int defValue) {
		int retValue = defValue;
		try {
			// Color.parseColor throws on null or unrecognised text, so any bad input yields
			// defValue.
			retValue = Color.parseColor(color);
		} catch (Exception e) {
		}
		return retValue;
	}

	public static String getProcessName() {
		FileInputStream fis = null;
		// Only the first 256 bytes are read; trim drops the trailing NUL characters because
		// String.trim removes every char at or below a space.
		File cmdFile = new File("/proc/self/cmdline");
		try {
			fis = new FileInputStream(cmdFile);
			byte[] buffer = new byte[256];
			int len = fis.read(buffer);
			if (len > 0) {
				return new String(buffer, 0, len).trim();
			}
		} catch (FileNotFoundException e) {
			Logger.log("CommonUtils", "proc/self/cmdline not found");
		} catch (IOException e) {
			Logger.log("CommonUtils", "read cmdline error");
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
			}
		}

		// Reached when the file is missing, unreadable or empty: uses the declared process name,
		// or the package name if that is empty.
		String strPName;
		if (TextUtils.isEmpty(KApplication.getInstance().getApplicationInfo().processName)) {
			strPName = KApplication.getInstance().getPackageName();
		} else {
			strPName = KApplication.getInstance().getApplicationInfo().processName;
		}
		return strPName;
	}

	public static String getAppDataDir(Context context) {
		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = context.getPackageManager().getApplicationInfo(
			        context.getPackageName(), 0);
		} catch (Exception e) {
		}
		return applicationInfo.dataDir + File.separator;
	}

	/**
	 * Returns a URL only when exactly one token matches Patterns.WEB_URL: the loop stops at a
	 * second match, leaving count at 2, and with no match count stays 0; both give null.
	 */
	private static String extractSingleUrl(List<String> urlList) {
		String url = null;
		boolean hasExtract = false;
		int count = 0;
		for (String urlStr : urlList) {
			if (Patterns.WEB_URL.matcher(urlStr).matches()) {
				count += 1;
				url = urlStr;
				if (hasExtract)
					break;
				hasExtract = true;
			}
		}
		return count == 1 ? url : null;
	}

	/**
	 * 人为隐藏魅族MX2、MX3等型号的导航栏
	 */
	public static void applyMeizuStatusBarFix(View contentView) {
		final String model = android.os.Build.BRAND;
		final String device = android.os.Build.HARDWARE;
		// Both tests are case-insensitive: the brand must equal meizu and the hardware must
		// contain mx2 or mx3.
		boolean isFix = model != null && model.toLowerCase().equals("meizu");
		isFix = isFix
				&& device != null
				&& (device.toLowerCase().contains("mx2") || device
						.toLowerCase().contains("mx3"));
		if (isFix) {
			contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
	}

	/**
	 * Deletes children before their directory because File.delete removes only empty directories;
	 * true means just that the path existed, since the delete results are ignored.
	 */
	public static boolean deleteRecursively(String path) {
		File myFile = new File(path);
		if (myFile.exists()) {
			if (myFile.isDirectory()) {
				File[] files = myFile.listFiles();
				if (files != null)
					for (File subFile : files)
						deleteRecursively(subFile.getAbsolutePath());
				myFile.delete();
			} else {
				myFile.delete();
			}
			return true;
		}
		return false;
	}

	/**
	 * 获取屏幕的密度，默认为高密度。
	 * 
	 * @param context
	 * @Note 0.75 120dpi 1 160dpi 1.5 240dpi 2 320dpi 3 480dpi
	 */
	public static int getDensityDpi(Context context) {
		if (context != null) {
			return context.getResources().getDisplayMetrics().densityDpi;
		} else {
			// 默认设置为高密度。数值为240dpi
			return DisplayMetrics.DENSITY_HIGH;
		}
	}

	public static String readFileToString(String path) {
		File file = new File(path);
		if (file.exists()) {
			BufferedInputStream bis = null;
			InputStream is = null;
			String ret = null;
			try {
				is = new FileInputStream(file);
				bis = new BufferedInputStream(is);
				// Reads in one call into a buffer sized by available() and decodes with the
				// platform default charset.
				byte[] data = new byte[bis.available()];
				bis.read(data);
				ret = new String(data);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		} else {
			return null;
		}
	}

	public static boolean hasEnoughTrendingSearches() {
		// A null result or fewer than 8 hot words returns false; 8 or more returns true.
		final int BOTTON_THRESHOLD = 8;

		List<HotWord> list = HotWordDatabase.queryAll();
		if (null == list || list.size() < BOTTON_THRESHOLD) {
			return false;
		}
		return true;
	}

	/**
	 * Returns the uid of the running process named AppConfig.packageName, or 0 for a null context,
	 * no match, or a thrown exception.
	 */
	public static int getCurrentProcessUid(Context context) {
		int uid = 0;
		if (context == null) {
			return 0;
		}
		ActivityManagerHelper mActivityManagerHelper = new ActivityManagerHelper();
		try {
			List<RunningAppProcessInfo> infos = mActivityManagerHelper.getRunningAppProcesses(context);

			Iterator<RunningAppProcessInfo> it = infos.iterator();
			while (it.hasNext()) {
				RunningAppProcessInfo info = it.next();
				if (info.processName.equals(AppConfig.packageName)) {
					uid = info.uid;
					break;
				}
			}
		} catch (Exception e2) {
			return 0;
		}

		return uid;
	}

	public static JSONObject parseJsonFile(String jsonFile) {
		String res = AppRuntimeUtils.readFileToString(jsonFile);
		JSONObject json = null;
		if (!TextUtils.isEmpty(res)) {
			try {
				json = new JSONObject(res);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Looks for this pid among ActivityManager's running processes; if the service, the list or a
	 * match is missing it falls back to getProcessName.
	 */
	public static String getCurrentProcessName(Context context) {
		final int pid = android.os.Process.myPid();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (mActivityManager == null) {
			return getProcessName();
		} else {
			List<ActivityManager.RunningAppProcessInfo> process = mActivityManager
					.getRunningAppProcesses();
			if (process == null || process.isEmpty()) {
				return getProcessName();
			}

			for (ActivityManager.RunningAppProcessInfo info : process) {
				if (info.pid == pid) {
					return info.processName;
				}
			}
		}
		return getProcessName();
	}

	/**
	 * The (char)(byte) round trip keeps only characters 0 to 127, so any other character, a space
	 * or a newline ends a token; for "ab cé d" the tokens are ab, c and d.
	 */
	public static String extractUrlFromText(String text) {
		char[] chars = text.toCharArray();

		StringBuilder builder = null;
		List<String> list = new ArrayList<String>();
		boolean countFlag = false;
		for (int i = 0; i < chars.length; i++) {
			if (((char) (byte) chars[i]) != chars[i]
			        || ((char) (byte) chars[i]) == ' '
			        || ((char) (byte) chars[i]) == '\n') {
				countFlag = false;
			} else {
				// Starts a new token at the first kept character, or at the first kept one after a
				// separator, saving the finished token first.
				if (builder == null || (!countFlag && builder.length() > 0)) {
					if (builder != null)
						list.add(builder.toString());
					builder = new StringBuilder();
				}
				builder.append(chars[i]);
				countFlag = true;
			}

		}
		if (builder != null && builder.length() > 0) {
			list.add(builder.toString());
		}
		return extractSingleUrl(list);
	}
	
	/**
	 * Last hex digit of the Android ID; -1 means not yet computed.
	 */
	private static int cachedAndroidIdDigit = -1;
	public static boolean isLowEndDevice(Context context) {
		if(cachedAndroidIdDigit == -1) {
			String androidId = DeviceUtils.GetAndroidID(context);
			// A null ID or one of length 0 or 1 returns true without caching, so it is read again
			// next time; a non-hex last character is cached as 0xf.
			if(androidId != null && androidId.length() > 1) {
				try {
					cachedAndroidIdDigit = Integer.parseInt(String.valueOf(androidId.charAt(androidId.length() - 1)), 16);
				} catch(Exception e) {
					cachedAndroidIdDigit = 0xf;
				}
			} else {
				return true;
			}
		}
		// Digits 0 to 7 mean low-end; an ID ending in 'a' (10) gives false.
		return cachedAndroidIdDigit > 7 ? false : true;
	}
}
