/*
 * Gives a tab one settings object even though the view it shows can change. Nearly every setter
 * and getter forwards to the settings of whichever view ElementWebViewDelegate currently holds, so
 * a change reaches only that view. User agent and private browsing are the exceptions: each is
 * written to the held view and then copied to every view still reachable through the shared list
 * of soft references. applySettingsTo seeds a newly created view with those same two values, and
 * appendUserAgentTag builds the tagged default user agent that a new view starts from.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;

import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.utils.Logger;

import java.lang.ref.SoftReference;
import java.util.LinkedList;

public class WebSettingsDelegate implements IKWebSettings {
    /**
     * This is the same list instance the tab manager owns and appends to, so views added later are
     * seen here without being registered again. Entries whose referents were cleared yield null
     * and are skipped.
     */
    LinkedList<SoftReference<ElementWebView>> webViews;
    /**
     * Wraps the view currently shown. Every forwarded call reads its settings at call time, so
     * once the held view is replaced, calls go to the new one.
     */
    ElementWebViewDelegate webViewHolder;

    public WebSettingsDelegate(LinkedList<SoftReference<ElementWebView>> webViews, ElementWebViewDelegate webViewHolder) {
        this.webViewHolder = webViewHolder;
        this.webViews = webViews;
    }

    /**
     * Replaces the view's user agent with its platform default plus a fixed suffix, discarding any
     * string set earlier. For example, a default of "D" becomes "D EXAMPLEAPP/1".
     */
    public static void appendUserAgentTag(Context context, ElementWebView browser) {
        IKWebSettings settings = browser.getElementSettings();
        settings.setUserAgentString(settings.getDefaultUserAgent(context) + " EXAMPLEAPP/1");
    }

    @Override
    public String getDefaultUserAgent(Context context) {
        return webViewHolder.getElementSettings().getDefaultUserAgent(context);
    }

    /**
     * Like most members here, this changes only the held view. Views already in the list, and
     * views created later, do not receive the value.
     */
    @Override
    public void setTextZoom(int value) {
        webViewHolder.getElementSettings().setTextZoom(value);
    }

    @Override
    public void setLayoutAlgorithm(LayoutAlgorithm algo) {
        webViewHolder.getElementSettings().setLayoutAlgorithm(algo);
    }

    @Override
    public void setPluginState(PluginState state) {
        webViewHolder.getElementSettings().setPluginState(state);
    }

    /**
     * Copies the private-browsing flag and the user agent from the held view onto a new view. The
     * tab manager calls this after appendUserAgentTag, so the new view ends up with the held
     * view's string, whatever it is, rather than its own freshly tagged default.
     */
    public void applySettingsTo(ElementWebView browser) {
        browser.setPrivateBrowsingEnabled(webViewHolder.getElementSettings().isIncognito());
        browser.getElementSettings().setUserAgentString(webViewHolder.getElementSettings().getUserAgentString());
    }

    @Override
    public void setUserAgentString(String value) {
        // Sets the held view first and then copies the value read back from it, not the argument,
        // to each live view in the list, so all live views end with the same string.
        webViewHolder.getElementSettings().setUserAgentString(value);
        for (SoftReference<ElementWebView> softView : webViews) {
            ElementWebView browser = softView.get();
            // A reclaimed view is skipped, and nothing is recorded for it.
            if (null != browser) {
                browser.getElementSettings().setUserAgentString(webViewHolder.getElementSettings().getUserAgentString());
            }
        }
    }

    @Override
    public void setJavaScriptEnabled(boolean flag) {
        webViewHolder.getElementSettings().setJavaScriptEnabled(flag);
    }

    @Override
    public boolean isJavaScriptEnabled() {
        return webViewHolder.getElementSettings().isJavaScriptEnabled();
    }

    @Override
    public String getUserAgentString() {
        return webViewHolder.getElementSettings().getUserAgentString();
    }

    @Override
    public void setCacheMode(int value) {
        webViewHolder.getElementSettings().setCacheMode(value);
    }

    @Override
    public void setDefaultTextEncoding(String encodingName) {
        webViewHolder.getElementSettings().setDefaultTextEncoding(encodingName);
    }

    @Override
    public void setLoadsImagesAutomatically(boolean flag) {
        webViewHolder.getElementSettings().setLoadsImagesAutomatically(flag);
    }

    @Override
    public String getDatabasePath() {
        return webViewHolder.getElementSettings().getDatabasePath();
    }

    @Override
    public void setAppCachePath(String path) {
        webViewHolder.getElementSettings().setAppCachePath(path);
    }

    @Override
    public void setDomStorageEnabled(boolean enabled) {
        webViewHolder.getElementSettings().setDomStorageEnabled(enabled);
    }

    @Override
    public void setMinimumFontSize(int size) {
        webViewHolder.getElementSettings().setMinimumFontSize(size);
    }

    @Override
    public void setDefaultTextEncodingName(String name) {
        webViewHolder.getElementSettings().setDefaultTextEncodingName(name);
    }

    @Override
    public void setAllowFileAccess(boolean enabled) {
        webViewHolder.getElementSettings().setAllowFileAccess(enabled);
    }

    @Override
    public void setSupportMultipleWindows(boolean support) {
        webViewHolder.getElementSettings().setSupportMultipleWindows(support);
    }

    @Override
    public void setDefaultFixedFontSize(int size) {
        webViewHolder.getElementSettings().setDefaultFixedFontSize(size);
    }

    @Override
    public String getDefaultTextEncodingName() {
        return webViewHolder.getElementSettings().getDefaultTextEncodingName();
    }

    @Override
    public void setAppCacheEnabled(boolean flag) {
        webViewHolder.getElementSettings().setAppCacheEnabled(flag);
    }

    @Override
    public void setGeolocationDatabasePath(String path) {
        webViewHolder.getElementSettings().setGeolocationDatabasePath(path);
    }

    @Override
    public void setAllowFileAccessFromFileURLs(boolean flag) {
        webViewHolder.getElementSettings().setAllowFileAccessFromFileURLs(flag);
    }

    @Override
    public void setDatabaseEnabled(boolean flag) {
        webViewHolder.getElementSettings().setDatabaseEnabled(flag);
    }

    @Override
    public void setDatabasePath(String path) {
        webViewHolder.getElementSettings().setDatabasePath(path);
    }

    @Override
    public void setSaveFormData(boolean save) {
        webViewHolder.getElementSettings().setSaveFormData(save);
    }

    @Override
    public void setPageCacheCapacity(int capacity) {
        webViewHolder.getElementSettings().setPageCacheCapacity(capacity);
    }

    @Override
    public void setDefaultFontSize(int size) {
        webViewHolder.getElementSettings().setDefaultFontSize(size);
    }

    @Override
    public void setSupportZoom(boolean supportZoom) {
        webViewHolder.getElementSettings().setSupportZoom(supportZoom);
    }

    @Override
    public void setMinimumLogicalFontSize(int size) {
        webViewHolder.getElementSettings().setMinimumLogicalFontSize(size);
    }

    @Override
    public void setBuiltInZoomControls(boolean enabled) {
        webViewHolder.getElementSettings().setBuiltInZoomControls(enabled);
    }

    @Override
    public void setDefaultZoom(int zoom) {
        Logger.log("devdbg", "setTextZoom : %d", zoom);
        webViewHolder.getElementSettings().setDefaultZoom(zoom);
    }

    @Override
    public void setDisplayZoomControls(boolean enabled) {
        webViewHolder.getElementSettings().setDisplayZoomControls(enabled);
    }

    @Override
    public void setUseWideViewPort(boolean use) {
        webViewHolder.getElementSettings().setUseWideViewPort(use);
    }

    @Override
    public void setLoadWithOverviewMode(boolean mode) {
        webViewHolder.getElementSettings().setLoadWithOverviewMode(mode);
    }

    @Override
    public void setSavePassword(boolean save) {
        webViewHolder.getElementSettings().setSavePassword(save);
    }

    @Override
    public void setGeolocationEnabled(boolean flag) {
        webViewHolder.getElementSettings().setGeolocationEnabled(flag);
    }

    @Override
    public void setJavaScriptCanOpenWindowsAutomatically(boolean flag) {
        webViewHolder.getElementSettings().setJavaScriptCanOpenWindowsAutomatically(flag);
    }

    @Override
    public void setAllowContentAccess(boolean enable) {
        webViewHolder.getElementSettings().setAllowContentAccess(enable);
    }

    @Override
    public void setNeedInitialFocus(boolean enable) {
        webViewHolder.getElementSettings().setNeedInitialFocus(enable);
    }

    @Override
    public void setBlockNetworkImage(boolean enable) {
        webViewHolder.getElementSettings().setBlockNetworkImage(enable);
    }

    /**
     * Stores the flag in the held view's settings, then pushes the stored value to each live
     * view's private-browsing switch, the same fan-out as setUserAgentString. The tab manager's
     * constructor calls this once, after the first view is already in the list, so that view gets
     * the flag too.
     */
    public void setPrivateBrowsingMode(boolean privateMode) {
        webViewHolder.getElementSettings().setIncognito(privateMode);
        for (SoftReference<ElementWebView> softView : webViews) {
            ElementWebView browser = softView.get();
            if (null != browser) {
                browser.setPrivateBrowsingEnabled(webViewHolder.getElementSettings().isIncognito());
            }
        }
    }

    public boolean isPrivateBrowsing() {
        // Reads the held view's incognito setting at call time rather than a field of this class.
        return webViewHolder.getElementSettings().isIncognito();
    }
}
