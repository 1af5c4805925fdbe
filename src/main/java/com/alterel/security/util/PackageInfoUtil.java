/*
 * Static lookups against the PackageManager: whether a package is installed, its label, icon,
 * launch intent, version code, uid, installer, APK path and update time, plus flag tests that
 * separate system apps from user apps. Most lookups catch the not-found case themselves and return
 * a fallback instead of throwing. The fallback differs by method (false, null, 0, -1, the package
 * name itself or a caller-supplied default), so callers must test for the sentinel of the method
 * they call.
 */
package com.alterel.security.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.List;

public class PackageInfoUtil {

    /**
     * An empty name or null context gives false at once; otherwise true only when
     * getApplicationInfo finds the package, and a missing package prints a stack trace and gives
     * false.
     */
    public static boolean queryAppInfo(Context context, String appPkgName) {

        if (TextUtils.isEmpty(appPkgName) || context == null) {
            return false;
        }

        boolean ret = false;

        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(appPkgName, 0);
            if (app != null) {
                ret = true;
                return ret;
            }
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Loads the label from the package's ApplicationInfo and flattens it with toString; an empty
     * name or any failure returns null.
     */
    public static String getAppLabel(Context context, String pkg) {
        if (!TextUtils.isEmpty(pkg)) {
            PackageInfo packageinfo = null;
            try {
                packageinfo = context.getPackageManager().getPackageInfo(pkg, 0);
                if (null != packageinfo) {
                    return packageinfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Falls back to a fixed package name when the context is null or reports an empty one, so the
     * result is never empty.
     */
    public static String getCurPkgName(Context context) {
        String appPkgName = null;
        if (null != context) {
            appPkgName = context.getPackageName();
        }
        if (TextUtils.isEmpty(appPkgName)) {
            appPkgName = "com.armorfly.premium";
        }
        return appPkgName;
    }


    /**
     * Version code of the caller's own package, or 0 when the lookup throws.
     */
    public static int getCurrentVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo;
        int version = 0;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            version = packInfo.versionCode;
        } catch (Exception e) {
        }
        return version;
    }


    /**
     * The answer depends only on whether getPackageInfo throws: any exception, not just not-found,
     * gives false.
     */
    public static boolean isHasPackage(Context context, String pkgName) {
        try {
            if (context == null || pkgName == null) return false;
            PackageInfo packageInfo = context
                    .getPackageManager()
                    .getPackageInfo(pkgName,
                            PackageManager.GET_GIDS);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Starts from the package name so that a missing package yields the name itself instead of a
     * label, while a null context yields null.
     */
    public static String getAppName(final Context context, final String packageName) {
        String appName = packageName;
        if (context == null) return null;
        final PackageManager packageManager = context.getPackageManager();

        try {
            appName = packageManager.getApplicationLabel(
                    packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)).toString();
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }

    /**
     * Returns null when the context is null or the package is not found.
     */
    public static Drawable getAppIcon(final Context context, final String packageName) {
        Drawable icon = null;
        if (context != null) {
            final PackageManager packageManager = context.getPackageManager();

            try {
                icon = packageManager.getApplicationIcon(packageName);
            } catch (NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return icon;
    }

    /**
     * Queries MAIN/LAUNCHER activities restricted to the package and builds an explicit intent for
     * the first result, with FLAG_ACTIVITY_NEW_TASK so it can be started from a non-activity
     * context. Returns null when the package is missing or has no launcher activity.
     */
    public static Intent getAppIntentWithPackageName(final Context context, final String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        PackageInfo pi = null;
        Intent resultIntent = null;
        try {
            pi = packageManager.getPackageInfo(packageName, 0);
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (pi == null)
            return null;
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resolveIntent.setPackage(pi.packageName);

        List<ResolveInfo> apps = null;
        try {
            apps = packageManager.queryIntentActivities(resolveIntent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (apps != null && !apps.isEmpty()) {
            // When several launcher activities exist, the first in query order is chosen.
            ResolveInfo ri = apps.get(0);
            if (ri != null) {
                String packageName_inner = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                resultIntent = new Intent(Intent.ACTION_MAIN);
                resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(packageName_inner, className);
                resultIntent.setComponent(cn);
            }
        }
        return resultIntent;
    }

    /**
     * An app counts as system if FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set; a null info gives
     * false.
     */
    public static boolean isSystemApp(ApplicationInfo pApplicationInfo) {
        return pApplicationInfo != null && (
                ((pApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((pApplicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
    }

    /**
     * Both flags must be clear, e.g. flags holding only FLAG_UPDATED_SYSTEM_APP give false, so for
     * a non-null info this is the exact complement of isSystemApp.
     */
    public static boolean isUserApp(int flag) {
        boolean bResult;
        bResult = (flag & ApplicationInfo.FLAG_SYSTEM) == 0 && (flag & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
        return bResult;
    }

    /**
     * Same test on info.flags; unlike isSystemApp, a null info throws here.
     */
    public static boolean isUserApp(ApplicationInfo pApplicationInfo) {
        return (pApplicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0 && (pApplicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0;
    }

    /**
     * -1 marks a package that is not installed.
     */
    public static int getPkgUid(Context context, String pkg) {
        int uid = -1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(pkg, 0);
            uid = ai.uid;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return uid;

    }

    /**
     * A null or empty installer name, or a thrown lookup, falls back to defer.
     */
    public static String getInstallSource(PackageManager pm, String pkg, String defer) {
        String source = null;
        try {
            source = pm.getInstallerPackageName(pkg);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return (!TextUtils.isEmpty(source) ? source : defer);
    }

    /**
     * Returns 0 for a null context, an empty name, a missing package or any exception.
     */
    public static int getPkgVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            if (context != null && !TextUtils.isEmpty(packageName)) {
                PackageManager pm = context.getPackageManager();
                if (pm != null) {
                    PackageInfo pi = pm.getPackageInfo(packageName, 0);
                    if (pi != null) {
                        versionCode = pi.versionCode;
                    }
                }
            }
        } catch (Exception e) {
        }

        return versionCode;
    }

    /**
     * publicSourceDir is the APK path readable by other apps; any failure returns null.
     */
    public static String getAppPath(Context context, String pkg) {
        String sourcePath = null;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(pkg, 0);
            sourcePath = applicationInfo.publicSourceDir;
        } catch (Exception e) {
        }

        return sourcePath;
    }

    public static long getLastUpdateTime(PackageInfo packageInfo) {
        return packageInfo.lastUpdateTime;
    }

}
