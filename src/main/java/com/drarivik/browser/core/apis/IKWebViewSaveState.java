/*
 * Empty type passed to IKWebViewFactory and stored in AbstractKWebView.WebViewConfig.
 */
package com.drarivik.browser.core.apis;

public interface IKWebViewSaveState {
}
