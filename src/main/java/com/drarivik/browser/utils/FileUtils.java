package com.drarivik.browser.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.drarivik.browser.privatealbum.utils.FileTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File names, categories and opening. The categories are "pic", "video", "audio", "apk", "zip",
 * "doc", "offline_pages" and "other"; a file's category comes from its extension, with the mime
 * type the system maps it to as a fallback.
 */
public class FileUtils {
    private static final String FILE_PROVIDER = "com.armorfly.premium.file.provider";

    public static String getFileNameFromPath(String path) {
        if (path == null) {
            return "";
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Lower-case text after the last dot of the name; "" when there is none. */
    public static String getFileExtension(String fileName) {
        return FileTypes.getFileExtension(getFileNameFromPath(fileName));
    }

    /** The category of a file name or path; never null. */
    public static String getFileCategory(String nameOrPath) {
        String ext = getFileExtension(nameOrPath);
        if (ext.length() == 0) {
            return "other";
        }
        if (ext.equals("apk") || (nameOrPath != null && nameOrPath.endsWith(".apk.1"))) {
            return "apk";
        }
        if (FileTypes.imageExtensions.contains(ext)) {
            return "pic";
        }
        if (FileTypes.videoExtensions.contains(ext)) {
            return "video";
        }
        if (FileTypes.audioExtensions.contains(ext)) {
            return "audio";
        }
        if (FileTypes.archiveExtensions.contains(ext)) {
            return "zip";
        }
        if (FileTypes.documentExtensions.contains(ext)) {
            return "doc";
        }
        if (ext.equals("mht") || ext.equals("mhtml")) {
            return "offline_pages";
        }
        String category = getCategoryByMime(MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext));
        return TextUtils.isEmpty(category) ? "other" : category;
    }

    public static String getFileTypeKey(String fileName) {
        return getFileCategory(fileName);
    }

    public static String getCategoryByName(String fileName) {
        return getFileCategory(fileName);
    }

    public static String getCategoryByPath(String path) {
        return getFileCategory(path);
    }

    public static String getFileType(String path) {
        return getFileCategory(path);
    }

    public static String getFileTypeByPath(String path) {
        return getFileCategory(path);
    }

    public static String getMediaType(String path) {
        return getFileCategory(path);
    }

    /** The category of a mime type; "" for a null or empty one. */
    public static String getCategoryByMime(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return "";
        }
        String mime = mimeType.toLowerCase(Locale.US);
        if (mime.startsWith("image/")) {
            return "pic";
        }
        if (mime.startsWith("video/")) {
            return "video";
        }
        if (mime.startsWith("audio/")) {
            return "audio";
        }
        if (mime.equals("application/vnd.android.package-archive")) {
            return "apk";
        }
        if (mime.contains("zip") || mime.contains("rar") || mime.contains("7z") || mime.contains("tar")) {
            return "zip";
        }
        if (mime.equals("multipart/related") || mime.equals("message/rfc822") || mime.contains("mhtml")) {
            return "offline_pages";
        }
        if (mime.startsWith("text/") || mime.equals("application/pdf") || mime.contains("msword")
                || mime.contains("officedocument") || mime.contains("ms-excel") || mime.contains("ms-powerpoint")) {
            return "doc";
        }
        return "other";
    }

    public static String getFileTypeByMimeType(String mimeType) {
        return getCategoryByMime(mimeType);
    }

    public static boolean matchesType(String path, String category) {
        return getFileCategory(path).equals(category);
    }

    /** Hidden files (a name that starts with ".") are left out of file lists. */
    public static boolean isIgnoredPath(String path) {
        return getFileNameFromPath(path).startsWith(".");
    }

    public static String getFileMimeType(File file) {
        return FileTypes.getMimeType(file.getName());
    }

    /** The icon of the app in an apk file, or null when it cannot be read. */
    public static Drawable getApkIcon(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, 0);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        try {
            return appInfo.loadIcon(pm);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Opens the file with an app for its mime type, or with flags 2 (share) offers it to other
     * apps. 0 when an app was started, -1 when none can open it.
     */
    public static int openFile(Context context, File file, int flags) {
        try {
            Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER, file);
            Intent intent;
            if (flags == 2) {
                intent = new Intent(Intent.ACTION_SEND).setType(getFileMimeType(file)).putExtra(Intent.EXTRA_STREAM, uri);
            } else {
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getFileMimeType(file));
            }
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return 0;
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            return -1;
        }
    }

    public static int openFileWithType(Context context, File file, int flags) {
        return openFile(context, file, flags);
    }

    /** Writes the files, each under its own name, into one zip; false on any error. */
    public static boolean zipFiles(File[] files, File zipFile) {
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zipFile));
            byte[] buf = new byte[8192];
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
            out.close();
            out = null;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
