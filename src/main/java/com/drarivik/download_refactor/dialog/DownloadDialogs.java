/*
 * Builds a two-button dialog for a media download, titled with a resolved file name and showing
 * the file size as its single option line. The constructor fills the fields inherited from
 * BaseDownloadDialog. onResult then either passes every captured value to
 * DownloadHandler.startDownloadTask, opens the URL for playback through a view intent, or reports
 * a stat. The static isShowing flag is raised on construction and lowered in onResult, and all
 * instances share it.
 */
package com.drarivik.download_refactor.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.CloudConfig;
import com.drarivik.browser.content.widget.url.UrlFormatter;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.utils.AppRuntimeUtils;
import com.drarivik.browser.utils.FileUtils;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.download_refactor.handler.DownloadHandler;
import com.drarivik.mediaplayer.VideoPlayerActivity;

import java.io.File;
import java.text.DecimalFormat;

public class DownloadDialogs {

    public static class MediaDownloadDialog extends BaseDownloadDialog {
        /**
         * Shared by every instance. Only onResult sets it back to false; onDialogCanceled leaves
         * it unchanged.
         */
        public static boolean isShowing = false;
        final Activity activity;
        final String url;
        final String fileName;
        final String saveDir;
        final String mimeType;
        final long fileSize;
        final String referrer;
        final boolean incognito;
        final DownloadHandler handler;

        public MediaDownloadDialog(DownloadHandler handler, Activity activity, String url,
                                   String fileName, String saveDir, String mimeType, long fileSize,
                                   String referrer, boolean incognito) {
            isShowing = true;
            this.activity = activity;
            this.url = url;
            this.fileName = fileName;
            this.saveDir = saveDir;
            this.mimeType = mimeType;
            this.fileSize = fileSize;
            this.referrer = referrer;
            this.incognito = incognito;
            this.handler = handler;

            dialogType = 2;
            // Must run after url, saveDir and mimeType are assigned, because buildFileName reads
            // those fields.
            title = buildFileName();
            options = new String[]{formatFileSize(fileSize)};
            // The button order fixes the indexes onResult checks: index 0 starts the download and
            // index 1 plays.
            buttons = new String[]{getString(R.string.dialog_media_download_btn),getString(R.string.dialog_media_play_btn)};
        }

        /**
         * Picks the largest unit whose value exceeds 1. For example, 1572864 bytes gives m = 1.5,
         * so the result is "1.50 MB". Exactly 1024 bytes gives k = 1, which is not above 1, so the
         * result is "1024.00 B". Zero or negative sizes show the "unknown" string instead.
         */
        private static String formatFileSize(long size) {
            if (size <= 0) {
                return BrowserEngine.getAppContext().getResources().getString(R.string.dialog_size_unknow);
            }
            DecimalFormat df = new DecimalFormat("###.00");
            double d = size / 1024.0 / 1024.0 / 1024.0;
            double m = size / 1024.0 / 1024.0;
            double k = size / 1024.0;
            return d > 1 ? df.format(d) + " GB" : m > 1 ? df.format(m) + " MB" : k > 1 ? df.format(k) + " KB" : df.format(size) + " B";
        }

        private String buildFileName() {
            String fileName;
            // Takes the name from the URL, resolves it against saveDir, and then lets UrlFormatter
            // adjust it using the URL and MIME type.
            fileName = UrlUtils.resolveFileName(saveDir, UrlUtils.extractFileName(url), false);
            fileName = UrlFormatter.formatFileName(url, fileName, mimeType, true);
            return fileName;
        }

        @Override
        public void prepare() {

        }

        @Override
        public void onDialogCanceled(DialogInterface di) {
            WindowStats.reportWindow(4, 8, 5);
        }

        @Override
        public void onChecked(int index, boolean[] booleans) {

        }

        @Override
        public void onResult(int which, String folderName) {
            isShowing = false;
            //播放
            if(1 == which) {
                // When the cloud flag is set and the device is below Android O, the URL itself
                // goes to the view intent. Otherwise url is treated as a local file path and
                // exposed through FileProvider.
                if (CloudConfig.isDisabledFlag() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    intent.setDataAndType(uri, mimeType);
                    String fileName2 = folderName;
                    // The category comes from folderName, not from url. A "video" category routes
                    // the intent to the in-app VideoPlayerActivity with a source extra of 6.
                    if(FileUtils.getCategoryByName(fileName2).equals("video")){
                        intent.setComponent(new ComponentName(AppRuntimeUtils.getProcessName(), VideoPlayerActivity.class.getName()));
                        intent.putExtra("EXTRA_VIDEO_SOURCE", 6);
                    }
                    try {
                        BrowserActivity.getInstance().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The read grant lets the receiving app open the content URI. Any failure,
                        // including no matching activity, is only printed.
                        Uri uri = FileProvider.getUriForFile(BrowserActivity.getInstance(),
                                "com.armorfly.premium.file.provider", new File(url));
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(uri, mimeType);
                        BrowserActivity.getInstance().startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Playing returns here, so it never also starts a download.
                return;
            } else if(0 == which){
                handler.startDownloadTask(activity, url, fileName, saveDir, mimeType, fileSize, referrer, incognito,false, folderName);
            } else if (3 == which) {
                WindowStats.reportWindow(4, 9, 5);
            }

        }
    }

}
