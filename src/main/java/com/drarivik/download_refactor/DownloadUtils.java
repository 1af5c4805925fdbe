package com.drarivik.download_refactor;

import com.drarivik.download_refactor.db.DownloadProvider;

import java.util.Collections;
import java.util.List;

/**
 * For the gallery: an image that already has a download is not fetched a second time.
 */
public class DownloadUtils {

    public static boolean exists(String url) {
        return !DownloadProvider.getInstance().queryIds(Collections.singletonList(url)).isEmpty();
    }

    /**
     * Resumes the earlier download of url unless it has already finished.
     */
    public static void reuse(String url, String referer) {
        List<Long> ids = DownloadProvider.getInstance().queryIds(Collections.singletonList(url));
        if (!ids.isEmpty()) {
            DownloadItemInfo info = DownloadController.getInstance().getTask(ids.get(0));
            if (info != null && info.status != 8) {
                DownloadController.getInstance().resumeDownload(info.id);
            }
        }
    }
}
