/*
 * Manages a tab as a row of web views, one per navigation hop, with currentIndex marking the view
 * shown and later entries forming forward history. Views are held by soft references, and when one
 * is reclaimed, restoreCurrentView rebuilds it from the Bundle that view last reported through
 * onExtraEvent. Listeners, the data client and JavaScript interfaces are recorded here and
 * replayed onto each new view, while settings go through WebSettingsDelegate over the same list.
 * Back and forward try the current view's own history first, then switch views through the
 * flipper. saveState and restoreState write and read the whole row as one Bundle.
 */
package com.drarivik.browser.core.kandroidwebview;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import com.drarivik.browser.MainController;
import com.drarivik.browser.ad.AdWebViewHandler;
import com.drarivik.browser.base.ReflectionHelper;
import com.drarivik.browser.core.apis.AbstractKWebView;
import com.drarivik.browser.core.apis.IKDownloadListener;
import com.drarivik.browser.core.apis.IKOnScrollChangedListener;
import com.drarivik.browser.core.apis.IKWebViewClient;
import com.drarivik.browser.core.apis.IKWebViewDataClient;
import com.drarivik.browser.IntentHelper;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.utils.AssureUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.chromium.base.ThreadUtils;

public class WebViewTabManager implements QuickWebViewCallBack {
    /**
     * A view's position in this list equals the index it was given through setIndex. A null
     * referent marks a view that was reclaimed or has not been rebuilt yet.
     */
    LinkedList<SoftReference<ElementWebView>> webViews = new LinkedList<SoftReference<ElementWebView>>();
    /**
     * Keyed by view index. Filled by onExtraEvent and restoreState, and read both when rebuilding
     * a reclaimed view and when saving views that are not current.
     */
    HashMap<Integer, Bundle> savedStates = new HashMap<Integer, Bundle>();
    private WebSettingsDelegate webSettings;
    int currentIndex = 0;
    private final KAndroidWebViewFlipper flipper;
    private final ElementWebViewDelegate currentViewHolder;
    private final WebViewFactory viewFactory;
    /**
     * Name-to-object map, so every interface added so far is attached to views created later.
     * Adding the same name again replaces its object.
     */
    private HashMap<String, Object> javascriptInterfaces = new HashMap<String, Object>();
    private Context context;
    private View.OnCreateContextMenuListener contextMenuListener;
    private View.OnLongClickListener longClickListener;
    private IKWebViewClient webViewClient;
    private IKOnScrollChangedListener scrollChangedListener;
    private IKWebViewDataClient dataClient;
    private ElementWebView.IKOnTouchEventListener touchEventListener;
    private IKDownloadListener downloadListener;
    private MainController mainController;
    private FullScreenStatus fullScreenStatus;

