/*
 * Keeps the browser's ordered list of WebTab objects, which one is current, and how many are
 * normal or private, and drives the UI through the Delegate and ThumbDelegate callbacks. addTab
 * builds a KWebView through the engine's web view factory and inserts the tab, switchTab and
 * selectTab bind and show a tab, and closeTab and removeTab destroy its view and repair
 * currentIndex. saveSession writes the non-private tabs into SessionData. restoreSession turns
 * SessionData into a Bundle that restoreState replays tab by tab through addTab. Changes to tabs
 * or selection set a dirty flag, and events from the bound tab fan out to the registered state
 * listeners.
 */
package com.drarivik.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.core.apis.IKDownloadListener;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.apis.IKWebViewFactory;
import com.drarivik.browser.core.apis.IKWebViewProvider;
import com.drarivik.browser.core.apis.IKWebViewSaveState;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.home.GuideManager;
import com.drarivik.browser.home.HomeScreenShotLoadManager;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.tabswitch.TabSwitchManager;
import com.drarivik.browser.utils.ListenerList;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.webdata.SessionData;
import com.drarivik.browser.webdata.SessionTab;
import com.drarivik.browser.webui_interface.ScriptBindDispatch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KTabController implements NotificationService.Listener {

    /**
     * Carries options for creating a tab. The low 24 bits of flags are ordinary flags read by
     * hasFlag, while the top bits 0x80000000, 0x10000000 and 0x20000000 each have their own
     * getter.
     */
    public static class TabCreateOptions {

        private WebTab tab = null;
        private int flags = 0;
        private String title;
        private UrlEntity entity = null;

        public TabCreateOptions addFlags(final int flag) {
            flags |= flag;
            return this;
        }

        public TabCreateOptions setEntity(final UrlEntity entity) {
            this.entity = entity;
            return this;
        }

        public UrlEntity getEntity() {
            return entity;
        }

        public void setTab(final WebTab tab) {
            this.tab = tab;
        }

        public String getTitle() {
            return title;
        }

        /**
         * Only the low 24 bits are compared, so a flag lying wholly in the top byte always passes:
         * hasFlag(0x10000000) is true even when flags is 0. For flags 0x3 and flag 0x2, (0x3 &
         * 0x2) == 0x2 gives true.
         */
        public boolean hasFlag(final int flag) {
            return (flags & flag & 0x00ffffff) == (flag & 0x00ffffff);
        }

        public WebTab getTab() {
            return tab;
        }

        public boolean isPrivateMode() {
            // Integer.MIN_VALUE is 0x80000000, so this is true exactly when the sign bit of flags
            // is set.
            return Integer.MIN_VALUE
                    == (flags & 0x80000000);
        }

        public boolean isHomePageFlag() {
            return 0x10000000
                    == (flags & 0x10000000);
        }

        public boolean isRestoredFlag() {
            return 0x20000000
                    == (flags & 0x20000000);
        }

        public boolean isEntityUsable() {
            // True only when an entity is present and reports itself valid.
            return !(entity == null || !entity.isValid());
        }
    }

    /**
     * Host-side callbacks. addTab, removeTab and switchTab call into it, so setDelegate must run
     * before any tab is created or shown.
     */
    public static interface Delegate {

        public MainController getMainController();

        public Context getContext();

        public void updateTabCount(int count);

        public void showWebView(KWebView newView);

        public void showTab(final WebTab tab);

        public Bitmap getPlaceholder();
    }

    /**
     * Positions passed here are indices into the tab list at the moment of the call, so the
     * thumbnail strip follows the order of tabs.
     */
    public static interface ThumbDelegate {

        public void addThumbnail(final int pos);

        public void insertThumbnail(final int pos);

        public void removeThumbnail(final int pos);

        public void clearThumbnails();

    }

    /**
     * Handed to each new tab in addTab through setActionListener.
     */
    public static interface IKTabActionListener {

        public void onTabAdded(final WebTab tab);

        public void onTabRemoved(final WebTab tab);

        public void onTabSelected(final WebTab tab);
    }

    /**
     * Events from the bound tab. bindTab makes broadcastListener the tab's state listener, and it
     * relays every call to the listeners added through addStateListener.
     */
    public interface IKTabStateChangedListener {

        public void onLoadStateChanged(int loadState);

        public void onThumbnailChanged(final Bitmap bitmap);

        public void onUrlChanged(final String url, final String domain);

        public void onProgressChanged(int progress);

        public void onTabStateChanged(int prev);

    }
    // All the main tabs.
    private ArrayList<WebTab> tabs = new ArrayList<WebTab>(100);
    /**
     * Kept in step with tabs by addTab, removeTab and clearAllTabs. tabCount and the delegate's
     * updateTabCount read these counters instead of scanning the list.
     */
    private int normalTabCount = 0;
    private int privateTabCount = 0;

    // Current tab.
    private int currentIndex = -1;
    private Delegate delegate;
    private IKTabActionListener tabActionListener;
    private ThumbDelegate thumbDelegate;

    private final ListenerList<IKTabStateChangedListener> stateListeners = new ListenerList<IKTabStateChangedListener>();

    /**
     * Warning threshold for addTab. It is static, so every controller shares it; it starts at 20
     * and is raised to 100 when the too-many-tabs toast is shown.
     */
    private static int maxTabCount = 20;

    /**
     * Number of tabs already open when restoreSession began. While it is non-zero, restoreTab
     * neither selects the restored current tab nor changes the incognito mode; it is reset to 0
     * once restoring ends.
     */
    private int restoreTabCount = 0;
    /**
     * Dirty flag set by markDirty after changes to tabs or selection; only clearDirty resets it.
     */
    private boolean pendingUpdate = false;
    /**
     * Fetched once in the constructor from the engine environment; createWebViewForContext asks it
     * for each new tab's provider.
     */
    private IKWebViewFactory webViewFactory;

    /**
     * Registers for CHANNEL_ONE notifications, which notify applies as a night-mode switch;
     * clearAllTabs removes the registration.
     */
    KTabController() {
        NotificationService.getInstance().addListener(NotificationService.CHANNEL_ONE, this);
        this.webViewFactory = BrowserEngine.getInstance().getCoreEnv().getWebViewFactory();
    }

    /**
     * 创建WebView及容器控件
     */
    private KWebView createWebViewForContext(final Context context, final IKWebViewSaveState viewSateBundle,
                                             final boolean savedState, final boolean isPrivate) {
        // The factory builds the engine-side provider, optionally from saved state and in private
        // mode; the KWebView wrapper is what the rest of the controller holds.
        final IKWebViewProvider provider = webViewFactory.createWebViewProvider(context, viewSateBundle, savedState, isPrivate);
        KWebView customWebView = new KWebView(context);
        customWebView.setProvider(provider);
        return customWebView;
    }

    /**
     * Installed on the bound tab by bindTab. Each callback walks stateListeners and skips null
     * entries. beginTraversal and endTraversal bracket the walk, with the end call in a finally
     * block so it runs even if a listener throws.
     */
    private IKTabStateChangedListener broadcastListener = new IKTabStateChangedListener() {

        @Override
        public void onProgressChanged(final int progress) {
            stateListeners.beginTraversal();
            try {
                Iterator<IKTabStateChangedListener> it = stateListeners.iterator();
                while (it != null && it.hasNext()) {
                    IKTabStateChangedListener func = it.next();
                    if (func != null) {
                        func.onProgressChanged(progress);
                    }
                }
            } finally {
                stateListeners.endTraversal();
            }
        }

        @Override
        public void onThumbnailChanged(final Bitmap bitmap) {
            stateListeners.beginTraversal();
            try {
                Iterator<IKTabStateChangedListener> it = stateListeners.iterator();
                while (it != null && it.hasNext()) {
                    IKTabStateChangedListener func = it.next();
                    if (func != null) {
                        func.onThumbnailChanged(bitmap);
                    }
                }
            } finally {
                stateListeners.endTraversal();
            }
        }

        @Override
        public void onUrlChanged(final String url, final String domain) {
            stateListeners.beginTraversal();
            try {
                Iterator<IKTabStateChangedListener> it = stateListeners.iterator();
                while (it != null && it.hasNext()) {
                    IKTabStateChangedListener func = it.next();
                    if (func != null) {
                        func.onUrlChanged(url, domain);
                    }
                }
            } finally {
                stateListeners.endTraversal();
            }
        }

        @Override
        public void onLoadStateChanged(final int loadState) {
            stateListeners.beginTraversal();
            try {
                Iterator<IKTabStateChangedListener> it = stateListeners.iterator();
                while (it != null && it.hasNext()) {
                    IKTabStateChangedListener func = it.next();
                    if (func != null) {
                        func.onLoadStateChanged(loadState);
                    }
                }
            } finally {
                stateListeners.endTraversal();
            }
        }

        @Override
        public void onTabStateChanged(int prev) {
            stateListeners.beginTraversal();
            try {
                Iterator<IKTabStateChangedListener> it = stateListeners.iterator();
                while (it != null && it.hasNext()) {
                    IKTabStateChangedListener func = it.next();
                    if (func != null) {
                        func.onTabStateChanged(prev);
                    }
                }
            } finally {
                stateListeners.endTraversal();
            }
        }
    };

    /**
     * Tabs that are null, have no web view or show either welcome page are left out of the
     * session. Any other tab writes itself into data, and its own result decides.
     */
    private boolean shouldSaveTab(final WebTab tab, final SessionData data) {
        if (tab == null) {
            return false;
        }
        KWebView web = tab.getCurrentWebView();
        final String url = tab.getCurrentUrl();
        if (web == null
                || GuideManager.isWelcomePage(url)
                || GuideManager.isWelcomeFeaturesUrl(url)) {
            return false;
        }

        return tab.saveTabSession(data);
    }


    /**
     * Restore the state of the tabs.
     */
    private boolean restoreState(final Bundle bundle) {
        // A missing bundle, or one without numTabs, yields false and adds no tabs.
        if (bundle == null) {
            return false;
        }

        int numTabs = bundle == null ? -1 : bundle.getInt(
                "numTabs", -1);
        if (numTabs == -1) {
            return false;
        }

        int index = bundle == null ? -1 : bundle.getInt(
                "currentTab", -1);
        boolean restored = false;
        // Tab i is rebuilt from key "webview" + i. Only the tab whose index equals currentTab gets
        // restoreLater = true, so it loads now while the others only keep their bundle.
        for (int i = 0; i < numTabs; i++) {
            restoreTab(bundle == null ? null : bundle
                    .getBundle("webview" + i), i == index);
            //加载本地缓存的首页快照占位
            updatePreviousThumbnail();
            restored = true;
        }
        //截图在updatePreviousThumbnail()，通知UI释放
        HomeScreenShotLoadManager.recycleBaseHome();
        return restored;
    }

    /**
     * Free the resources used by the Tab.
     */
    private void destroyTab(final WebTab tab) {
        // A tab whose view is already gone is left alone, so a second call returns at once.
        if (tab.getCurrentWebView() == null) {
            return;
        }
        tab.clearHierarchyListener();
        // Undoes the registration made in createWebView, then detaches the view from the main
        // container before stopping and destroying it. The tab's reference is cleared last, so
        // later calls see no view.
        PrefSettingsModel.getInstance().unregisterWebSettings(
                tab.getCurrentWebView().getSettings());
        delegate.getMainController().getMainContainer()
                .removeView(tab.getCurrentWebView());
        tab.getCurrentWebView().stopLoading();
        tab.getCurrentWebView().destroy();
        tab.setWebView(null);
    }

    /**
     * 加载本地缓存的首页快照占位
     */
    private void updatePreviousThumbnail() {
        // Looks only at the last tab in the list. restoreState calls this after each restored tab,
        // so a restored home-page tab gets the cached home screenshot as its switcher entry,
        // titled with the new-tab string.
        int nTabCount = getTabCount();
        if (nTabCount <= 0) {
            return;
        }

        WebTab tab = getTab(nTabCount - 1);
        if (null != tab && tab.isHomeOrLastHome()) {
            Bitmap bh = HomeScreenShotLoadManager.getInstance().getBaseHomeBitmap();
            if (bh != null) {
                String title = delegate.getContext().getString(R.string.newtab);
                TabSwitchManager.getInstance().addTab(nTabCount - 1, title, bh);
            }
        }
    }

    /**
     * Rebuilds one tab from its saved bundle. It returns false only for a null bundle; hitting the
     * tab limit in addTab still returns true with nothing added.
     */
    private boolean restoreTab(final Bundle b, final boolean restoreLater) {
        if (b == null) {
            return false;
        }

        final Bundle webViewBundle = b == null ? null : b
                .getBundle("tabbundle");
        final boolean isPrivateBrowsing = b == null ? false : b
                .getBoolean("isPrivateBrowsing", false);

        // Created with restoreState true and the saved private flag. The web view gets no saved
        // view state here; the tab's own restoreState reads the bundle instead.
        final WebTab tab = addTab(null, false, "", "", null, true, isPrivateBrowsing);
        if (tab == null) {
            return true;
        }

        tab.restoreState(b);

        // The current tab is selected only when restoring into an empty list. Otherwise, and for
        // background tabs, resumeWebView is called, as switchTab does for a tab leaving the
        // foreground.
        if (restoreLater && restoreTabCount == 0) {
            selectTab(tab);
        } else {
            tab.resumeWebView();
        }

        if (webViewBundle != null) {

            KWebView w = tab.getCurrentWebView();
            if (w != null) {

                // A missing key counts as mobile, so only an explicit false switches the tab away
                // from the mobile user agent.
                final boolean getUserAgent = b == null ? true : b.getBoolean(
                        "isMobileUA",
                        true);

                if (!getUserAgent) {
                    tab.setMobileUserAgent(getUserAgent);
                }

                // A saved non-empty user agent string overrides the view's default; an empty one
                // leaves it unchanged.
                final String ua = b == null ? "" : b.getString("userAgent","");
                if (!TextUtils.isEmpty(ua) && w.getSettings() != null) {
                    w.getSettings().setUserAgentString(ua);
                }

                // The current tab restores its session now, and a NoSuchMethodError from that call
                // falls back to the home-page state. Other tabs only keep the bundle, and
                // switchTab calls restoreSession when they are later selected.
                if (restoreLater) {
                    if (restoreTabCount == 0) {
                        //只有第一个tab 需要记录
                        MultiWindowController.setIncognito(isPrivateBrowsing);
                    }
                    try {
                        tab.setRestoreBundle(b);
                        tab.restoreSession();
                    } catch (java.lang.NoSuchMethodError nme) {
                        nme.printStackTrace();
                        tab.setTabState(WebTab.TabState.STATE_HOME_PAGE);
                    }
                } else {
                    tab.setRestoreBundle(b);
                }

                // addTab already notified the thumbnail delegate; this second call comes only for
                // tabs with a tabbundle and a live view, after their state is restored.
                thumbDelegate.addThumbnail(indexOfTab(tab));
            }
        }

        return true;

    }

    public int indexOfTab(final WebTab tab) {
        return tabs.indexOf(tab);
    }

    /**
     * 当前标签页个数
     */
    public int tabCount(boolean isPrivateBrowsing) {
        // Reads the maintained counters rather than counting the list.
        return isPrivateBrowsing ? privateTabCount : normalTabCount;
    }


    public Delegate getDelegate() {
        return delegate;
    }

    @SuppressLint("SetJavaScriptEnabled")
    KWebView createWebView(final IKWebViewSaveState bundle,
                           final boolean restoreState, final boolean isPrivate) {
        // Every view gets JavaScript enabled and its settings registered with PrefSettingsModel,
        // which destroyTab undoes. The script bridge is also attached to each view.
        KWebView webView = createWebViewForContext(delegate.getContext(), bundle, restoreState, isPrivate);
        IKWebSettings webSettings = webView.getSettings();
        if (webSettings != null) {
            webSettings.setJavaScriptEnabled(true);
            PrefSettingsModel.getInstance().registerWebSettings(webSettings);
        }
        ScriptBindDispatch.registerJsInterface(webView);
        return webView;
    }

    public WebTab getTab(final int position) {
        // Out-of-range positions, including the -1 that means no current tab, give null rather
        // than throwing.
        if (position >= 0 && position < tabs.size()) {
            return tabs.get(position);
        }
        return null;
    }


    /**
     * This method will create a new tab.
     *
     * @param parent The parent tab. If not null, the new tab is inserted right
     *               after it; otherwise it is appended at the end.
     * @param bundle The saved WebView state, or null.
     * @return The newly constructed Tab, or null when the tab limit is reached.
     */
    WebTab addTab(final WebTab parent, final boolean atEnd, final String url,
                  final String domain, final IKWebViewSaveState bundle,
                  final boolean restoreState, final boolean isPrivate) {
        final int nTabCount = getTabCount();
        if (parent != null) {
            parent.dismissSecurityInfoBar();
        }
        // With the starting threshold of 20, adding a tab while 19 exist shows the toast and
        // raises the static threshold to 100. The toast then comes back once 99 tabs exist, and at
        // 100 tabs the method returns null without creating anything.
        if ((maxTabCount - 1) == nTabCount) {
            Toast.makeText(delegate.getMainController().getContext(),
                    delegate.getMainController().getContext().getResources()
                            .getString(R.string.too_many_tabs_tip),
                    Toast.LENGTH_LONG).show();
            maxTabCount = 100;
        }
        if (100 == nTabCount) {
            return null;
        }
        final WebTab t = new WebTab(this, isPrivate, url, domain);
        // A new tab goes right after its parent when the parent is in the list and not last;
        // otherwise it is appended. For tabs [A, B, C] with parent A, the tab lands at index 1 and
        // the delegate gets insertThumbnail(1).
        if (parent != null && t != parent) {
            int insertIndex = indexOfTab(parent);
            if (insertIndex >= 0 && insertIndex + 1 < getTabCount()) {
                tabs.add(insertIndex + 1, t);
                thumbDelegate.insertThumbnail(insertIndex + 1);
            } else {
                tabs.add(t);
                thumbDelegate.addThumbnail(tabs.size() - 1);
            }
        } else {
            tabs.add(t);
            thumbDelegate.addThumbnail(tabs.size() - 1);
        }
        if (isPrivate) {
            ++privateTabCount;
        } else {
            ++normalTabCount;
        }

        // The count reported to the UI is that of the mode MultiWindowController shows, not
        // necessarily the new tab's mode.
        int updateTabCount = MultiWindowController.isIncognito() ? privateTabCount : normalTabCount;
        KWebView web = createWebView(bundle, restoreState, isPrivate);

        t.setWebView(web);
        t.setActionListener(tabActionListener);

        delegate.updateTabCount(updateTabCount);
        t.resumeWebView();
        markDirty();
        return t;
    }

    /**
     * Convenience overloads with no saved view state and no restore; the second one has no parent,
     * so the tab is appended.
     */
    WebTab addTab(final WebTab parent, final boolean atEnd, final String url,
                  final String domain, boolean isPrivate) {
        return addTab(parent, atEnd, url, domain, null, false, isPrivate);
    }

    WebTab addTab(final boolean atEnd, final String url,
                  final String domain, boolean isPrivate) {
        return addTab(null, atEnd, url, domain, null, false, isPrivate);
    }

    public void setDelegate(final Delegate delegate) {
        this.delegate = delegate;
    }

    public void setTabActionListener(final IKTabActionListener listener) {
        this.tabActionListener = listener;
    }

    public void addStateListener(IKTabStateChangedListener listener) {
        stateListeners.add(listener);
    }

    public void setThumbDelegate(final ThumbDelegate thumbDelegate) {
        this.thumbDelegate = thumbDelegate;
    }

    /**
     * Saves only non-private tabs that shouldSaveTab accepts, and maps currentIndex to its
     * position among them. current drops by one for each private tab at or before the current
     * index and for each skipped normal tab before it. With [A saved, B private, C saved] and
     * currentIndex 2, the result is tab count 2 and current tab 1; with currentIndex 1, select is
     * set and the last saved tab, 1, becomes current.
     */
    public void saveSession(final SessionData data) {
        int size = getTabCount();
        int current = getCurrentIndex();
        int position = 0;

        boolean select = false;

        for (int i = 0; i < size; i++) {
            WebTab tab = getTab(i);
            if (tab != null
                    && tab.isPrivateBrowsing()) {
                if (getCurrentIndex() >= i) {
                    current--;
                    if (i == getCurrentIndex()) {
                        select = true;
                    }
                }
            } else {
                if (shouldSaveTab(tab, data)) {
                    position++;
                } else if (getCurrentIndex() > i) {
                    current--;
                }
            }
        }
        data.setTabCount(position);
        if (select) {
            position--;
        } else {
            // Clamps to the last saved tab when the current one was a skipped normal tab at the
            // end. For example, [A saved, B unsaved] with currentIndex 1 gives current 1 >= 1, so
            // tab 0. With no tab selected, the value stays -1.
            position = (current >= position) ? position - 1 : current;
        }
        data.setCurrentTab(position);
    }

    /**
     * Returns true at once for the tab already current unless forcedReload is set. The outgoing
     * tab loses the broadcast listener and gets resumeWebView and a thumbnail call. A null target
     * leaves no tab current and returns false.
     */
    public boolean switchTab(final WebTab tab, boolean forcedReload) {
        final WebTab currentTab = getTab(currentIndex);
        if (tab != null && currentTab == tab && !forcedReload) {
            return true;
        }
        if (currentTab != null) {
            Logger.i("TabControl", "put previous tab window background");
            currentTab.setStateListener(null);
            currentTab.resumeWebView();
            thumbDelegate.addThumbnail(currentIndex);
        }
        if (null == tab) {
            currentIndex = -1;
            return false;
        }

        // If the tab has no view, bindTab fails and the delegate is handed null.
        KWebView tabView = bindTab(tab, true, false)
                ? tab.getCurrentWebView() : null;
        // currentIndex changes only after binding. restoreSession runs last, after the view is
        // shown and the full-screen state points at it.
        tab.pauseWebView();
        currentIndex = tabs.indexOf(tab);
        delegate.showWebView(tabView);
        delegate.getMainController().getFullScreenStatus()
                .setWebView(tab.getCurrentWebView().getWebView());
        delegate.getMainController().attachFullScreenWebView(tab);
        tab.restoreSession();
        markDirty();
        return true;
    }

    /**
     * Attaching makes the tab report to broadcastListener, and detaching clears that. The method
     * returns false only when the tab has no view.
     */
    public boolean bindTab(final WebTab tab, boolean attachToContainer,
                           boolean resetClient) {
        if (attachToContainer) {
            tab.setStateListener(broadcastListener);
        } else {
            tab.setStateListener(null);
        }
        KWebView webView = tab.getCurrentWebView();
        if (webView == null) {
            return false;
        }
        if (webView != null) {
            // A client is created only when none is set or resetClient asks for one. The same
            // BrowserWebViewClient then serves as both the view client and the data client.
            if (webView.getKWebViewClient() == null || resetClient) {
                BrowserWebViewClient client = new BrowserWebViewClient(
                        delegate.getMainController(), tab);
                webView.setKWebViewClient(client);
                webView.setKWebViewDataClient(client);
            }
            // Replaced on every bind. The page URL is passed as referer unless it equals the
            // download URL, in which case an empty referer is sent. The private flag is taken from
            // the view itself.
            webView.setDownloadListener(new IKDownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent,
                                            String contentDisposition, String mimetype,String contentMd5,long contentLen) {
                    String referer = webView.getUrl();
                    if (url.equals(referer)) {
                        referer = "";
                    }
                    delegate.getMainController().getDownloadHandler()
                            .startDownload(
                                    KApplication.getInstance().getCurrentActivity(), url,
                                    userAgent, contentDisposition, mimetype,
                                    contentLen, referer, webView.isPrivateBrowsing());
                }
            });
        }
        return true;
    }

    public KWebView getCurrentWebView() {
        final WebTab currentTab = getTab(currentIndex);
        return currentTab == null ? null : currentTab.getCurrentWebView();
    }


    /**
     * Sets the index without switching views, so callers must keep it matching the tab actually
     * shown; closeTab uses it to shift the index after an earlier tab is removed.
     */
    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /**
     * The new view's private mode follows MultiWindowController rather than the tab's own flag,
     * and the tab's history is cleared.
     */
    public void rebindTab(final WebTab tab) {
        tab.setWebView(createWebView(null, false, MultiWindowController.isIncognito()));
        tab.clearHistory();
    }

    /**
     * Converts session data into the Bundle layout restoreState reads: numTabs, currentTab and one
     * "webview" + i bundle per tab. The data is rejected with false when the list is empty, its
     * size differs from the count, or current lies outside 0..count-1. Otherwise the result is
     * true whatever restoreState returns.
     */
    public boolean restoreSession(SessionData session) {
        Bundle b = new Bundle();
        int count = session.getTabCount();
        int current = session.getCurrentTab();

        b.putInt("numTabs", count);
        b.putInt("currentTab", current);

        List<SessionTab> tabs = session.getTabs();

        boolean restoreState;
        if (tabs == null || tabs.size() == 0 || tabs.size() != count
                || current < 0 || current >= count) {
            restoreState = false;
        } else {
            // Non-zero means tabs were open before the restore, which stops restoreTab from
            // selecting a tab and from changing the incognito mode.
            restoreTabCount = this.tabs == null ? 0 : this.tabs.size();
            SessionTab currentTab = tabs.get(current);
            if (restoreTabCount == 0 && currentTab != null) {
                //只有第一个tab 需要记录
                MultiWindowController.setIncognito(currentTab.isIncognito());
            }
            Bundle bundle = null;
            for (int i = 0; i < count; i++) {
                SessionTab SessionTab = tabs.get(i);
                if (SessionTab == null) {
                    // A null entry becomes a null bundle, which restoreTab skips without creating
                    // a tab.
                    b.putBundle("webview" + i, null);
                } else {
                    bundle = new Bundle();
                    WebTab.saveToBundle(SessionTab, bundle);
                    b.putBundle("webview" + i, bundle);
                }
            }
            restoreState(b);
            // Reset so that later tab operations are not treated as part of a restore.
            restoreTabCount = 0;
            restoreState = true;
        }

        return restoreState;
    }

    public Bitmap getPlaceholderBitmap() {
        return delegate.getPlaceholder();
    }

    /**
     * 关闭tab
     */
    public void closeTab(int index) {
        final int currentIndex = getCurrentIndex();

        final WebTab tab = getTab(index);

        if (null == tab) {
            return;
        }

        WebTab freshTab;

        if (index == currentIndex) {
            // The neighbour is read before removal: index 0 takes the next tab, and any other
            // index takes the previous one. Closing current tab 2 of [A, B, C] selects B, and
            // closing current tab 0 also selects B, which becomes index 0. The choice goes by
            // position only, private or not.
            freshTab = getTab(index <= 0 ? index + 1 : index - 1);
            removeTab(tab);

            if (null == freshTab) {
                // Without a neighbour, no tab stays current.
                selectTab(null);
            } else {
                // removeTab has already set currentIndex to -1, so switchTab finds no outgoing tab
                // to put back.
                selectTab(freshTab);
                delegate.showTab(freshTab);
            }

        } else {
            removeTab(tab);

            // Removing an earlier tab shifts the current one down: closing 0 while 2 is current
            // makes it 1.
            if (index < currentIndex) {
                setCurrentIndex(currentIndex - 1);
            }
        }
    }

    /**
     * Close the Tab and remove it from the tab list.
     */
    public boolean removeTab(final WebTab tab) {
        if (null == tab) {
            return false;
        }

        // Removing the current tab leaves no tab current, so the caller has to select another one.
        if (getCurrentTab() == tab) {
            currentIndex = -1;
            tab.resumeWebView();
        }
        if (tab.getCurrentWebView() != null) {
            destroyTab(tab);
        }

        tab.detachChildren();
        // The thumbnail index is taken before tabs.remove, because afterwards indexOfTab would
        // return -1. The counter for the tab's own mode is then lowered, and that mode's count is
        // reported, unlike addTab.
        thumbDelegate.removeThumbnail(indexOfTab(tab));
        tabs.remove(tab);

        boolean isPrivate = tab != null ? tab.isPrivateBrowsing() : false;
        if (isPrivate) {
            --privateTabCount;
        } else {
            --normalTabCount;
        }
        int updateTabCount = isPrivate ? privateTabCount : normalTabCount;
        delegate.updateTabCount(updateTabCount);
        markDirty();
        return true;
    }

    public Bitmap getCurrentScreenshot() {
        final KWebView webview = this.getCurrentWebView();
        // Null when no tab is current or the current tab has no view.
        return ((webview != null) ? webview.captureBitmap(null) : null);
    }

    public boolean selectTab(final WebTab tab) {
        // switchTab without forcing, so reselecting the current tab does nothing and returns true.
        return switchTab(tab, false);
    }

    /**
     * Return the current tab's WebView, or null if the tab is showing the
     * home page.
     */
    KWebView getVisibleWebView() {
        final WebTab tab = getTab(currentIndex);
        // A tab on the home page counts as not visible and gives null.
        return ((tab != null && !tab.isHomeOrLastHome()) ? tab.getCurrentWebView() : null);
    }

    public WebTab getCurrentTab() {
        return getTab(currentIndex);
    }

    /**
     * The last tab in the list of the given mode (private or normal), or null if there is none.
     */
    public WebTab getLastTab(boolean isPrivate) {
        for (int i = tabs.size() - 1; i >= 0; i--) {
            if (tabs.get(i).isPrivateBrowsing() == isPrivate) {
                return tabs.get(i);
            }
        }
        return null;
    }

    public void resetTabToHome(final WebTab tab) {
        if (tab != null) {
            // The loading view is released before the state switches to the home page.
            tab.releaseLoadingWebView();
            tab.setTabState(WebTab.TabState.STATE_HOME_PAGE);
            markDirty();
        }
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean setTabToWebPage(final WebTab tab) {
        if (tab == null) {
            return false;
        }
        tab.setTabState(WebTab.TabState.STATE_WEB_PAGE);
        markDirty();
        return true;
    }

    /**
     * Destroy all tabs and stop listening for notifications.
     */
    void clearAllTabs() {
        // Every tab's view is destroyed before the list is cleared. The counters and thumbnails
        // are then reset to match, and the constructor's notification registration is removed.
        for (WebTab tab : tabs) {
            destroyTab(tab);
        }
        tabs.clear();
        normalTabCount = 0;
        privateTabCount = 0;
        thumbDelegate.clearThumbnails();

        markDirty();
        NotificationService.getInstance().removeListener(NotificationService.CHANNEL_ONE, this);
    }

    public int getTabCount() {
        return tabs.size();
    }

    public int getNormalTabCount() {
        return normalTabCount;
    }

    public int getPrivateTabCount() {
        return privateTabCount;
    }

    /**
     * Tears down the current view's resources and turns JavaScript off on it; System.gc only
     * requests a collection.
     */
    void freeWebViewCache() {
        Logger.d("TabControl", "Free WebView cache");
        final KWebView webview = getCurrentWebView();
        if (webview != null) {
            webview.onDestroyView();
            webview.setJavaScriptEnabled(false);
        }
        System.gc();
    }

    public void markDirty() {
        pendingUpdate = true;
    }

    public void clearDirty() {
        pendingUpdate = false;
    }

    public boolean isDirty() {
        return pendingUpdate;
    }

    @Override
    public void notify(final int channel, final Object operation, Object date) {
        if (channel == NotificationService.CHANNEL_ONE) {
            boolean loading = (Boolean) operation;
            KWebView webView = getCurrentWebView();
            if (webView != null) {
                webView.setNightMode(loading, true);
            }
            for (int i = 0; i < tabs.size(); ++i) {
                if (i != currentIndex) {
                    tabs.get(i).getCurrentWebView().setNightMode(loading, false);
                }
            }
        }
    }
}
