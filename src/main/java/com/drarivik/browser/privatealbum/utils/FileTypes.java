/*
 * Sorts files by the extension in their name. It also turns a path into a MIME type for the
 * platform's MimeTypeMap. Every check first calls getFileExtension, which returns the text after
 * the last dot in lower case, and then compares it against a fixed list. The public extension sets
 * are filled once in static blocks and are separate from the lists inside the isXxx predicates. A
 * change to one therefore does not change the other: for example, tiff passes isImageFile but is
 * not in imageExtensions.
 */
package com.drarivik.browser.privatealbum.utils;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class FileTypes {
    /**
     * When false, which it is here, every logging branch in this class is skipped.
     */
    private static boolean isDebug = false;

    /**
     * Shared, mutable static sets keyed by lower-case extensions without the dot; any caller can
     * add to them or remove from them.
     */
    public static HashSet<String> mediaExtensions = new HashSet<String>();

    public static HashSet<String> imageExtensions = new HashSet<String>();

    public static HashSet<String> videoExtensions = new HashSet<String>();

    public static HashSet<String> audioExtensions = new HashSet<String>();

    public static HashSet<String> documentExtensions = new HashSet<String>();

    public static HashSet<String> archiveExtensions = new HashSet<String>();

    static {
        String[] media_ext = { "jpeg", "jpg", "png", "gif", "webp", "mp4", "avi", "mkv", "3gp",
                "webm", "flv",  "mp3", "m4a"};
        mediaExtensions.addAll(Arrays.asList(media_ext));
    }

    static {
        String[] image_ext = { "png", "jpg", "jpeg", "webp", "bmp", "gif" };
        imageExtensions.addAll(Arrays.asList(image_ext));
    }

    static {
        String[] video_ext = { "mp4", "webm", "ts", "3gp"};
        videoExtensions.addAll(Arrays.asList(video_ext));
    }

    static {
        String[] audio_ext = { "mp3", "m4a"};
        audioExtensions.addAll(Arrays.asList(audio_ext));
    }

    static {
        String[] document_ext = { "pdf", "docx", "doc", "txt", "htm","ppt","pptx","xls","xlsx" };
        documentExtensions.addAll(Arrays.asList(document_ext));
    }

    static {
        String[] archive_ext = { "zip", "rar", "7z"};
        archiveExtensions.addAll(Arrays.asList(archive_ext));
    }

    /**
     * An empty or missing extension skips the MimeTypeMap lookup altogether.
     */
    public static String getMimeType(String path) {
        String extension = getFileExtension(path);
        if (isDebug) {
            Log.d("DownloadSafetyNotificationUtils", "extension:" + extension);
        }
        String mimeType = "";
        if (extension != null && extension.length() > 0) {
            MimeTypeMap singleton = MimeTypeMap.getSingleton();
            mimeType = singleton.getMimeTypeFromExtension(extension);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "*/*";
        }
        if (isDebug) {
            Log.d("DownloadSafetyNotificationUtils", "mimeType:" + mimeType);
        }
        return mimeType;
    }

    /**
     * The file must not be null, since its name is read at once.
     */
    public static boolean isApk(File file) {
        String extension = getFileExtension(file.getName());
        if (isDebug) {
            Log.d("DownloadSafetyNotificationUtils", "extension:" + extension);
        }
        // The second test catches a name with a numeric suffix: "app.apk.1" has the extension "1",
        // yet still counts as an APK. That suffix test is case-sensitive, unlike the extension
        // test.
        if (extension.equalsIgnoreCase("apk") || file.getName().endsWith(".apk.1")) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * A null or empty name gives "". The result never includes the dot and is always lower case.
     */
    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return "";
        } else {
            // The last dot wins. "photo.JPG" has its dot at index 5 and gives "jpg", and
            // "a.tar.gz" gives "gz". A name ending in a dot gives "", a name with no dot gives "",
            // and ".nomedia" gives "nomedia".
            int i = fileName.lastIndexOf(".");
            String ext = "";
            if (i >= 0) {
                ext = fileName.substring(i + 1);
                ext = ext.toLowerCase();
            }
            return ext;
        }
    }

    /**
     * Also accepts several camera raw formats and psd/tif, which are not in imageExtensions.
     * Because the extension is already lower case, any letter case in the name matches.
     */
    public static boolean isImageFile(File file) {
        String ext = getFileExtension(file.getName());
        if (ext.equalsIgnoreCase("png") )
            return true;
        if (ext.equalsIgnoreCase("jpg") )
            return true;
        if (ext.equalsIgnoreCase("bmp") )
            return true;
        if (ext.equalsIgnoreCase("gif") )
            return true;
        if (ext.equalsIgnoreCase("jpeg") )
            return true;
        if (ext.equalsIgnoreCase("tiff") )
            return true;
        if (ext.equalsIgnoreCase("raf"))
            return true;
        if (ext.equalsIgnoreCase("kdc"))
            return true;
        if (ext.equalsIgnoreCase("nef"))
            return true;
        if (ext.equalsIgnoreCase("orf"))
            return true;
        if (ext.equalsIgnoreCase("arw"))
            return true;
        if (ext.equalsIgnoreCase("dng"))
            return true;
        if (ext.equalsIgnoreCase("webp"))
            return true;
        if (ext.equalsIgnoreCase("psd"))
            return true;
        if (ext.equalsIgnoreCase("tif"))
            return true;
        return false;
    }

    /**
     * Any extension not listed below, including the empty one, returns false.
     */
    public static boolean isVideoFile(File file) {
        String ext = getFileExtension(file.getName());
        if (ext.equalsIgnoreCase("mp4"))
            return true;
        if (ext.equalsIgnoreCase("webm"))
            return true;
        if (ext.equalsIgnoreCase("ts"))
            return true;
        if (ext.equalsIgnoreCase("3gp") )
            return true;
        if (ext.equalsIgnoreCase("asf") )
            return true;
        if (ext.equalsIgnoreCase("avi") )
            return true;
        if (ext.equalsIgnoreCase("mpg") )
            return true;
        if (ext.equalsIgnoreCase("rm") )
            return true;
        if (ext.equalsIgnoreCase("rmvb") )
            return true;
        if (ext.equalsIgnoreCase("vob") )
            return true;
        if (ext.equalsIgnoreCase("mpeg") )
            return true;
        if (ext.equalsIgnoreCase("3g2") )
            return true;
        if (ext.equalsIgnoreCase("f4v") )
            return true;
        if (ext.equalsIgnoreCase("wmv") )
            return true;
        if (ext.equalsIgnoreCase("flv") )
            return true;
        if (ext.equalsIgnoreCase("v") )
            return true;
        if (ext.equalsIgnoreCase("navi") )
            return true;
        if (ext.equalsIgnoreCase("pmg4") )
            return true;
        if (ext.equalsIgnoreCase("m4v") )
            return true;
        if (ext.equalsIgnoreCase("mpe") )
            return true;
        if (ext.equalsIgnoreCase("mkv") )
            return true;
        if (ext.equalsIgnoreCase("mov") )
            return true;
        return false;
    }

    /**
     * Works on a bare name rather than a File and accepts a wider set than isImageFile, for
     * example svg, swf, eps and jpeg2000. A null or empty name gives "" and so returns false.
     */
    public static boolean isImageName(String fileName) {
        String ext = getFileExtension(fileName);
        if (ext.equalsIgnoreCase("png"))
            return true;
        if (ext.equalsIgnoreCase("dng"))
            return true;
        if (ext.equalsIgnoreCase("jpg"))
            return true;
        if (ext.equalsIgnoreCase("jpeg"))
            return true;
        if (ext.equalsIgnoreCase("jpeg2000"))
            return true;
        if (ext.equalsIgnoreCase("gif"))
            return true;
        if (ext.equalsIgnoreCase("psd"))
            return true;
        if (ext.equalsIgnoreCase("raf"))
            return true;
        if (ext.equalsIgnoreCase("nef"))
            return true;
        if (ext.equalsIgnoreCase("kdc"))
            return true;
        if (ext.equalsIgnoreCase("orf"))
            return true;
        if (ext.equalsIgnoreCase("arw"))
            return true;
        if (ext.equalsIgnoreCase("webp"))
            return true;

        if (ext.equalsIgnoreCase("bmp"))
            return true;
        if (ext.equalsIgnoreCase("swf"))
            return true;
        if (ext.equalsIgnoreCase("svg"))
            return true;
        if (ext.equalsIgnoreCase("pcx"))
            return true;
        if (ext.equalsIgnoreCase("dxf"))
            return true;
        if (ext.equalsIgnoreCase("wmf"))
            return true;
        if (ext.equalsIgnoreCase("emf"))
            return true;
        if (ext.equalsIgnoreCase("lic"))
            return true;
        if (ext.equalsIgnoreCase("fli"))
            return true;
        if (ext.equalsIgnoreCase("flc"))
            return true;
        if (ext.equalsIgnoreCase("eps"))
            return true;
        if (ext.equalsIgnoreCase("tga"))
            return true;
        if (ext.equalsIgnoreCase("tif"))
            return true;
        if (ext.equalsIgnoreCase("tiff"))
            return true;
        return false;
    }

    /**
     * Only the nine listed audio extensions match. m4a is in audioExtensions but does not pass
     * this check.
     */
    public static boolean isAudioFile(File file) {
        String ext = getFileExtension(file.getName());
        if (ext.equalsIgnoreCase("ogg"))
            return true;
        if (ext.equalsIgnoreCase("mp3"))
            return true;
        if (ext.equalsIgnoreCase("mp2"))
            return true;
        if (ext.equalsIgnoreCase("wma"))
            return true;
        if (ext.equalsIgnoreCase("ape"))
            return true;
        if (ext.equalsIgnoreCase("aac"))
            return true;
        if (ext.equalsIgnoreCase("flac"))
            return true;
        if (ext.equalsIgnoreCase("midi"))
            return true;
        if (ext.equalsIgnoreCase("wav"))
            return true;
        return false;
    }

    /**
     * Only zip and rar match here, although archiveExtensions also holds 7z.
     */
    public static boolean isArchiveFile(File file) {
        String ext = getFileExtension(file.getName());
        if (ext.equalsIgnoreCase("zip"))
            return true;
        if (ext.equalsIgnoreCase("rar"))
            return true;
        return false;
    }

    /**
     * Matches "html" but not "htm", and only the old Office extensions (doc, ppt, xls), not docx,
     * pptx or xlsx.
     */
    public static boolean isDocumentFile(File file) {
        String ext = getFileExtension(file.getName());
        if (ext.equalsIgnoreCase("html"))
            return true;
        if (ext.equalsIgnoreCase("doc"))
            return true;
        if (ext.equalsIgnoreCase("pdf"))
            return true;
        if (ext.equalsIgnoreCase("ppt"))
            return true;
        if (ext.equalsIgnoreCase("txt"))
            return true;
        if (ext.equalsIgnoreCase("xls"))
            return true;
        return false;
    }

}
