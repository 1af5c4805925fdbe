package com.drarivik.browser.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Device facts (screen, storage, installed apps, default browser) and the clipboard as the
 * browser uses it. A clip that the browser made or handled itself carries the extra mime type
 * {@link #OWN_COPY_MIME}, so the clipboard helpers do not offer it back to the user. Also whether
 * the home page's web view adds the browser's name and version to its user agent.
 */
public class DeviceUtils {
    /** Mime type added to the description of clips the browser made or has handled. */
    public static final String OWN_COPY_MIME = "text/cmb.copy";
    private static final String EXTRA_LOAD_SOURCE = "_load_url_from_kbrowser_";

    private static int screenWidth;
    private static int screenHeight;

    /** A storage volume files can be saved to. */
    public static class StorageInfo {
        private final String path;
        private final boolean removable;

        StorageInfo(String path, boolean removable) {
            this.path = path;
            this.removable = removable;
        }

        public String getPath() {
            return path;
        }

        public String getDisplayName(Context context) {
            return context.getString(removable ? R.string.storage_sd_card : R.string.tk_download_internal);
        }
    }

    // ---- screen ----

    /** Takes the screen size from the activity's display. */
    public static void setupDevice(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
    }

    public static int getScreenWidth() {
        return screenWidth > 0 ? screenWidth : Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return screenHeight > 0 ? screenHeight : Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /** The screen's width in pixels. */
    public static int getScreenSize() {
        return getScreenWidth();
    }

    public static int getStatusBarHeight(Activity activity) {
        return ScreenMetrics.getStatusBarHeight(activity);
    }

    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhoneLayout() {
        Configuration config = Resources.getSystem().getConfiguration();
        return config.smallestScreenWidthDp < 600;
    }

    /** No device is known to need its web view re-attached when the home page returns. */
    public static boolean needsWebViewRefresh() {
        return false;
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    // ---- storage ----

    public static File getFilesDir(Context context) {
        return context.getFilesDir();
    }

    /** The app's directory on external storage, or null while that is not mounted. */
    public static File getExternalDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static File getLogDir(Context context) {
        return new File(context.getFilesDir(), "log");
    }

    /** &lt;external storage&gt;/&lt;package&gt;, or null while external storage is not mounted. */
    public static String getExternalStorage(Context context) {
        String root = getPrimaryStoragePath(context);
        return root == null ? null : root + "/" + context.getPackageName();
    }

    public static String getInternalStorage(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /** The root of the primary external storage, or null while it is not mounted. */
    public static String getPrimaryStoragePath(Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** The root of a removable card, from SECONDARY_STORAGE, or null when there is none. */
    public static String getSecondaryStoragePath(Context context) {
        String env = System.getenv("SECONDARY_STORAGE");
        if (TextUtils.isEmpty(env)) {
            return null;
        }
        for (String path : env.split(":")) {
            File dir = new File(path);
            if (dir.isDirectory() && dir.canRead()) {
                return dir.getAbsolutePath();
            }
        }
        return null;
    }

    public static List<StorageInfo> getStorageInfos(Context context) {
        List<StorageInfo> infos = new ArrayList<StorageInfo>();
        String primary = getPrimaryStoragePath(context);
        if (primary != null) {
            infos.add(new StorageInfo(primary, false));
        }
        String secondary = getSecondaryStoragePath(context);
        if (secondary != null) {
            infos.add(new StorageInfo(secondary, true));
        }
        return infos;
    }

    /** After a crash: the run did not end normally. */
    public static void clearRunningFlag(Context context) {
        PrefSettingsModel.getInstance().saveNormalExitFlag(false);
    }

    // ---- apps and the default browser ----

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return isPackageInstalled(context, packageName);
    }

    public static boolean hasAnyPackage(Context context, String[] packageNames) {
        if (packageNames != null) {
            for (String name : packageNames) {
                if (isPackageInstalled(context, name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static ResolveInfo resolveDefaultBrowser(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com"));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // With no default set, the system's chooser (package "android") resolves.
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info;
    }

    /** The browser set as default for web links: a list of one, or empty when none is set. */
    public static List<ResolveInfo> getDefaultBrowsers(Context context) {
        ResolveInfo info = resolveDefaultBrowser(context);
        if (info == null) {
            return new ArrayList<ResolveInfo>();
        }
        return new ArrayList<ResolveInfo>(Collections.singletonList(info));
    }

    /** The default browser when it is another app (its default must be cleared first), else empty. */
    public static List<ResolveInfo> queryBrowsers(Context context) {
        List<ResolveInfo> list = getDefaultBrowsers(context);
        if (!list.isEmpty() && context.getPackageName().equals(list.get(0).activityInfo.packageName)) {
            list.clear();
        }
        return list;
    }

    public static boolean isDefaultBrowser(Context context) {
        ResolveInfo info = resolveDefaultBrowser(context);
        return info != null && context.getPackageName().equals(info.activityInfo.packageName);
    }

    /** The system's details screen of an app, where its defaults can be cleared. */
    public static Intent createAppSettingsIntent(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    // ---- activity reports ----

    /** Reports that the app is installed and active (the periodic "exists" report). */
    public static void checkAppExist(Context context) {
        UserBehaviorLogManager.getInstance().reportActive();
    }

    /** True while the browser's main screen exists. */
    public static boolean isBrowsingActive(Context context) {
        return BrowserActivity.getInstance() != null;
    }

    // ---- opening urls ----

    /**
     * Opens url in the browser's main screen. source is kept in the intent under
     * "_load_url_from_kbrowser_" and as the application id, so the tab knows where it came from.
     */
    public static void openUrl(Context context, String url, String source) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setClass(context, BrowserActivity.class);
        intent.putExtra(EXTRA_LOAD_SOURCE, source);
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, source);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUrlFromHelper(Context context, String url, String source) {
        openUrl(context, url, source);
    }

    // ---- clipboard ----

    private static ClipboardManager clipboard(Context context) {
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = clipboard(context);
        if (cm != null && text != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /** The text of the first item of the primary clip, or "". */
    public static String getClipboardText(Context context) {
        ClipboardManager cm = clipboard(context);
        ClipData clip = cm == null ? null : cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static boolean isClipboardEmpty(Context context) {
        return TextUtils.isEmpty(getClipboardText(context).trim());
    }

    public static void clearClipboard(Context context) {
        ClipboardManager cm = clipboard(context);
        if (cm == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cm.clearPrimaryClip();
        } else {
            cm.setPrimaryClip(ClipData.newPlainText(null, ""));
        }
    }

    /** True when the primary clip's description lists mimeType. */
    public static boolean hasPendingCopy(Context context, String mimeType) {
        ClipboardManager cm = clipboard(context);
        ClipDescription description = cm == null ? null : cm.getPrimaryClipDescription();
        return description != null && description.hasMimeType(mimeType);
    }

    /** The clipboard's URL helper is off when copy-to-open is switched off. */
    public static boolean isUrlVisitDisabled(Context context) {
        return !PrefSettingsModel.getInstance().isCopyToOpenStatus();
    }

    /**
     * Marks the primary clip with mimeType (unless it has it already), keeping its items, so the
     * browser knows it has seen it. clip, when given, is the clip to mark instead.
     */
    public static void handleClipChange(Context context, ClipData clip, String mimeType) {
        ClipboardManager cm = clipboard(context);
        if (cm == null) {
            return;
        }
        if (clip == null) {
            clip = cm.getPrimaryClip();
        }
        if (clip == null || clip.getItemCount() == 0 || clip.getDescription().hasMimeType(mimeType)) {
            return;
        }
        ClipDescription old = clip.getDescription();
        String[] types = new String[old.getMimeTypeCount() + 1];
        for (int i = 0; i < old.getMimeTypeCount(); i++) {
            types[i] = old.getMimeType(i);
        }
        types[types.length - 1] = mimeType;
        ClipData marked = new ClipData(new ClipDescription(old.getLabel(), types), clip.getItemAt(0));
        for (int i = 1; i < clip.getItemCount(); i++) {
            marked.addItem(clip.getItemAt(i));
        }
        cm.setPrimaryClip(marked);
    }

    /** A copy or paste in the address bar: the clip is the browser's own from now on. */
    public static void notifyClipboardChanged(Context context) {
        handleClipChange(context, null, OWN_COPY_MIME);
    }

    /** A copied URL was opened: the clip has been handled and is not offered again. */
    public static void notifyUrlOpened(Context context) {
        handleClipChange(context, null, OWN_COPY_MIME);
    }

    /**
     * The home page's web view sends the browser's name and version after the default user agent,
     * so the home page service can tell the browser apart.
     */
    public static boolean isUserAgentSuffixEnabled() {
        return true;
    }
}
