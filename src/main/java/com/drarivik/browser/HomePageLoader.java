/*
 * Keeps one shared instance that tracks network state as a NetworkStateObserver listener, measures
 * layout sizes from the activity, and hands a fully loaded home web view to the current tab
 * through attachWebView. On handoff it shows the last queued geolocation request as an infobar,
 * records the home URL in history unless the tab is private, and schedules resolveWebView.
 * handlePendingLoad combines network availability with the pendingLoad flag and is consulted by
 * shouldRedirectToGoogle. initWithActivity is expected to run first, so the listener is registered
 * and the sizes are measured before use.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.GeolocationPermissions;

import com.armorfly.premium.R;
import com.drarivik.browser.android.provider.HistoryProvider;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.handler.GeolocationHandler;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.utils.DeviceUtils;

import java.util.ArrayList;

import org.chromium.base.ThreadUtils;

public class HomePageLoader implements GeolocationHandler.GeolocationHandlerListener,
        NetworkStateObserver.NetworkStateListener {

    /**
     * Delay in milliseconds before attachWebView's scheduled resolveWebView runs.
     */
    private int loadDelayMs = 5001;
    /**
     * getInstance creates this on its first call, without any locking.
     */
    private static HomePageLoader instance = null;
    private KWebView webView = null;
    private PrefetchJsBridge tabHelper = null;
    private boolean pendingLoad = false;
    /**
     * Starts true, so the network counts as available until onNetworkChanged reports otherwise.
     */
    private boolean networkAvailable = true;
    /**
     * Each entry is read as {origin String, GeolocationPermissions.Callback}; showPendingInfobar
     * only looks at the last one.
     */
    private ArrayList<Object[]> pendingPermissions = new ArrayList<Object[]>();
    /**
     * Set once the view has been handed out; after that attachWebView returns null.
     */
    private boolean homeLoaded = false;

    private int addressBarHeight = 0;
    private int toolbarHeight = 0;
    private int screenWidth = 0;
    private int contentHeight = 0;


    public static HomePageLoader getInstance(){
        if (instance == null){
            instance = new HomePageLoader();
        }
        return instance;
    }

    private HomePageLoader(){
    }

    /**
     * A zero addressBarHeight marks "not measured yet", so this runs once. contentHeight is the
     * screen height minus both bars, e.g. 1920 - 144 - 144 = 1632 px.
     */
    private void measureLayout(Activity activity){
        if (addressBarHeight == 0 && activity != null) {
            addressBarHeight = (int) (activity.getResources().getDimension(R.dimen.home_address_height));
            toolbarHeight = (int) (activity.getResources().getDimension(R.dimen.homepage_toolbar_height));

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            contentHeight = dm.heightPixels - addressBarHeight - toolbarHeight;
        }
    }

    private KWebView resolveWebView(KTabController tabController){
        return null;
    }

    public static boolean shouldRedirectToGoogle(final String url,final String realType){
        return "http://www.google.com/".contains(url) && !"http://www.google.com/".equals(realType)
                && !getInstance().handlePendingLoad();
    }

    @Override
    public void onNetworkChanged(NetworkInfo info) {
        // A null info means no network. CONNECTED and CONNECTING count as available and
        // DISCONNECTED and DISCONNECTING as unavailable; any other state, such as SUSPENDED or
        // UNKNOWN, counts as available.
        if (info == null){
            networkAvailable = false;
        }else {
            if (info.getState() == NetworkInfo.State.CONNECTED
                    || info.getState() == NetworkInfo.State.CONNECTING) {
                networkAvailable = true;
            } else if (info.getState() == NetworkInfo.State.DISCONNECTED
                    || info.getState() == NetworkInfo.State.DISCONNECTING) {
                networkAvailable = false;
            } else {
                networkAvailable = true;
            }
        }
    }

    public void initWithActivity(final KTabController tabController,
            Activity activity) {
        // Runs resolveWebView one second later on the UI thread, then registers for network
        // changes and measures the layout.
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                resolveWebView(tabController);
            }
        }, 1000);

        NetworkStateObserver.addListener(this);
        measureLayout(activity);
    }

    /**
     * There are three outcomes. If the network is up, a load is pending and a view exists, it
     * reloads, clears the flag and returns false. Otherwise, while a load is pending or the
     * network is down, it returns true. In every other case it returns false. So true means the
     * load cannot go ahead yet.
     */
    protected boolean handlePendingLoad() {
        boolean pendingLoadFinished = false;

        if (networkAvailable && pendingLoad && webView != null) {
            webView.loadUrlOrReload(null);
            pendingLoad = false;
            pendingLoadFinished = false;
        } else if (pendingLoad || !networkAvailable) {
            pendingLoadFinished = true;
        } else {
            pendingLoadFinished = false;
        }

        return pendingLoadFinished;
    }

    public KWebView attachWebView(final KTabController tabController) {

        // Hands out the view only when one exists, has not been handed out yet and has reached
        // 100% progress; otherwise the caller gets null.
        if (webView == null || homeLoaded || webView.getProgress() < 100) {
            return null;
        }

        // On API 17 and above the bridge is bound to the current tab and stored as that tab's tag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            tabHelper.setKTab(tabController.getCurrentTab());
            tabController.getCurrentTab().setTag(tabHelper);
        }
        pendingLoad = false;

        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                resolveWebView(tabController);
            }
        }, loadDelayMs);

        // Runs before the resume and the user-agent change; it shows any pending infobar and
        // records history.
        applyPendingState(tabController);
        webView.onResumeView();
        // When enabled, appends a fixed suffix and the app version name to the default user agent.
        if(DeviceUtils.isUserAgentSuffixEnabled()){
            webView.getSettings().setUserAgentString(
                    UrlEntity.getUserAgent() + " ACHEETAHI/" + AppEnvUtils.getVersionName());
        }
        homeLoaded = true;
        return webView;
    }

    private void applyPendingState(KTabController tabController){
        // handle pending infobar, one only
        showPendingInfobar();
        recordHomeUrl(tabController);
    }

    // show tip infobar
    private void showPendingInfobar() {
        // Only the last request is considered. A null entry, or one with fewer than two elements,
        // returns early and stays in the list.
        if (pendingPermissions.isEmpty() == false) {
            int index = pendingPermissions.size() - 1;
            // one only, check the last
            Object[] pendingRequest = pendingPermissions.get(index);
            if (pendingRequest == null || pendingRequest.length < 2) {
                return;
            }
            String origin = (String) pendingRequest[0];
            GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) pendingRequest[1];
            if (origin != null && callback != null) {

                // set infobar content
                if (webView != null) {
                    GeolocationHandler geolocation = new GeolocationHandler(
                            callback, origin, webView.getContext(), this);

                    InfoBar infobar = geolocation.getInfoBar();
                    if (infobar == null) {
                        return;
                    }
                    // SecuritySiteTip infobars go to the top container and all other types go to
                    // the bottom one.
                    if (infobar.getType() == InfoBar.InfoBarType.SecuritySiteTip) {
                        webView.getInfobarContainer().addInfoBar(infobar);
                    } else {
                        webView.getBottomInfobarContainer().addInfoBar(infobar);
                    }
                }
                // The request is removed whenever origin and callback are non-null, even if no
                // webView was present to show it.
                pendingPermissions.remove(index);
            }
        }
    }

    private void recordHomeUrl(KTabController tabController) {
        String originalUrl = webView.getOriginalUrl();
        WebTab tab = tabController.getCurrentTab();
        // Skips an empty original URL and private tabs; a null tab counts as not private. It
        // updates the icon and title under the original URL, but marks the Google home URL as
        // visited in both the content provider and the engine's visited set.
        if (!TextUtils.isEmpty(originalUrl)
                && (tab == null || !tab.isPrivateBrowsing())) {
            BrowserEngine.getInstance().getManagers().getHistory()
                    .updateIcon(null, originalUrl, webView.getPageData(originalUrl), null, null);
            BrowserEngine.getInstance().getManagers().getHistory()
                    .updateTitle(webView.getTitle(), originalUrl, null, null);
            HistoryProvider.updateVisitedHistory(webView.getContext().getContentResolver(),
                    "http://www.google.com/", true);
            BrowserEngine.getInstance().getCoreEnv().getVisitedHistory()
                    .add("http://www.google.com/");
        }
    }

    @Override
    public void onHandled() {
        // Once the shown request has been handled, every queued request is dropped, not only the
        // one shown.
        pendingPermissions.clear();
    }
}
