package com.drarivik.download_refactor;

import android.content.Context;
import android.content.Intent;
import android.text.format.Formatter;

import com.armorfly.premium.R;
import com.drarivik.toolkit.download.DownloadActivity;

import java.io.File;
import java.util.Locale;

/**
 * Opens the download list and formats the sizes and times it and the notifications show.
 */
public class DownloadActivityLauncher {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, DownloadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static Context context() {
        return appContext != null ? appContext : com.drarivik.browser.BrowserEngine.getAppContext();
    }

    public static String formatFileSize(long size) {
        if (size < 0) {
            return context().getString(R.string.s_download_text_unknown);
        }
        return Formatter.formatFileSize(context(), size);
    }

    /**
     * "current/total", e.g. "1.00 MB/4.00 MB"; a negative size shows the unknown text.
     */
    public static String formatProgress(long total, long current) {
        return formatFileSize(current) + "/" + formatFileSize(total);
    }

    /**
     * Time left at the given speed as h:mm:ss or mm:ss; "--:--" when the speed is 0.
     */
    public static String formatRemainingTime(long bytesLeft, long speed) {
        if (speed <= 0 || bytesLeft < 0) {
            return "--:--";
        }
        long seconds = (bytesLeft + speed - 1) / speed;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * fileName itself when dir holds no such file, else "name(1).ext", "name(2).ext" ...
     */
    public static String getUniqueFileName(String fileName, String dir) {
        if (!new File(dir, fileName).exists()) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        String base = dot > 0 ? fileName.substring(0, dot) : fileName;
        String ext = dot > 0 ? fileName.substring(dot) : "";
        for (int i = 1; ; i++) {
            String name = base + "(" + i + ")" + ext;
            if (!new File(dir, name).exists()) {
                return name;
            }
        }
    }
}
