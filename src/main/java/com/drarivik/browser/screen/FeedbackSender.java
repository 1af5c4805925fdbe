/*
 * send builds the whole form on the calling thread, screenshot PNG compression included, then
 * hands it to ClientMultipartFormPost with a client from HttpClientPool. The callback is reached
 * only from onError and onResponse; onSuccess does nothing. FeedbackData is a plain holder the
 * caller fills before send, and each of its fields becomes the form part of the same name.
 */
package com.drarivik.browser.screen;

import android.graphics.Bitmap;

import com.drarivik.browser.http.ClientMultipartFormPost;
import com.drarivik.browser.http.HttpClientPool;
import com.drarivik.browser.http.MultipartFormBuilder;
import com.drarivik.browser.utils.Logger;

import org.apache.http.HttpResponse;

import java.io.ByteArrayOutputStream;

/**
 * Sends the user's feedback to the feedback service (the address UrlUtils.isFeedbackUrl knows) as
 * a multipart form: the text fields and, when one was attached, the screenshot as a PNG. The post
 * runs on a worker thread; the callback tells whether the service answered 200.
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

    /**
     * Destination of the feedback form.
     */
    static final String FEEDBACK_URL = "https://cb.telbenex.com/feedbacknew";

    public static void send(final FeedbackData data, final Callback callback) {
        MultipartFormBuilder form = new MultipartFormBuilder()
                .addStringPart("email", data.email).addStringPart("content", data.content)
                .addStringPart("webTitle", data.webTitle).addStringPart("webDomain", data.webDomain)
                .addStringPart("versionName", data.versionName).addStringPart("language", data.language)
                .addStringPart("deviceModel", data.deviceModel).addStringPart("buildDisplay", data.buildDisplay)
                .addStringPart("buildFingerprint", data.buildFingerprint).addStringPart("osVersion", data.osVersion)
                .addStringPart("deviceId", data.deviceId).addStringPart("networkName", data.networkName)
                .addStringPart("phoneType", data.phoneType).addStringPart("androidId", data.androidId);
        // Compressing a recycled bitmap throws, so a recycled screenshot is left out and the text
        // fields are still sent.
        if (data.screenshot != null && !data.screenshot.isRecycled()) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect; compressing a large
            // screenshot takes time on the calling thread.
            data.screenshot.compress(Bitmap.CompressFormat.PNG, 100, png);
            form.addFilePart("screenshot", "screenshot.png", png.toByteArray(), "image/png", null);
        }
        new ClientMultipartFormPost(HttpClientPool.getInstance().getClient(0), new ClientMultipartFormPost.IObserver() {
            @Override public void onSuccess(Object param) {}
            // A failed send logs the error and reports false; the callback may be null.
            @Override public void onError(Object param, Exception e) {
                Logger.error("FeedbackSender", "feedback not sent: " + e);
                if (callback != null) callback.onSent(false);
            }
            @Override public void onResponse(Object param, HttpResponse r) {
                // Only status 200 counts as sent; any other code, other 2xx codes included,
                // reports false.
                if (callback != null) callback.onSent(r.getStatusLine().getStatusCode() == 200);
            }
        }).post(FEEDBACK_URL, form, true, false, null);
    }
}
