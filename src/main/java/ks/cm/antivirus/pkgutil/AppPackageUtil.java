/*
 * Package helpers: a numeric, dot-by-dot comparison of version-name strings, and a lookup of a
 * package's first install time that falls back to the apk file's modification time on old
 * platforms. Both return a value rather than throwing on empty or missing input.
 */
package ks.cm.antivirus.pkgutil;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;

/**
 * 工具类－应用程序包（package）
 * 
 *
 */
public class AppPackageUtil {

	/**
	 * 比较两个程序的版本号大小
	 * 
	 * @return 负数：  v1 < v2 <br>
	 *         0： v1 == v2 <br>
	 *         正数：  v1 > v2 
	 */
	public static int compareVersions(String v1, String v2) {
		// An empty or null version sorts below any non-empty one, and two empty ones are equal.
		if (TextUtils.isEmpty(v1) && TextUtils.isEmpty(v2)) {
			return 0;
		}
		if (TextUtils.isEmpty(v1)) {
			return -1;
		}
		if (TextUtils.isEmpty(v2)) {
			return 1;
		}
		String[] x = v1.split("\\.");
		String[] y = v2.split("\\.");
		// Segments are compared as numbers, so 1.10 is greater than 1.9 because 10 > 9. A segment
		// that is not a whole number, such as 1a, counts as 0. The method returns only -1, 0 or 1.
		for (int i = 0; i < x.length && i < y.length; i++) {
			String v11 = x[i];
			String v22 = y[i];
			long i_v11 = 0;
			try {
				i_v11 = Long.parseLong(v11);
			} catch (NumberFormatException e) {
			}
			long i_v22 = 0;
			try {
				i_v22 = Long.parseLong(v22);
			} catch (NumberFormatException e) {
			}
			if (i_v11 < i_v22) {
				return -1;
			}
			if (i_v11 > i_v22) {
				return 1;
			}
		}
		// When all shared segments match, the longer version is greater, so 1.2.0 is above 1.2.
		if (x.length < y.length) {
			return -1;
		} else if (x.length > y.length) {
			return 1;
		}
		return 0;
	}
	
	/**
	 * 获取 安装时间 （SDK版本低于9时为 APK文件的修改时间）
	 */
	public static long getFirstInstallTime(Context context, String packageName) {
		long firstInstallTime = 0;
		if (context == null || packageName == null) {
			return 0;
		}
		try {
			int currentApiVersion = android.os.Build.VERSION.SDK_INT;
			PackageInfo packageInfo = null;
			// Above FROYO (API 8), the PackageInfo field is used. An unknown package or any other
			// failure leaves the result at 0.
			if (currentApiVersion > Build.VERSION_CODES.FROYO) {
				packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
				firstInstallTime = packageInfo.firstInstallTime;
			} else {
				ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packageName, 0);
				String sourcePath = applicationInfo.sourceDir;
				File file = new File(sourcePath);
				firstInstallTime = file.lastModified();
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}
		return firstInstallTime;
	}
}
