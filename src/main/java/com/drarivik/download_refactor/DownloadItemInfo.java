package com.drarivik.download_refactor;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

/**
 * One download as the lists, dialogs and notifications see it; built from a row of the downloads
 * table and passed between the processes in Intents.
 */
public class DownloadItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id = -1;
    /** Public status: 1 pending, 2 running, 4 paused, 8 done, 16 failed (see StatusMapper). */
    public int status;
    /** The reason that goes with the status (3, 11, 12, 13, 1001-1008). */
    public int errorCode;
    /** Result of the APK scan (viruscheck column); -2 while none has run. */
    public int safeStatus = -2;
    public long currentBytes;
    public long totalBytes = -1;
    public int progress;
    public String filePath;
    public String fileName;
    public String url;
    public String referer;
    public String format;
    public String mimeType;
    public Date startTime;
    public int allowedNetworkTypes;
    /** The key mobile-data permission is granted under: the download URL. */
    public String key;
    /** The public status and the reason when the row was read (DownloadManagerImp's filters). */
    public int type;
    public int state;
    public String packageName;
    public boolean partialSupported;

    /** Percent done, 0 when the total size is unknown. */
    public long getProgress() {
        if (totalBytes <= 0) {
            return 0;
        }
        return currentBytes * 100 / totalBytes;
    }

    public boolean isTotalSizeKnown() {
        return totalBytes > 0;
    }

    public boolean isPartialSupported() {
        return partialSupported;
    }

    public String getFileName() {
        if (fileName != null) {
            return fileName;
        }
        return filePath == null ? null : new File(filePath).getName();
    }

    public String getTitle() {
        return DownloadTitleUtils.getTitleFromPath(filePath);
    }
}
