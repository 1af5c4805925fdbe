/*
 * Static hooks that bind the web app icon bridge to a KWebView and run its icon script once a page
 * finishes loading.
 */
package com.drarivik.browser.webui_interface;

import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.utils.Logger;

public class ScriptBindDispatch {
    private static String TAG = "ScriptBindDispatch";

    public static void registerJsInterface(KWebView webview) {
        if (webview == null) {
            return;
        }
        Logger.debug(TAG, "onRegisiterJavaScript");
        // The interface name is passed as both name arguments.
        webview.addJsHandler(new WebAppIconJavaInterface(webview.getContext()),
                WebAppIconJavaInterface.INTERFACE_NAME, WebAppIconJavaInterface.INTERFACE_NAME);
    }

    public static void onPageStarted(KWebView webview) {
        Logger.debug(TAG, "onPageStarted");
    }

    /**
     * A null view is ignored; otherwise the icon script is injected in page-finished mode.
     */
    public static void onPageFinished(KWebView webview) {
        if (webview == null) {
            return;
        }
        Logger.debug(TAG, "onPageFinished");
        WebAppIconJavaInterface.injectLoadWebAppIcon(webview,
                WebAppIconJavaInterface.RUN_AT_ON_PAGE_FINISHED);
    }

}
