/*
 * Holds the saved state of one tab as plain fields, each with a getter and setter, and it is
 * serialized as part of the saved session. Nothing is validated, and unset fields keep Java
 * defaults (0, false, null). The history object is serialized along with the tab, so its own
 * contents must be serializable too.
 */
package com.drarivik.browser.webdata;

import java.io.Serializable;

/**
 * One saved tab: the values WebTab writes into its state bundle, plus the web view history.
 */
public class SessionTab implements Serializable {

    /**
     * The version id is fixed, so adding fields does not by itself make older saved tabs
     * unreadable; fields missing from an older stream are read as their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Kept as a raw int, and no values are checked here.
     */
    private int webViewType;
    private String currentUrl;
    private String currentTitle;
    private boolean closeOnExit;
    private String appId;
    private String originalUrl;
    /**
     * When never set this is 0, which cannot be told apart from an explicit 0.
     */
    private int parentTab;
    private boolean homePage;
    private boolean documentLoaded;
    private boolean fromThirdApp;
    private boolean privateBrowsing;
    private boolean mobileUA;
    private String userAgent;
    private boolean hasEndHome;
    private boolean endHome;
    /**
     * Stored apart from history, and nothing here keeps it within the history's range.
     */
    private int historyIndex;
    private IWebViewHistory history;

    public int getWebViewType() {
        return webViewType;
    }

    public void setWebViewType(int webViewType) {
        this.webViewType = webViewType;
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    public void setCurrentTitle(String currentTitle) {
        this.currentTitle = currentTitle;
    }

    public boolean isCloseOnExit() {
        return closeOnExit;
    }

    public void setCloseOnExit(boolean closeOnExit) {
        this.closeOnExit = closeOnExit;
    }

    /**
     * WebTab saves its incognito state under "closeonexit".
     */
    public boolean isIncognito() {
        // There is no separate incognito field: setCloseOnExit also changes this result, and
        // privateBrowsing is a different flag.
        return closeOnExit;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getOriginalUrl() {
        return originalUrl;
    }

    public void setOriginalUrl(String originalUrl) {
        this.originalUrl = originalUrl;
    }

    public int getParentTab() {
        return parentTab;
    }

    public void setParentTab(int parentTab) {
        this.parentTab = parentTab;
    }

    public boolean isHomePage() {
        return homePage;
    }

    public void setHomePage(boolean homePage) {
        this.homePage = homePage;
    }

    /**
     * The getter and the setter both use documentLoaded, though their names differ.
     */
    public boolean hasDocumentLoaded() {
        return documentLoaded;
    }

    public void setHasDocumentLoaded(boolean documentLoaded) {
        this.documentLoaded = documentLoaded;
    }

    public boolean isFromThirdApp() {
        return fromThirdApp;
    }

    public void setFromThirdApp(boolean fromThirdApp) {
        this.fromThirdApp = fromThirdApp;
    }

    public boolean isPrivateBrowsing() {
        return privateBrowsing;
    }

    public void setPrivateBrowsing(boolean privateBrowsing) {
        this.privateBrowsing = privateBrowsing;
    }

    public boolean isMobileUA() {
        return mobileUA;
    }

    public void setMobileUA(boolean mobileUA) {
        this.mobileUA = mobileUA;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    /**
     * Returns the hasEndHome flag, which is separate from the endHome flag that isEndHome reads;
     * each must be set on its own.
     */
    public boolean hasEndHome() {
        return hasEndHome;
    }

    public void setHasEndHome(boolean hasEndHome) {
        this.hasEndHome = hasEndHome;
    }

    public boolean isEndHome() {
        return endHome;
    }

    public void setEndHome(boolean endHome) {
        this.endHome = endHome;
    }

    public int getHistoryIndex() {
        return historyIndex;
    }

    public void setHistoryIndex(int historyIndex) {
        this.historyIndex = historyIndex;
    }

    public IWebViewHistory getHistory() {
        return history;
    }

    /**
     * Stores the reference as given, and the tab serializes whatever object it points to when it
     * is written.
     */
    public void setHistory(IWebViewHistory history) {
        this.history = history;
    }
}
