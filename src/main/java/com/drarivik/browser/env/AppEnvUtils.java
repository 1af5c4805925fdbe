/*
 * Reports device, build and install details by querying system services, the package manager and
 * system properties, and hands channel and language questions to ChannelManager and
 * LanguageCountry. init must run before any method that uses the stored context. The device id
 * prefix, Android id and version strings are kept in static fields after the first lookup.
 */
package com.drarivik.browser.env;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.DeviceID;
import com.armorfly.premium.R;
import com.drarivik.browser.KBrowserService;
import com.drarivik.browser.service.AdvertisingIdClient;
import com.drarivik.browser.sync.HashUtil;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.DeviceUtils;
import com.drarivik.browser.utils.Logger;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

import org.chromium.base.SysUtils;
import org.chromium.base.ThreadUtils;

public class AppEnvUtils {
	/**
	 * Set only by init; getDeviceIdPrefix, getAndroidId, getCnChannel, createCrashLogIntent and
	 * the version getters all need it non-null.
	 */
	private static Context appContext;
	private static String deviceId;
	private static String androidId;
	private static String versionCode;
	private static String versionName;
	private static byte[] expectedSignature = { 109, 40, 23, 44 };
	public static String getScreenResolution() {
		return String.format("%s*%s", DeviceUtils.getScreenWidth(), DeviceUtils.getScreenHeight());
	}
	public static void init(Context context) {
		appContext = context;
	}
	public static String getDeviceIdPrefix() {
		// deviceId is set to an empty string before the lookup, so an empty id or a
		// SecurityException still leaves a cached value and the lookup is never repeated.
		if (deviceId == null) {
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceId = "";
				String id = DeviceID.DevicecID();
				if (!TextUtils.isEmpty(id)) {
					// Keeps the first three characters, e.g. "abcdef" gives "abc".
					deviceId = id.substring(0, 3);
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
		return deviceId;
	}
	public static String getChannelId(Context context) {
		return ChannelManager.getChannelId(context);
	}
	public static String getAndroidId() {
		if (androidId != null) {
			return androidId;
		}
		androidId = Settings.System.getString(appContext.getContentResolver(), "android_id");
		return androidId;
	}
	public static String getSecondaryChannel(Context context) {
		return ChannelManager.getSecondaryChannel(context);
	}
	public static String getAdvertisingId() {
		return AdvertisingIdClient.getAdvertisingId();
	}
	/**
	 * Physical memory is in kilobytes, 1024 * 500 = 512000 KB, and available memory comes from
	 * getAvailMemoryMB, so a device with 2 GB in total but only 200 MB free fails.
	 */
	public static boolean hasEnoughMemory(Context context) {
		//物理内存大于500M且可用内存大于256M
		return SysUtils.amountOfPhysicalMemoryKB() > 1024 * 500 && getAvailMemoryMB(context) > 256;
	}
	public static String getCnChannel() {
		return ChannelManager.getCnChannel(appContext);
	}
	public static void checkSignature(final Context context) {
		class SignatureCheckTask extends AsyncTask<Context, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Context... ctxls) {
				return isSignatureValid(ctxls[0]);
			}
			@Override
			protected void onPostExecute(Boolean passed) {
				// Runs on the UI thread after the background check; only a false result shows the
				// warning.
				if (passed == Boolean.FALSE) {
					showSignatureWarning(context);
				}
			}
		}
		// Off the UI thread, the check and the warning both run synchronously on the calling
		// thread.
		if (ThreadUtils.runningOnUiThread()) {
			new SignatureCheckTask().execute(context);
		} else {
			if (!isSignatureValid(context)) {
				showSignatureWarning(context);
			}
		}
	}
	public static String getVersionName() {
		if (versionName != null) {
			return versionName;
		}
		// If the package lookup fails, both version fields stay null, so null is returned and the
		// lookup is tried again on the next call.
		loadVersionInfo();
		return versionName;
	}
	public static String getDeviceId(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return DeviceID.DevicecID();
	}
	public static String getVersionCode() {
		if (versionCode != null) {
			return versionCode;
		}
		loadVersionInfo();
		return versionCode;
	}
	public static String getPhoneType(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int phoneType = tm.getPhoneType();
		String type;
		// Any value other than the four listed constants yields "unknown".
		switch (phoneType) {
		case TelephonyManager.PHONE_TYPE_NONE:
			type = "NONE";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			type = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			type = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			type = "SIP";
			break;
		default:
			type = "unknown";
		}
		return type;
	}
	/**
	 * The threshold is 1024 * 1000 = 1024000 KB of physical memory; free memory is not checked.
	 */
	public static boolean isHighMemoryDevice() {
		//运行内存大于1G
		return SysUtils.amountOfPhysicalMemoryKB() > 1024 * 1000;
	}
	public static String getCpuCountText() {
		return "" + getCpuCount();
	}
	private static long getAvailMemoryMB(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(info);
		// availMem is in bytes, and two divisions by 1024 give whole megabytes, so 300000000 bytes
		// gives 286.
		return info.availMem / 1024 / 1024;
	}
	public static String getDeviceModel() {
		return android.os.SystemProperties.get("ro.product.model", "unknown");
	}
	public static Intent createCrashLogIntent(){
		Intent intend = new Intent("SEND_CRASH_LOG");
		intend.setComponent(new ComponentName(appContext, KBrowserService.class));
		return intend;
	}
	private static void showSignatureWarning(Context context) {
		// Back press and closing the dialog both call System.exit(0), and setCancelable(false)
		// keeps it from being cancelled, so the process ends once the warning is dismissed.
		SmartDialog sd = new SmartDialog(context) {

			@Override
			public void onBackPressed() {
				System.exit(0);
			}
		};
		String[] btns = { context.getString(R.string.reverse_warn_btn) };
		sd.showDialogByType(0, context.getString(R.string.reverse_warn, "https://play.google.com/store/apps/details?id="), null, btns);
		sd.setCloseListener(new SmartDialog.KSmartDialogListener() {

			@Override
			public void onDialogClosed(int primaryIndex, boolean[] checkStates) {
				System.exit(0);
			}
		});
		sd.setCancelable(false);
		sd.showWithDelay();	
	}
	public static String getCurrentLanguage() {
		return LanguageCountry.getInstance().getLocaleTag();
	}
	private static boolean isSignatureValid(Context context) {
		// A non-premium build, or a signature that cannot be read, always passes; only a readable
		// hash whose first four bytes differ from expectedSignature fails.
		if (!AppConfig.isPremium) {
			return true;
		}
		byte[] current = getSignatureBytes(context);
		if (current != null) {
			return expectedSignature[0] == current[0] && expectedSignature[1] == current[1] 
				&& expectedSignature[2] == current[2] && expectedSignature[3] == current[3];
		} else {
			return true;
		}
	}
	public static String getBuildDisplay() {
		return Build.DISPLAY;
	}
	private static byte[] getSignatureBytes(Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (pkgInfo.signatures != null) {
				byte[] bytes = HashUtil.hash(pkgInfo.signatures[0].toByteArray());
				// Only the first signing certificate is hashed, and the hash must hold at least
				// four bytes.
				return new byte[] { bytes[0], bytes[1], bytes[2], bytes[3] };
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return null;
	}
	public static String getOsVersion() {
		return android.os.SystemProperties.get("ro.build.version.release", "unknown");
	}
	public static String getBuildFingerprint() {
		return android.os.SystemProperties.get("ro.build.fingerprint", "unknown");
	}
	private static synchronized void loadVersionInfo() {
		// Synchronized, with versionCode as the loaded marker, so concurrent first callers read
		// the package info only once.
		if (versionCode == null) {
			try {
				PackageInfo pkgInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
				versionCode = Integer.toString(pkgInfo.versionCode);
				versionName = pkgInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.error("AppEnvUtils", "Package is not found: " + appContext.getPackageName());
			}
		}
	}
	private static int getCpuCount() {
		try {
			
			class CpuDirFilter implements FileFilter{
				@Override
				public boolean accept(File file) {
					// Accepts "cpu" followed by exactly one digit, such as "cpu0", and rejects
					// entries like "cpufreq".
					return Pattern.matches("cpu[0-9]", file.getName());
				}
			}
			// An unreadable directory makes listFiles return null, which throws here and falls
			// through to the default of 1.
			return  new File("/sys/devices/system/cpu/").listFiles(new CpuDirFilter()).length;
		} catch (Exception e) {
		}
		return 1;
	}
}
