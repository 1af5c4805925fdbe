/*
 * Lazily created singleton that inspects dialog requests from web content by type. handleJsDialog
 * looks up the holder matching the type and returns false for every type. DialogRequest objects
 * come from one of three constructors, each filling exactly one holder and keeping none of its
 * arguments.
 */
package com.drarivik.browser;

import android.os.Message;
import android.webkit.JsResult;

import com.drarivik.browser.core.apis.IKHttpAuthHandler;

/**
 * Dialog Handler
 */
public class JsDialogHandler {

    private static JsDialogHandler sInstance = null;

    private JsDialogHandler() {
    }

    public static synchronized JsDialogHandler getInstance() {
        if (null == sInstance) {
            sInstance = new JsDialogHandler();
        }
        return sInstance;
    }

    /**
     * The four JavaScript dialog types share the JsResult branch, and DEFAULT_TYPE falls to
     * default. request must be non-null for every other type, since those branches call a getter
     * on it.
     */
    public boolean handleJsDialog(DialogType type, DialogRequest request) {
        switch (type) {
        case JS_ALERT:
        case JS_CONFIRM:
        case JS_PROMPT:
        case JS_BEFORE_UNLOAD:
            if (null != request.getJsResult()) {
            }
            break;
        case GEO_LOCATION:
            if (null != request.getGeoCallback()) {
            }
            break;
        case HTTP_AUTH:
            if (null != request.getHttpAuthCallback()) {
            }
            break;
        case FORM_RESUBMISSION:
            if (null != request.getMessageHolder()) {
            }
            break;
        default:
            break;
        }
        return false;
    }

    /**
     * 封装请求用的数据
     */
    public static class DialogRequest {
        private JsResultHolder mJsResult = null; // JS_ALERT, JS_CONFIRM, JS_PROMPT,
                                                 // JS_BEFORE_UNLOAD
        private GeoCallback mGeoCallback = null; // GEO_LOCATION
        private HttpAuthCallback mHttpAuthCallback = null; // HTTP_AUTH
        private MessageHolder mMessageHolder = null; // FORM_RESUBMISSION

        /**
         * Only a new empty MessageHolder is created, which is the holder FORM_RESUBMISSION checks
         * for.
         */
        public DialogRequest(Message dontResend, Message resend) {
            mMessageHolder = new MessageHolder();
        }

        /**
         * Creates the holder checked for HTTP_AUTH; handler, host and realm are not kept.
         */
        public DialogRequest(IKHttpAuthHandler handler, String hostName,
                String realmName) {
            mHttpAuthCallback = new HttpAuthCallback();
        }

        /**
         * Creates the holder checked by the four JavaScript dialog types.
         */
        public DialogRequest(String url, String message, String defaultValue, JsResult result) {
            mJsResult = new JsResultHolder();
        }

        public JsResultHolder getJsResult() {
            return mJsResult;
        }

        /**
         * No constructor sets mGeoCallback, so this returns null and the GEO_LOCATION branch finds
         * no callback.
         */
        public GeoCallback getGeoCallback() {
            return mGeoCallback;
        }

        public HttpAuthCallback getHttpAuthCallback() {
            return mHttpAuthCallback;
        }

        public MessageHolder getMessageHolder() {
            return mMessageHolder;
        }
    }

    private static class MessageHolder {
    }

    private static class HttpAuthCallback {
    }

    private static class GeoCallback {
    }

    private static class JsResultHolder {
    }

    /**
     * 弹出对话框类型
     */
    public enum DialogType {
        DEFAULT_TYPE,
        JS_ALERT,
        JS_CONFIRM,
        JS_PROMPT,
        GEO_LOCATION,
        HTTP_AUTH,
        FORM_RESUBMISSION,
        JS_BEFORE_UNLOAD
    }
}
