/*
 * Holds the WebView that Java bridge objects answer to, and returns results to page script by
 * loading a javascript: URL. That URL calls the page's __callback with a name, token, success
 * flag, error and data, and is built and loaded inside a task handed to BackgroundExecutor.
 */
package com.drarivik.browser.webui_interface;

import android.webkit.WebView;

import com.drarivik.browser.utils.BackgroundExecutor;

public abstract class BaseWebViewInterface {
    private WebView mWebView;
    protected BaseWebViewInterface(WebView webView){
        mWebView = webView;
    }

    // Escapes a value so it stays inside a double-quoted JavaScript string literal
    private static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25");
    }

    protected void _callback(final String name, final String token, final boolean success, final String error, final String data){
        BackgroundExecutor.submit(0, new Runnable() {
            @Override
            public void run() {
                try{
                    // A null argument stays null after escapeJs, and String.format writes it as
                    // the text null inside the quotes, so a missing error reaches the page as
                    // "null" rather than as a JavaScript null.
                    String url = String.format("javascript:__callback(\"%s\",\"%s\",%s,\"%s\",\"%s\")", escapeJs(name), escapeJs(token), success?"true":"false", escapeJs(error), escapeJs(data));
                    mWebView.loadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