    /**
     * The first view is built and registered before the holder and the settings delegate exist, so
     * setupWebView skips applySettingsTo for it because webSettings is still null. The controller
     * and full-screen status are captured only once. If the activity is not ready yet they stay
     * null, and every full-screen step below is skipped.
     */
    public WebViewTabManager(Context context, WebViewFactory factory, AbstractKWebView.WebViewConfig config) {
        this.context = context;
        this.viewFactory = factory;
        ElementWebView browser;
        // An enabled config takes a brand-new view from newWebView; otherwise a preloaded view is
        // taken from the factory.
        if (config.isEnabled()) {
            browser = createPrivateWebView();
        } else {
            browser = createWebView();
        }
        flipper = new KAndroidWebViewFlipper(context);
        flipper.addView(browser);
        currentViewHolder = new ElementWebViewDelegate(browser);
        webSettings = new WebSettingsDelegate(webViews, currentViewHolder);
        setPrivateMode(config.isFullscreen());

        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null) {
            mainController = BrowserActivity.getInstance().getMainController();
        }
        if (null != mainController && mainController.getFullScreenStatus() != null) {
            fullScreenStatus = mainController.getFullScreenStatus();
        }
    }

    /**
     * Index 3 gives the fixed prefix followed by "3", so each view has its own Bundle key.
     */
    public static String saveStateKey(int i) {
        return "liebao_save_state_tag" + i;
    }

    private Bundle getSavedState(int i) {
        return savedStates.get(new Integer(i));
    }

    /**
     * The user agent is tagged first and then, once a settings delegate exists, overwritten by
     * applySettingsTo with the held view's string. addWebView drops forward views before appending
     * this one.
     */
    private void setupWebView(ElementWebView browser) {
        WebSettingsDelegate.appendUserAgentTag(context, browser);
        browser.setTabCallBack(this);
        applyListeners(browser);
        addWebView(browser);
        if (null != webSettings) {
            webSettings.applySettingsTo(browser);
        }
    }

    /**
     * Only a real, different web address counts. Empty strings, about:blank, text that does not
     * match Patterns.WEB_URL, and the URL already loaded all return false, so reloading the
     * current page keeps the forward views.
     */
    private boolean isNavigableUrl(String url) {
        return !TextUtils.isEmpty(url) && !TextUtils.equals("about:blank", url) && Patterns.WEB_URL.matcher(url).matches()
                && !TextUtils.equals(currentViewHolder.getUrl(), url);
    }

    /**
     * Attaches only the listeners that have been set; null fields are skipped, so the view keeps
     * its own defaults for those. Adapters are created per view, so no two views share a wrapper
     * instance.
     */
    private void applyListeners(ElementWebView browser) {
        if (null != webViewClient) {
            browser.setKWebViewClient(webViewClient);
        }
        if (null != dataClient) {
            browser.setWebChromeClient(new WebChromeClientAdapter(dataClient));
        }
        if (null != downloadListener) {
            browser.setDownloadListener(new DownloadListenerAdapter(downloadListener));
        }
        if (null != contextMenuListener) {
            browser.setOnCreateContextMenuListener(contextMenuListener);
        }
        if (null != longClickListener) {
            browser.setOnLongClickListener(longClickListener);
        }
        if (null != touchEventListener) {
            browser.setOnTouchEventListener(touchEventListener);
        }
        if (null != scrollChangedListener) {
            browser.setOnScrollChangedListener(scrollChangedListener);
        }
        for (String name : javascriptInterfaces.keySet()) {
            browser.addJavascriptInterface(javascriptInterfaces.get(name), name);
        }
    }

    /**
     * Truncates first so the new view lands right after the current one. Example: with four views
     * and currentIndex 1, indexes 2 and 3 are destroyed, two views remain, and the new view gets
     * index 2.
     */
    private void addWebView(ElementWebView browser) {
        releaseForwardViews();
        webViews.add(new SoftReference<ElementWebView>(browser));
        browser.setIndex(webViews.size() - 1);
    }

    private ElementWebView createWebView() {
        ElementWebView browser = viewFactory.takePreloadedWebView();
        setupWebView(browser);
        return browser;
    }

    private ElementWebView createPrivateWebView() {
        ElementWebView browser = viewFactory.newWebView();
        setupWebView(browser);
        return browser;
    }

    /**
     * Iterate over the list of views, destroying and removing any WebView whose index is
     * greater than the current index.
     */
    private void releaseForwardViews() {
        // Removal goes through the iterator, which avoids a ConcurrentModificationException.
        // Cleared references are removed without a destroy call.
        Iterator<SoftReference<ElementWebView>> i = webViews.iterator();
        int index = 0;
        while (i.hasNext()) {
            SoftReference<ElementWebView> webViewRef = i.next();
            if (index > currentIndex) {
                ElementWebView browser = webViewRef.get();
                if (null != browser) {
                    browser.destroy();
                }
                i.remove();
            }
            index++;
        }
    }

    /**
     * Does nothing at the first view. Assumes BrowserActivity.getInstance() and its controller are
     * non-null. The ad panel is rebound and resized to the restored view before the view is
     * enqueued on the flipper with Direction.Previous.
     */
    private void goBack() {
        if (currentIndex == 0) {
            return;
        }
        currentIndex--;
        restoreCurrentView();

        AdWebViewHandler ad = BrowserActivity.getInstance().getMainController().getAdPanel();
        ad.setWebView(currentViewHolder.getWebView());
        ad.resizeWebViewToFit();

        flipper.enqueueView(currentViewHolder.getWebView(), KAndroidWebViewFlipper.Direction.Previous);
    }

    private void restoreCurrentView() {
        // Either reuses the live view at currentIndex or rebuilds it. getSavedState may return
        // null when that view never reported its state.
        SoftReference<ElementWebView> brofileRef = webViews.get(currentIndex);

        ElementWebView backView = brofileRef.get();
        boolean isWebViewAlive = false;

        if (null == backView) {
            backView = createRestoredView();
            backView.restoreState(getSavedState(currentIndex));
        } else {
            isWebViewAlive = true;
        }

        currentViewHolder.replaceWebView(backView);

        // Only a view that survived is re-notified: the data client receives its title again, and
        // page scripts are run on it. A rebuilt view gets neither.
        if (isWebViewAlive) {
            if (null != dataClient) {
                dataClient.onReceivedTitle(currentViewHolder.getTitle());
            }
            currentViewHolder.loadUrl("javascript:if(window.__ks_onfind_video != undefined){postVideoFound(__ks_onfind_video);}");
            if (!TextUtils.isEmpty(currentViewHolder.getUrl()) && currentViewHolder.getUrl().contains("v.m.browser.example/detail.php")) {
                currentViewHolder.loadUrl("javascript:if(typeof TSID != undefined){__kstvs_callback_history_change();}");
            }
        }
    }

    /**
     * Replaces the slot at currentIndex instead of appending, so no forward views are dropped and
     * the other indexes stay valid. Unlike setupWebView, it neither tags the user agent nor calls
     * applySettingsTo.
     */
    private ElementWebView createRestoredView() {
        ElementWebView newBack = viewFactory.newWebView();
        newBack.setIndex(currentIndex);
        newBack.setTabCallBack(this);
        applyListeners(newBack);
        webViews.set(currentIndex, new SoftReference<ElementWebView>(newBack));
        return newBack;
    }

    /**
     * Does nothing at the last view. Unlike goBack, it rebinds the ad panel but does not resize
     * it.
     */
    private void goForward() {
        if ((currentIndex + 1) >= webViews.size()) {
            return;
        }
        currentIndex++;
        restoreCurrentView();
        BrowserActivity.getInstance().getMainController().getAdPanel().setWebView(currentViewHolder.getWebView());
        flipper.enqueueView(currentViewHolder.getWebView(), KAndroidWebViewFlipper.Direction.Next);
    }

    /**
     * Only the current view's state is captured fresh; the others come from savedStates, which may
     * hold null for an index that never reported. Example: three views with currentIndex 1 write
     * the index, a size of 3, and keys for 0, 1 and 2, where key 1 holds the live state.
     */
    public WebBackForwardList saveState(Bundle outState) {
        outState.putInt("liebao_cur_webview_index", currentIndex);
        outState.putInt("liebao_webview_size", webViews.size());
        Bundle currentStateBundle = new Bundle();
        WebBackForwardList currentBackForwardList = currentViewHolder.saveState(currentStateBundle);
        outState.putBundle(saveStateKey(currentIndex), currentStateBundle);

        for (int i = 0; i < webViews.size(); i++) {
            if (i != currentIndex) {
                outState.putBundle(saveStateKey(i), savedStates.get(new Integer(i)));
            }
        }
        return currentBackForwardList;
    }

    public WebSettingsDelegate getWebSettings() {
        return webSettings;
    }

    @Override
    public void onExtraEvent(int index, Bundle bundle) {
        // A later bundle for the same index replaces the earlier one.
        savedStates.put(new Integer(index), bundle);

    }

    /**
     * Each of these setters stores the listener for views created later and also applies it to the
     * current view at once.
     */
    public void setContextMenuListener(View.OnCreateContextMenuListener listener) {
        contextMenuListener = listener;
        currentViewHolder.setOnCreateContextMenuListener(listener);
    }

    public void setLongClickListener(View.OnLongClickListener listener) {
        longClickListener = listener;
        currentViewHolder.setOnLongClickListener(listener);
    }

    /**
     * Unlike the other setters, this applies only to the current view and is not stored, so views
     * created later get no find listener. It returns quietly when no view is held.
     */
    public void setFindListener(WebView.FindListener listener) {
        if (null == currentViewHolder || null == currentViewHolder.getWebView()) {
            return;
        }
        currentViewHolder.getWebView().setFindListener(listener);
    }

    public void setDownloadListener(IKDownloadListener listener) {
        currentViewHolder.setDownloadListener(new DownloadListenerAdapter(listener));
        downloadListener = listener;
    }

    public void setScrollChangedListener(IKOnScrollChangedListener listener) {
        scrollChangedListener = listener;
        currentViewHolder.setScrollChangedListener(listener);
    }

    public void setWebViewClient(IKWebViewClient client) {
        currentViewHolder.setWebViewClient(client);
        webViewClient = client;
    }

    public void setDataClient(IKWebViewDataClient client) {
        currentViewHolder.setChromeClient(new WebChromeClientAdapter(client));
        dataClient = client;
    }

    public void setTouchEventListener(ElementWebView.IKOnTouchEventListener listener) {
        touchEventListener = listener;
        currentViewHolder.setTouchEventListener(listener);
    }

    @Override
    public void onWebViewReady(ElementWebView browser) {
        // Ignored unless the signalling view is the one shown; in that case the tab steps back one
        // view.
        if (browser == currentViewHolder.getWebView()) {
            goBack();
        }
    }

    public void addJavascriptInterface(Object sdk, String name) {
        javascriptInterfaces.put(name, sdk);
        currentViewHolder.addJavascriptInterface(sdk, name);
    }

    public void loadUrl(String url) {
        // Forward views are destroyed only when the URL is new and navigable.
        if (isNavigableUrl(url)) {
            releaseForwardViews();
        }
        BrowserActivity.getInstance().getMainController().getAdPanel().setWebView(currentViewHolder.getWebView());
        currentViewHolder.loadUrl(url);
    }

    @Override
    public void onNavigationEvent(final String url, int index) {

        // A navigation from the current view or a later index opens a new view after the current
        // one, moves onto it and loads the URL there. Example: with one view, currentIndex 0 and
        // index 0, createWebView appends index 1 and goForward sets currentIndex to 1. An event
        // from the view just before the current one loads the URL in the current view, and any
        // other index loads nothing.
        if (index >= currentIndex) {
            createWebView();
            goForward();
            currentViewHolder.loadUrl(url);
        } else if (index == (currentIndex - 1)) {
            currentViewHolder.loadUrl(url);
        }

        // Full-screen handling is pointed at whichever view is now shown.
        if (fullScreenStatus != null && currentViewHolder.getWebView() != null){
            fullScreenStatus.setWebView(currentViewHolder.getWebView());
        }

    }

    /**
     * Unlike loadUrl, this never drops forward views.
     */
    public void loadUrlWithHeaders(String url, Map<String, String> headers) {
        BrowserActivity.getInstance().getMainController().getAdPanel().setWebView(currentViewHolder.getWebView());
        currentViewHolder.loadUrlWithHeaders(url, headers);
    }

    public void setPrivateMode(boolean privateMode) {
        webSettings.setPrivateBrowsingMode(privateMode);
    }

    /**
     * Expects the Bundle layout that saveState writes. Missing keys read as 0, so an empty Bundle
     * leaves an empty list and returns null. Existing entries are discarded and replaced with
     * empty placeholders. Only the current view is built now; the others are rebuilt from
     * savedStates when navigation reaches them.
     */
    public WebBackForwardList restoreState(Bundle inState) {
        currentIndex = inState.getInt("liebao_cur_webview_index");
        int size = inState.getInt("liebao_webview_size");
        webViews.clear();
        WebBackForwardList currentBackForwardList = null;
        for (int i = 0; i < size; i++) {
            webViews.add(new SoftReference<ElementWebView>(null));
            Bundle savedState = inState.getBundle(saveStateKey(i));
            savedStates.put(new Integer(i), savedState);
            // createRestoredView uses currentIndex, which was read above, so it fills the matching
            // placeholder.
            if (i == currentIndex) {
                ElementWebView browser = createRestoredView();
                currentViewHolder.attachWebView(browser);
                currentBackForwardList = currentViewHolder.restoreState(savedState);
                flipper.enqueueView(currentViewHolder.getWebView(), KAndroidWebViewFlipper.Direction.Next);
            }
        }
        return currentBackForwardList;
    }

    public KAndroidWebViewFlipper getFlipper() {
        return flipper;
    }

    public ElementWebViewDelegate getCurrentViewHolder() {
        return currentViewHolder;
    }

    public boolean canGoBack() {
        // True when the shown view has its own history or an earlier view exists.
        return currentViewHolder.canGoBack() || currentIndex != 0;
    }

    public boolean canGoForward() {
        // The size check matters for an empty list: there currentIndex 0 would differ from -1 and
        // wrongly report true.
        return currentViewHolder.canGoForward() || (webViews.size() != 0 && currentIndex != webViews.size() - 1);
    }

    public IKWebViewClient getWebViewClient() {
        return webViewClient;
    }

    public void onBackPressed() {
        // Must run on the UI thread. The view's own history is used before switching to the
        // previous view.
        AssureUtils.assureTrue(ThreadUtils.runningOnUiThread());
        if (currentViewHolder.canGoBack()) {
            currentViewHolder.goBack();
        } else {
            goBack();
        }
        // Runs after every back press, whether or not anything moved.
        if (fullScreenStatus != null) {
            fullScreenStatus.tempExitFullScreen(true, true);
        }
    }

    public void onForwardPressed() {
        if (currentViewHolder.canGoForward()) {
            currentViewHolder.goForward();
        } else if (currentIndex != (webViews.size() - 1)) {
            goForward();
        }
    }

    public void onPause() {
        currentViewHolder.onPause();
        // Full screen is toggled only when the launch intent was not handled and is not one
        // IntentHelper.isDrarivikIntent accepts.
        if (fullScreenStatus != null && mainController != null && !mainController.isIntentHandled() && !IntentHelper.isDrarivikIntent(mainController.getActivity().getIntent())) {
            fullScreenStatus.toggleFullScreen();
        }

    }

    public void onResume() {
        currentViewHolder.onResume();
    }

    public void clearHistory() {
        currentViewHolder.clearHistory();
    }

    public void onDestroy() {
        // Each live view is dropped from the recycler, has its callbacks cleared and is then
        // destroyed. Reclaimed entries are skipped.
        for (SoftReference<ElementWebView> softReference : webViews) {
            ElementWebView webView = softReference.get();
            if (webView != null) {
                WebViewRecycler.getInstance().removeView(webView);
                ReflectionHelper.clearWebViewCallbacks(webView);
                webView.destroy();
            }
        }
    }

    public boolean isPrivateMode() {
        // Read from the current view's settings through the delegate.
        return webSettings.isPrivateBrowsing();
    }
}
