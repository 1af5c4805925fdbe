package com.drarivik.browser.screen;

import android.content.Context;
import android.graphics.Bitmap;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * Sends the user's feedback. The feedback service of the first release is not reachable, so each
 * feedback goes to the app's outbox folder (files/feedback): a text file with the fields and,
 * when one was attached, the screenshot as a PNG beside it. Writing happens on a worker thread.
 */
public class FeedbackSender {

    public static class FeedbackData {
        public String email;
        public String content;
        public Bitmap screenshot;
        public String webTitle;
        public String webDomain;
        public String versionName;
        public String language;
        public String deviceModel;
        public String buildDisplay;
        public String buildFingerprint;
        public String osVersion;
        public String deviceId;
        public String networkName;
        public String phoneType;
        public String androidId;
    }

    public interface Callback {
        void onSent(boolean success);
    }

    public static void send(final FeedbackData data, final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ok = save(BrowserEngine.getAppContext(), data);
                if (callback != null) {
                    callback.onSent(ok);
                }
            }
        }, "FeedbackSender").start();
    }

    static boolean save(Context context, FeedbackData data) {
        File dir = new File(context.getFilesDir(), "feedback");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        String name = "feedback_" + System.currentTimeMillis();
        try {
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name + ".txt")), "UTF-8");
            try {
                writer.write("email=" + data.email + "\ncontent=" + data.content
                        + "\nwebTitle=" + data.webTitle + "\nwebDomain=" + data.webDomain
                        + "\nversionName=" + data.versionName + "\nlanguage=" + data.language
                        + "\ndeviceModel=" + data.deviceModel + "\nbuildDisplay=" + data.buildDisplay
                        + "\nbuildFingerprint=" + data.buildFingerprint + "\nosVersion=" + data.osVersion
                        + "\ndeviceId=" + data.deviceId + "\nnetworkName=" + data.networkName
                        + "\nphoneType=" + data.phoneType + "\nandroidId=" + data.androidId + "\n");
            } finally {
                writer.close();
            }
            if (data.screenshot != null && !data.screenshot.isRecycled()) {
                FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"));
                try {
                    data.screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            }
            return true;
        } catch (IOException e) {
            Logger.error("FeedbackSender", "feedback not saved: " + e);
            return false;
        }
    }
}
