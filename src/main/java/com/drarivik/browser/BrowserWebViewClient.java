/*
 * Turns the web engine's callbacks for one browser tab into browser behavior: page-load lifecycle,
 * progress, history recording, dialogs, popups, external app intents, ad blocking and error pages.
 * Each instance is bound at construction to a single WebTab and the MainController, so every
 * callback reads or updates that tab's state and hands UI work to the controller. A small state
 * machine in navState records whether a load has started, been redirected or finished, and
 * onPageStarted uses it to decide whether to reset the progress bar. The cached error page, the
 * redirectGuard counter and the enabled switch are static, so all instances share them. Progress,
 * title and history callbacks all pass through recordPageVisit, updateHistoryState and
 * injectReadyScript, each of which acts only once its URL matches the tab's loading URL.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.net.WebAddress;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.armorfly.premium.R;
import com.drarivik.base.ui.ObjectFileStore;
import com.drarivik.browser.android.provider.HistoryProvider;
import com.drarivik.browser.content.widget.infobar.InfoBarContainer;
import com.drarivik.browser.core.apis.IKCookieManager;
import com.drarivik.browser.core.apis.IKCreateWindowParams;
import com.drarivik.browser.core.apis.IKHttpAuthHandler;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.apis.IKWebViewDataClient;
import com.drarivik.browser.core.glue.CreateWindowParamsImpl;
import com.drarivik.browser.core.glue.EmptyBackForwardListClient;
import com.drarivik.browser.core.glue.EmptyWebViewClient;
import com.drarivik.browser.core.glue.Js2JavaBridge;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.core.glue.NightModeInjector;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.http.NetworkStateObserver;
import com.drarivik.browser.launch.LaunchState;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserAgentManager;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.redirect.RedirectGuard;
import com.drarivik.browser.screen.TranslateHelper;
import com.drarivik.browser.stats.VisitUrlStats;
import com.drarivik.browser.ui.smart.widget.SmartDialog;
import com.drarivik.browser.utils.AssetsUtil;
import com.drarivik.browser.utils.DeviceTypeChecker;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.NetworkUtils;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.browser.utils.VideoUtils;
import com.drarivik.browser.view.impl.HttpAuthenticationDialog;
import com.drarivik.browser.webui_interface.ScriptBindDispatch;
import com.drarivik.debug.DebugLog;
import com.drarivik.safe.SafeService;
import com.drarivik.safe.SslErrorChecker;

import java.lang.ref.SoftReference;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import ks.cm.antivirus.privatebrowsing.adblock2.PBAdBlocker;

import org.chromium.base.ThreadUtils;

/**
 * Extends EmptyWebViewClient, so any callback not overridden here keeps that class's behavior, and
 * implements IKWebViewDataClient for the data-facing callbacks the engine delivers.
 */
public class BrowserWebViewClient extends EmptyWebViewClient implements IKWebViewDataClient {

    /**
     * The state moves in a fixed way. It starts at URL_UN_REDIRECT, and onReceivedError and
     * doUpdateVisitedHistory set it back there. onPageStarted sets ON_PAGE_STARTED for a
     * foreground tab. shouldOverrideUrl moves it to URL_REDIRECTED only from ON_PAGE_STARTED.
     * onPageFinished sets ON_PAGE_FINISHED. In URL_REDIRECTED, the next onPageStarted leaves the
     * progress bar where it is instead of resetting it.
     */
    private enum NavState {URL_UN_REDIRECT, ON_PAGE_STARTED, URL_REDIRECTED, ON_PAGE_FINISHED}

    private static final Pattern URL_PATTERN =
            Pattern.compile("(?i)((?:http|https|file):\\/\\/|(?:inline|data|about|javascript):)(.*)");
    private static final String[] LOCAL_SCHEMES = new String[]{"file"};
    private final MainController mainController;
    private final IKCookieManager cookieManager;
    private final WebTab tab;
    /**
     * When this is non-null at the next onPageStarted, that method removes it from the WebView's
     * pending callbacks and clears it.
     */
    private Runnable lastPopupRunnable = null;
    /**
     * Set through setUrlLoadListener and may be null; shouldOverrideUrl notifies it just before
     * letting the engine load a URL that matches URL_PATTERN itself.
     */
    private KWebView.UrlLoadListener urlLoadListener;
    /**
     * Holds the dialog only while it is showing; both of its listeners set this back to null after
     * answering the handler.
     */
    private HttpAuthenticationDialog authDialog;
    private NavState navState = NavState.URL_UN_REDIRECT;
    /**
     * Reply messages for a pending form resubmission. A non-null dontResendMessage means the
     * dialog is up. Both fields are cleared together after one of them is sent, so each pair is
     * answered only once.
     */
    private Message resendMessage;
    private Message dontResendMessage;

    /**
     * Installs an empty anonymous back-forward list client on the tab and takes the cookie manager
     * from the engine's global environment; onProgressChanged uses it to drop expired cookies.
     */
    public BrowserWebViewClient(MainController controller, WebTab tab) {
        mainController = controller;
        this.tab = tab;
        tab.setBackForwardListClient(new EmptyBackForwardListClient() {
        });
        cookieManager = BrowserEngine.getInstance().getCoreEnv().getCookieManager();
    }

    /**
     * Serves a popup request by creating a new tab through a controller command and giving that
     * tab's WebView to the engine's transport. The message's obj must be a
     * WebView.WebViewTransport. setWebView has to run before sendToTarget, because sending the
     * message is what tells the engine the target WebView is ready to load into.
     */
    private void createWindowTransport(boolean isDialog, IKCreateWindowParams params) {
        WebView.WebViewTransport transport =
                (WebView.WebViewTransport) params.getMessage().obj;

        KTabController.TabCreateOptions options =
                new KTabController.TabCreateOptions().addFlags(-2147483640);

        mainController.dispatchCommand(8, options);
        transport.setWebView(options.getTab().getCurrentWebView().getWebView());
        params.getMessage().sendToTarget();
    }

    @Override
    public void onPageCommitVisible(String url) {
    }

    /**
     * Looks at what was tapped to decide whether a new-window request can be served without
     * creating a window, and returns true when it was handled here. It only acts on KitKat and
     * later; on older releases it always returns false. An email hit becomes a mailto: view
     * intent, and the result depends on whether the controller could launch it.
     */
    private boolean handleHitTest(WebView view) {
        if (DeviceTypeChecker.isKitKatOrLater()) {
            final WebView.HitTestResult hitTestResult = view.getHitTestResult();
            if (hitTestResult == null) {
                return false;
            }
            if (hitTestResult.getType() == WebView.HitTestResult.EMAIL_TYPE) {
                final String url = hitTestResult.getExtra();
                Intent mailTo = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + url));
                if (mainController.launchIntent(mailTo, -1)) {
                    return true;
                } else {
                    return false;
                }
            }
            String url = hitTestResult.getExtra();
            // Returns false, so normal window creation goes ahead, when the hit is not a link with
            // a non-empty URL and the tab's safety state is a safe level or equals 2. A link with
            // a URL, or a tab in any other safety state, goes on to the checks below.
            if (!(hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE && !TextUtils
                    .isEmpty(url))
                    && (SafeService.isSafeLevel(tab.getSafetyState().getSafeState())
                    || tab.getSafetyState().getSafeState() == 2)) {
                return false;
            }
            // A link that VideoUtils can download is consumed here. For any other hit, a blocked
            // host returns false so the window is created as usual.
            if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE &&
                    VideoUtils.downloadVideoIfSupported(url, view.getUrl(),
                            view.getSettings().getUserAgentString())) {
                return true;
            } else {
                if (isBlockedHost(url)) {
                    return false;
                }
                // A store-app link is handed to the store app; if that fails, the checks below
                // continue.
                if (GooglePlayUrlHelper.isGooglePlayAppsUrl(url)) {
                    if (GooglePlayUrlHelper.openInGooglePlay(mainController.getContext(),
                            url)) {
                        return true;
                    }
                }

                if (!TextUtils.isEmpty(url) &&
                        (url.startsWith(view.getOriginalUrl()) ||
                                url.startsWith(view.getUrl()))) {
                    return false;
                }


                // Every other link opens in a new tab and counts as handled.
                mainController.openTab(url, 0, 0, 8, false);
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces any previous dialog reference. OK passes the typed credentials to the handler and
     * Cancel cancels it, so the handler gets exactly one answer and the field is cleared
     * afterwards.
     */
    private void showAuthDialog(final IKHttpAuthHandler handler, final String host,
                                final String realm) {
        authDialog = new HttpAuthenticationDialog(mainController.getContext(), host, realm);
        authDialog.setOkListener(new HttpAuthenticationDialog.OkListener() {
            @Override
            public void onOk(String host, String realm, String username, String password) {
                handler.proceed(username, password);
                authDialog = null;
            }
        });

        authDialog.setCancelListener(new HttpAuthenticationDialog.CancelListener() {
            @Override
            public void onCancel() {
                handler.cancel();
                authDialog = null;
            }
        });
        authDialog.show();
    }

    /**
     * Injects a readiness script once per navigation. It runs only when the URL is non-empty, the
     * tab is in the foreground, the closed-by-script flag is armed (onPageStarted arms it for
     * non-local schemes) and the WebView's URL equals the tab's loading URL. It then disarms the
     * flag, so later calls from onProgressChanged, doUpdateVisitedHistory, onReceivedTitle and
     * updateHistoryState do nothing until the next onPageStarted.
     */
    private void injectReadyScript() {
        String url = tab.getCurrentWebView().getUrl();
        if (!TextUtils.isEmpty(url)
                && !tab.isPaused()
                && tab.isClosedByScript()
                && url.equals(tab.getLoadingUrl())) {

            // The script calls captureReady on the injected object as soon as the document is
            // interactive or complete, or else after DOMContentLoaded, removing its listener once
            // it fires. When that object is missing and the native bridge is unsupported, it falls
            // back to prompt() with "3.1415926535" as the default value, which onJsPrompt
            // recognizes and routes to tab.handleJsPrompt.
            final String INJECT_READY_JAVA = "javascript:" +
                    "var jesion = {\"class_name\": \"" +
                    "com.drarivik.browser.KInjectionJavaScriptObject" + "\", \"params\": {" +
                    "\"function_name\": \"captureReady\"," +
                    "}" +
                    ", \"sync\": false};" +
                    " function __javaReady___() { " +
                    "  if (\"undefined\" === typeof(__injectionJavaScriptObject___))" +
                    (Js2JavaBridge.nativeSupported ? ";" :
                            " prompt(JSON.stringify(jesion), \"3.1415926535\");") +
                    "   else" +
                    "      __injectionJavaScriptObject___.captureReady(); }" +
                    " function __contentReady___() {" +
                    "   __javaReady___();" +
                    "   document.removeEventListener(\"DOMContentLoaded\", __contentReady___, false);" +
                    " }; function __setReady___() { " +
                    " if (document.readyState === \"loading\" || document.readyState === \"uninitialized\") { " +
                    "   document.addEventListener(\"DOMContentLoaded\", __contentReady___, false); " +
                    " } else if (document.readyState === \"interactive\" " +
                    "|| document.readyState === \"complete\") { " +
                    "   __javaReady___(); " +
                    " } };  __setReady___();";
            tab.getCurrentWebView().loadUrl(INJECT_READY_JAVA);
            tab.setClosedByScript(false);
        }
    }

    /**
     * Sends one behavior-log event that pairs the tab's current page URL with the app or store URL
     * it led to.
     */
    private void reportAppUrl(final String appUrl) {
        final HashMap<String, String> map = new HashMap<String, String>(2);
        map.put("web_url", tab.getCurrentUrl());
        map.put("app_url", appUrl);
        UserBehaviorLogManager.reportWithParams(
                "60",
                "0",
                map
        );
    }

    private void onPageUrlChanged(String url) {
    }

    private void updateTabUrl(String url) {
        final String currentUrl = tab.getCurrentWebView().getUrl();
        if (url != null && URLUtil.isValidUrl(currentUrl)) {
            url = tab.getCurrentWebView().getUrl();
        }
        if (UrlUtils.isFeedbackUrl(url)) {
            tab.getSafetyState().resetSafeState();
            mainController.updateSecurityIcon();
        }
        tab.getSafetyState().checkSafety(url);
    }

    // Skip the local file scheme
    private boolean isLocalScheme(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        for (String localScheme : LOCAL_SCHEMES) {
            if (localScheme.equalsIgnoreCase(scheme)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built lazily on the first isBlockedHost call and then shared by every instance.
     */
    private static HashSet<String> blockedHosts = null;

    /**
     * Returns true only when the URL's host exactly equals one of the three fixed entries; a host
     * that differs only by prefix or subdomain does not match. An empty URL, a URL that VideoUtils
     * treats as a video file for the current page, or a URL that WebAddress cannot parse all
     * return false.
     */
    private boolean isBlockedHost(final String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        if (VideoUtils.isTumblrVideoFile(tab.getCurrentUrl(), url)) {
            return false;
        }
        if (blockedHosts == null) {
            blockedHosts = new HashSet<String>();
            blockedHosts.add("www.facebook.com");
            blockedHosts.add("twitter.com");
            blockedHosts.add("www.tumblr.com");
        }
        final String host;
        try {
            host = (new WebAddress(url)).getHost();
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
        return blockedHosts.contains(host);
    }

    /**
     * The controller supplies the view the engine shows while a video is still loading.
     */
    @Override
    public View getVideoLoadingProgressView() {
        return mainController.getVideoLoadingView();
    }

    @Override
    public void onScaleChanged(float beforeScale, float afterScale) {
    }

    /**
     * Each threshold is tested on its own, so a high value triggers every lower step too. For
     * example, progress 60 updates the tab and toolbar, injects the ready script and updates
     * history state, but does not record the visit. Progress 90 also calls recordPageVisit.
     */
    @Override
    public void onProgressChanged(int progress) {
        if (DebugLog.enabled) {
            DebugLog.log("KWebViewClientImpl", "progress:" + progress);
        }
        if (tab != null) {
            tab.updateProgress(false, progress);
        }

        if (progress == 100) {
            // Only at 100: expired cookies are removed and the zoom is reset. The ad-block hint is
            // shown except on the first launch.
            cookieManager.removeExpiredCookies();

            tab.setZoom(-1);

            if (!BrowserPrefs.isFirstLaunch()) {
                mainController.showAdBlockHint();
            }
        }

        mainController.updateToolBarState();

        if (progress >= 50) {
            injectReadyScript();
        }

        if (progress >= 20) {
            updateHistoryState(null, false);
        }
        if (progress >= 90) {
            recordPageVisit(null);
        }
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        if (DebugLog.enabled) {
            Logger.error("KWebViewClientImpl",
                    "received error: errorCode=" + errorCode + ", description=\"" + description
                            + "\", failingUrl=" + failingUrl);
        }

        // Any failure ends the redirect tracking for the current navigation.
        navState = NavState.URL_UN_REDIRECT;
        // When the network is up and the page has passed 10% progress, the load counts as partly
        // shown and no error page replaces it. The error page therefore appears only when offline
        // or when the error comes early in the load.
        boolean loadingPage = NetworkUtils.isNetworkConnected(mainController.getContext()) && tab != null
                && tab.getCurrentWebView().getProgress() > 10;
        // Reacts only to failures of the main load: a null failing URL, or one equal to the tab's
        // loading URL. Errors from other resources are only logged.
        if ((failingUrl == null || failingUrl.equals(tab.getLoadingUrl())) && !loadingPage) {
            // The error page text is read from the error.html asset once and kept behind a soft
            // reference. If the garbage collector has cleared it, it is read again, and if the
            // asset cannot be read nothing is shown.
            String errorPage = errorPageCache.get();
            if (errorPage == null) {
                errorPage = AssetsUtil
                        .readAssetText(mainController.getContext(), "error.html", "UTF-8");
                errorPageCache = new SoftReference<String>(errorPage);
            }
            if (errorPage != null) {
                String failingForShowUrl =
                        (failingUrl == null ? tab.getCurrentUrl() : failingUrl);
                // The error HTML is loaded under the failing URL, falling back to the tab's
                // current URL, so the page keeps showing the address that failed.
                tab.getCurrentWebView().loadDataWithOptions(failingForShowUrl, errorPage, "text/html",
                        "UTF-8", failingForShowUrl);

                final HashMap<String, String> data = new HashMap<String, String>();

                final String TAG_VALUE = "value";
                final String TAG_VALUE1 = "value1";
                final String TAG_VALUE2 = "value2";
                final String TAG_VALUE3 = "value3";
                final String TAG_VALUE4 = "value4";
                final String TAG_VALUE5 = "value5";
                final String TAG_VALUE6 = "value6";
                data.put(TAG_VALUE, failingUrl);
                // The network type is reported as "none" when no network info is available, "wifi"
                // for the preferred network and "mobile" otherwise. The two elapsed values are
                // milliseconds since launch and since the home screen was shown.
                NetworkInfo info =
                        NetworkStateObserver.getNetworkInfo(KApplication.getInstance());
                if (info == null) {
                    data.put(TAG_VALUE1, "none");
                } else {
                    if (NetworkStateObserver.isPreferredNetwork(info)) {
                        data.put(TAG_VALUE1, "wifi");
                    } else {
                        data.put(TAG_VALUE1, "mobile");
                    }
                }
                data.put(TAG_VALUE2,
                        Long.toString(System.currentTimeMillis() - LaunchState.launchTime));
                data.put(TAG_VALUE3, Integer.toString(errorCode));
                data.put(TAG_VALUE4, tab.isClosedOnExit() ? "1" : "0");
                data.put(TAG_VALUE5,
                        Long.toString(System.currentTimeMillis() - LaunchState.homeShownTime));
                data.put(TAG_VALUE6, Boolean.toString(LaunchState.coldStart));

                UserBehaviorLogManager.reportWithParams(
                        "102",
                        "1",
                        data);
            }
            // Whether or not an error page could be loaded, the safety state is reset and the
            // failing URL is reported as submitted. A foreground tab also loses its security info
            // bar and is paused.
            tab.getSafetyState().resetSafeState();
            mainController.onUrlSubmitted(failingUrl);
            if (!tab.isPaused()) {
                tab.dismissSecurityInfoBar();
                mainController.pauseCurrentTab();
            }
        }
    }

    @Override
    public void onReceivedIcon(Bitmap icon) {
        Logger.info("KWebViewClientImpl", "onReceivedIcon");
        // A null icon is ignored. The favicon is stored under the WebView's current URL.
        if (icon != null) {
            mainController.updateFavicon(tab.getCurrentWebView().getUrl(), icon);
        }
    }

    @Override
    public void onFormResubmit(Message dontResend, Message resend) {
        // A background tab declines at once, so the form is never reposted without the user seeing
        // a prompt.
        if (tab.isPaused()) {
            dontResend.sendToTarget();
            return;
        }
        // A second request while the dialog is still up is declined; the first pair stays pending.
        if (dontResendMessage != null) {
            if (DebugLog.enabled) {
                Logger.warn("KWebViewClientImpl",
                        "onFormResubmission should not be called again while " + "dialog is still up");
            }
            dontResend.sendToTarget();
            return;
        }
        dontResendMessage = dontResend;
        resendMessage = resend;

        // The request is also passed to JsDialogHandler, but the SmartDialog below is what answers
        // the stored messages.
        JsDialogHandler.getInstance().handleJsDialog(JsDialogHandler.DialogType.FORM_RESUBMISSION,
                new JsDialogHandler.DialogRequest(dontResend, resend));

        Activity activity = mainController.getActivity();
        SmartDialog dialog = new SmartDialog(activity);
        dialog.showDialogByType(1,
                activity.getString(R.string.browserFrameFormResubmitMessage), null, new String[]{
                        activity.getString(R.string.ok),
                        activity.getString(R.string.cancel)});

        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int btn, boolean[] cbState) {
                // Button 0 (OK) resends the form; any other button declines. The null checks
                // together with clearing both fields ensure one message per pair, and clearing
                // also lets the next request show a new dialog.
                if (btn == 0) {
                    if (resendMessage != null) {
                        resendMessage.sendToTarget();
                        resendMessage = null;
                        dontResendMessage = null;
                    }
                } else {
                    if (dontResendMessage != null) {
                        dontResendMessage.sendToTarget();
                        resendMessage = null;
                        dontResendMessage = null;
                    }
                }
            }
        });

        // Dismissing the dialog without a button counts as declining the resubmission.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dontResendMessage != null) {
                    dontResendMessage.sendToTarget();
                    resendMessage = null;
                    dontResendMessage = null;
                }
            }
        });

        dialog.showWithDelay();
    }

    @Override
    public void onShowCustomViewWithOrientation(View view, int requestedOrientation,
                                                WebChromeClient.CustomViewCallback callback) {
        // Keeps the orientation the page asked for. onShowCustomView below forces sensor landscape
        // instead.
        mainController.showCustomView(view, false, requestedOrientation, callback);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        mainController.showCustomView(view, true,
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, callback);
    }

    /**
     * The SSL error checker decides only for a foreground tab while the tab switcher is hidden. In
     * every other case the handler is cancelled, which fails that load.
     */
    @Override
    public void onReceivedSslError(SslErrorHandler handler, SslError error) {
        // only handle when browser is foreground
        if ((!tab.isPaused())) {
            if (!mainController.isTabSwitchShowing()) {
                SslErrorChecker.getInstance().handleSslError(handler, error, mainController);
            } else {
                handler.cancel();
            }
        } else {
            // it is in background, cancel directly
            handler.cancel();
        }
    }

    @Override
    public void onFileChooserCallbackArray(ValueCallback<String[]> filePathsCallback) {
    }

    /**
     * A background tab gets null at once, so the page's file request completes with no file
     * instead of opening a picker over another tab.
     */
    @Override
    public void onShowFileChooser(ValueCallback<Uri[]> filePathsCallback,
                                    WebChromeClient.FileChooserParams fileChooserParams) {
        if (tab.isPaused()) {
            filePathsCallback.onReceiveValue(null);
            return;
        }

        ObjectFileStore.showFileChooser(mainController.getActivity(), filePathsCallback,
               fileChooserParams);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
        // Same rule as onShowFileChooser for the older single-file callback.
        if (tab.isPaused()) {
            uploadMsg.onReceiveValue(null);
            return;
        }

        ObjectFileStore.openFileChooser(mainController.getActivity(), uploadMsg, acceptType,
                capture);
    }

    /**
     * Looks up saved credentials on the tab controller's current WebView. They are used only when
     * exactly two entries come back and both are non-null; otherwise the request goes to
     * JsDialogHandler and the login dialog is shown.
     */
    @Override
    public void onReceivedHttpAuthRequest(IKHttpAuthHandler handler, String host,
                                          String realm) {
        String username = null;
        String password = null;

        if (mainController.getTabController().getCurrentWebView() != null) {
            String[] credentials = mainController.getTabController().getCurrentWebView()
                    .getHttpAuthUsernamePassword(host, realm);
            if (credentials != null && credentials.length == 2) {
                username = credentials[0];
                password = credentials[1];
            }
        }

        if (username != null && password != null) {
            handler.proceed(username, password);
        } else {
            JsDialogHandler.getInstance()
                    .handleJsDialog(JsDialogHandler.DialogType.HTTP_AUTH,
                            new JsDialogHandler.DialogRequest(handler, host, realm));
            showAuthDialog(handler, host, realm);
        }
    }

    /**
     * Replaces any earlier listener; pass null to stop the notifications.
     */
    public void setUrlLoadListener(final KWebView.UrlLoadListener listener) {
        urlLoadListener = listener;
    }

    @Override
    public void onReceivedLoginRequest(String realm, String account,
                                       String args) {
    }

    @Override
    public void onPageStarted(final String url, final Bitmap favicon) {
        if (DebugLog.enabled) {
            Logger.info("KWebViewClientImpl", "onPageStarted  url is :" + url);
        }
        // The ad blocker service is told the new page URL, which gives it the page context for
        // later checks.
        PBAdBlocker pBAdBlocker = (PBAdBlocker) mainController.
                getService(1);
        pBAdBlocker.setCurrentUrl(url);

        ScriptBindDispatch.onPageStarted(tab.getCurrentWebView());
        RedirectGuard.getInstance().onPageStarted(tab.getCurrentWebView(), url);
        tab.setLoading(true);
        // On KitKat and later, a store URL is always reported. It is launched as a browsable view
        // intent only when the tab is in the foreground, and a device with no store app is only
        // logged.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && (GooglePlayUrlHelper.isMarketUrl(url))) {
            reportAppUrl(url);
            if (!tab.isPaused()) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    mainController.launchIntent(intent, -1);
                } catch (android.content.ActivityNotFoundException e) {
                    if (DebugLog.enabled) {
                        Logger.warn("KWebViewClientImpl", "No app market installed on device");
                    }
                }
            }
        }

        // Any info bar tagged with this URL is dismissed from the tab's container and from the
        // WebView's top and bottom containers.
        InfoBarContainer bars = tab.getInfoBarContainer();
        if (bars != null) {
            bars.dismissByTag(url);
        }

        tab.getCurrentWebView().getInfobarContainer().dismissByTag(url);
        tab.getCurrentWebView().getBottomInfobarContainer().dismissByTag(url);

        tab.setInitialUrl(url);
        tab.setZoom(-1);
        tab.onPageStarted(url);
        // Clears the shared redirect counter once the network is connected, which lets the
        // RedirectGuard block checks in updateHistoryState and recordPageVisit run again.
        if (redirectGuard != 0 && NetworkUtils.isNetworkConnected(mainController.getContext())) {
            redirectGuard = 0;
        }
        // Only non-local schemes arm the flag that lets injectReadyScript inject once for this
        // navigation.
        boolean navigated = !isLocalScheme(url);
        if (navigated) {
            tab.setClosedByScript(true);
        }

        if (lastPopupRunnable != null) {
            if (DebugLog.enabled) {
                Logger.info("KWebViewClientImpl", "remove last popup:" + url);
            }
            tab.getCurrentWebView().removeCallbacks(lastPopupRunnable);
            lastPopupRunnable = null;
        }

        // A background tab only gets a safety check. The progress, lock and state changes below
        // are for the foreground tab only.
        tab.getSafetyState().clearWarning();
        if (tab.isPaused()) {
            tab.getSafetyState().checkSafety(url);
        } else {
            tab.setLastUrl(url);
            onPageUrlChanged(url);
            if (navState != NavState.URL_REDIRECTED && navigated) {
                tab.updateProgress(true, 0);
            }
            tab.notifyPageLoaded(url, "__title_bar_loading__");
            // Locks the WebView and sets the pending lock. recordPageVisit clears the pending
            // lock, and updateHistoryState unlocks the WebView, once the loaded URL matches the
            // loading URL.
            tab.setWebViewLocked(true);
            tab.setPendingLock(true);

            // The home page shows 0, and a local file page gets -1 with no progress shown.
            if (tab.isHomeOrLastHome()) {
                tab.updateProgress(false, 0);
            } else if (!navigated) {
                // local file pages get no progress
                tab.updateProgress(false, -1);
            } else if (navState != NavState.URL_REDIRECTED) {
                tab.updateProgress(false, 10);
            }

            // Must be set before the controller is notified, so a redirect reported through
            // shouldOverrideUrl during this load is seen as URL_REDIRECTED.
            navState = NavState.ON_PAGE_STARTED;
            tab.setPageReady(false);
            if (tab != null) {
                tab.refreshIfNeeded();
            }
            mainController.onPageStarted(tab, url, favicon);
        }
    }

    @Override
    public void doUpdateVisitedHistory(String url, boolean isReload) {
        Logger.info("KWebViewClientImpl", "doUpdateVisitedHistory" + url + isReload);
        // The first call ever only sets the persisted flag; from then on, each call reports the
        // visit.
        if (PrefSettingsModel.getInstance().hasRecordedFirstVisit()) {
            VisitUrlStats.reportVisitUrl(3, url, tab.isOpenedInNewTab());
        } else {
            PrefSettingsModel.getInstance().setRecordedFirstVisit(true);
        }
        // A committed history entry ends the current navigation: redirect tracking resets,
        // progress blocking is lifted, and the ready script, history state, night mode, tab URL
        // and displayed URL are refreshed.
        navState = NavState.URL_UN_REDIRECT;
        tab.cancelProgressBlock();
        tab.onVisitedHistoryUpdated();
        injectReadyScript();
        updateHistoryState(url, false);
        if (PrefSettingsModel.getInstance().isNightMode()) {
            NightModeInjector.getInstance().setNightMode(tab.getCurrentWebView(), true, false);
        }
        updateTabUrl(url);
        mainController.updateDisplayUrl(url);
        // Writes history only for tabs not opened as a new tab and for non-local URLs, and only
        // when the normalized original URL is non-null.
        if (!tab.isOpenedInNewTab() && !UrlUtils.isLocalUrl(url)) {
            String originalUrl = UrlEntity.normalizeUrl(tab.getCurrentWebView().getOriginalUrl());
            if (originalUrl != null) {
                boolean userEnter = tab.getCurrentWebView().getUserEnter();
                // For an excluded URL, the entry is treated as not typed by the user.
                if (UrlEntity.isExcludedUrl(url)) {
                    userEnter = false;
                }
                String visitedUrl = UrlEntity.normalizeUrl(url);
                // Picks one URL to record. If it was not redirected, the visited URL. If the user
                // typed it and it was redirected, the URL they typed; for example, typing "a.com"
                // that lands on "b.com" records "a.com". Otherwise, the URL it landed on. The flag
                // passed is the negation of the typed flag.
                if (originalUrl.equals(visitedUrl)) {
                    HistoryProvider.updateVisitedHistory(
                            mainController.getContext().getContentResolver(), visitedUrl, !userEnter);
                    BrowserEngine.getInstance().getCoreEnv().getVisitedHistory().add(visitedUrl);
                } else if (userEnter) {
                    HistoryProvider.updateVisitedHistory(
                            mainController.getContext().getContentResolver(), originalUrl, !userEnter);
                    BrowserEngine.getInstance().getCoreEnv().getVisitedHistory().add(originalUrl);
                } else {
                    HistoryProvider.updateVisitedHistory(
                            mainController.getContext().getContentResolver(), visitedUrl, !userEnter);
                    BrowserEngine.getInstance().getCoreEnv().getVisitedHistory().add(visitedUrl);
                }
            }
        }
    }

    @Override
    public boolean onCreateNewWindow(WebView view, final boolean isDialog, boolean isUserGesture,
                                     Message resultMsg) {
        boolean handled = false;
        // Nothing happens for a background tab or when handleHitTest already dealt with the tap;
        // both cases return false.
        if (!tab.isPaused() && !handleHitTest(view)) {
            // At 100 or more open tabs, only an alert is shown and the request is refused.
            if (mainController.getTabController().getTabCount() >= 100) {
                new AlertDialog.Builder(mainController.getContext())
                        .setTitle(R.string.too_many_windows_dialog_title)
                        .setMessage(R.string.too_many_windows_dialog_message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            } else {
                final CreateWindowParamsImpl params = new CreateWindowParamsImpl(view, resultMsg);
                // A user gesture gets its window at once. Without one, the user is asked only when
                // popup blocking is off; with blocking on, false is returned and no window opens.
                if (isUserGesture) {
                    createWindowTransport(isDialog, params);
                    handled = true;
                } else if (!PrefSettingsModel.getInstance().isBlockPopupWindows()) {
                    DialogInterface.OnClickListener allowListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            createWindowTransport(isDialog, params);
                        }
                    };
                    DialogInterface.OnClickListener blockListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    };
                    new AlertDialog.Builder(mainController.getContext())
                            .setTitle(R.string.attention)
                            .setMessage(R.string.popup_window_attempt)
                            .setPositiveButton(R.string.allow, allowListener)
                            .setNegativeButton(R.string.block, blockListener)
                            .setCancelable(false)
                            .create()
                            .show();
                    // Returns true before the user answers. Allow creates the window later; Block
                    // leaves the result message unsent.
                    handled = true;
                }
            }
        }
        return handled;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        // Returns true when the URL was handled here, so the engine does not load it, and false to
        // let the engine load it.
        boolean allow = true;
        if (DebugLog.enabled) {
            Logger.info("KWebViewClientImpl", "shouldOverrideUrlLoading  url is: " + url);
        }

        // RedirectGuard is prepared only for a URL other than the tab's loading URL, compared
        // ignoring case.
        if (tab != null && !url.equalsIgnoreCase(tab.getLoadingUrl())) {
            RedirectGuard.getInstance()
                    .prepareForLoad(tab.getCurrentWebView());
        }

        // A URL that VideoUtils can download is consumed before any other check.
        if (VideoUtils.downloadVideoIfSupported(url, tab.getCurrentWebView().getUrl(),
                tab.getCurrentWebView().getSettings().getUserAgentString())) {
            return allow;
        }

        // A background tab always lets the engine load the URL, but store URLs are still reported.
        if (tab.isPaused()) {
            if (GooglePlayUrlHelper.isGooglePlayDetailsUrl(url)
                    || GooglePlayUrlHelper.isMarketUrl(url)) {
                reportAppUrl(url);
            }
            return false;
        }
        // only switch state while the page is still being loaded
        if (navState == NavState.ON_PAGE_STARTED) {
            // Only a redirect that comes during a load marks the state URL_REDIRECTED; other
            // states are left as they are.
            navState = NavState.URL_REDIRECTED;
        }
        if (url.startsWith("wtai://wp/")) {
            if (url.startsWith("wtai://wp/mc;")) { // make call
                Intent i;
                i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("tel:" + url.substring("wtai://wp/mc;".length())));
                mainController.getContext().startActivity(i);
                return allow;
            } else if (url.startsWith("wtai://wp/sd;")) { // send DTMF tones
                return false;
            } else if (url.startsWith("wtai://wp/ap;")) { // add to phonebook
                return false;
            }
        }

        if (GooglePlayUrlHelper.isGooglePlayAppsUrl(url)) {
            // When the store app cannot be opened, this returns false and the engine loads the
            // page itself.
            allow = GooglePlayUrlHelper.openInGooglePlay(mainController.getContext(), url);
            if (allow) {
                reportAppUrl(url);
            }
        } else if (URL_PATTERN.matcher(url).matches()) {
            // When the user agent manager changed the user agent for this URL, the URL is reloaded
            // here with the original URL as referer. Otherwise the listener is notified and the
            // engine loads it.
            if (UserAgentManager.getInstance().applyUserAgent(tab.getCurrentWebView(), url)) {
                tab.getCurrentWebView()
                        .loadUrlWithReferer(url, tab.getCurrentWebView().getOriginalUrl(), true);
            } else {
                if (urlLoadListener != null) {
                    urlLoadListener.onUrlLoad(url);
                }
                return false;
            }
        } else {
            // Parse the url into pieces
            Intent intent;
            try {
                // Parses intent: and other URIs into an Intent; a malformed URI is left to the
                // engine by returning false.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException ex) {
                if (DebugLog.enabled) {
                    Logger.warn("KBrowser", "Bad URI " + url + ": " + ex.getMessage());
                }
                return false;
            }
            // Check for the marketplace link
            String dataString = intent.getDataString();
             // A store link hidden inside an intent URI is reported even when nothing is launched.
             if (GooglePlayUrlHelper.isMarketUrl(dataString)) {
                reportAppUrl(dataString);
            }
            // When no app can handle the intent but it names a package, a store search for that
            // package is opened and true is returned. Failures to open it are only logged.
            if (mainController.getContext().getPackageManager()
                    .resolveActivity(intent, 0) == null) {
                String packagename = intent.getPackage();
                if (packagename != null) {
                    // search the market for the package
                    try {
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "market://search?q=pname:"
                                        + packagename));
                        in.addCategory(Intent.CATEGORY_BROWSABLE);
                        mainController.getContext().startActivity(in);
                    } catch (Exception ex) {
                        if (DebugLog.enabled) {
                            Logger.error("KWebViewClientImpl", "open market error " + ex);
                        }
                    }
                }
            } else {
                // Clearing the component and selector means only the system's resolution picks the
                // target, not a class named in the page's URI.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                if (dataString != null && (dataString.startsWith("mms://")
                        || dataString.startsWith("rtsp://"))) {
                    Uri uri = Uri.parse(url);
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    mainController.getContext().startActivity(in);
                } else {
                    // forbid try to open file://file xxx.txt
                    if (Intent.ACTION_VIEW.equals(intent.getAction()) && (url.startsWith("file://") ||
                            url.startsWith("ftp://"))) {
                        return false;
                    } else if (Intent.ACTION_VIEW.equals(intent.getAction()) &&
                            (url.startsWith("http://") || url.startsWith("https://"))) {
                            return false;
                    } else {
                        try {
                            // Otherwise the result is whether the controller launched the intent.
                            // No matching activity or a permission refusal returns false.
                            return mainController.launchIntent(intent, -1);
                        } catch (ActivityNotFoundException e) {
                            // No applications can handle it.  Ignore.
                        } catch (SecurityException e) {
                            // Ignore.
                        }
                        return false;
                    }
                }
            }
        }
        return allow;
    }

    @Override
    public boolean onJsAlert(String url, String message, JsResult result) {
        // The result is whatever JsDialogHandler returns for the alert request.
        return JsDialogHandler.getInstance()
                .handleJsDialog(JsDialogHandler.DialogType.JS_ALERT,
                        new JsDialogHandler.DialogRequest(url, message, null, result));
    }

    @Override
    public boolean onJsPrompt(String url, String message,
                              String defaultValue, JsPromptResult result) {

        boolean exRet = false;
        // This marker default value comes only from the fallback prompt in the injected ready
        // script, so such calls go to the tab's bridge and count as handled. Every other prompt
        // goes to JsDialogHandler.
        if ("3.1415926535".equals(defaultValue)) {
            tab.handleJsPrompt(message, result);
            exRet = true;
        } else {
            exRet = JsDialogHandler.getInstance()
                    .handleJsDialog(JsDialogHandler.DialogType.JS_PROMPT,
                            new JsDialogHandler.DialogRequest(url, message, defaultValue, result));
        }
        return exRet;
    }

    @Override
    public void onHideCustomView() {
        // Posting with zero delay runs hideCustomView on a later turn of the UI loop, not inside
        // the engine's callback.
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                mainController.hideCustomView();
            }
        }, 0);
    }

    @Override
    public void onCreateWindow(final Message msg, final Message resultMsg) {
        // Asks the user before continuing. OK sends resultMsg, while Cancel or dismissing sends
        // msg, so each path answers with exactly one of the two messages.
        AlertDialog.Builder b = new AlertDialog.Builder(mainController.getContext());
        b.setTitle(R.string.browserFrameRedirect);
        b.setMessage(R.string.browserFrame307Post);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultMsg.sendToTarget();
            }
        });
        b.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                msg.sendToTarget();
            }
        });
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                msg.sendToTarget();
            }
        });
        b.show();
    }

    @Override
    public void onKeyEvent(KeyEvent event) {
        // Keys are forwarded only for the visible WebView of a foreground tab. ACTION_DOWN
        // goes to onKeyDown and every other action to onKeyUp.
        if (tab.isPaused() ||
                tab.getCurrentWebView() != mainController.getTabController().getVisibleWebView()) {
            return;
        }

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mainController.onKeyDown(event.getKeyCode(), event);
        } else {
            mainController.onKeyUp(event.getKeyCode(), event);
        }
    }

    /**
     * Returns false for every key, so the WebView handles them all itself.
     */
    @Override
    public boolean shouldOverrideKeyEvent(KeyEvent event) {
        return false;
    }

    /**
     * Returns false so console messages get the default handling.
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        return false;
    }

    @Override
    public void onPageFinished(final String url) {
        // A translated page is logged as a behavior event before the finish handling.
        if (TranslateHelper.isTranslatedUrl(url)) {
            UserBehaviorLogManager
                    .report("55",
                            "17");
        }

        if (DebugLog.enabled) {
            Logger.info("KWebViewClientImpl", "onPageFinished url is :  " + url);
        }
        ScriptBindDispatch.onPageFinished(tab.getCurrentWebView());
        tab.cancelProgressBlock();
        // Passing the finished URL lets recordPageVisit release the pending lock and run the
        // redirect check if onProgressChanged has not already done so.
        recordPageVisit(url);

        navState = NavState.ON_PAGE_FINISHED;

        KWebView view = tab.getCurrentWebView();
        if (null != view && null != view.getSettings()) {
            IKWebSettings settings = view.getSettings();
            // Once a page has finished with JavaScript on, content access is switched off for this
            // WebView's settings.
            if (settings.isJavaScriptEnabled()) {
                settings.setAllowContentAccess(false);
            }
        }
        if (tab != null) {
            tab.setRestored(true);
            // A tab closed on exit that has back history gets translation turned off.
            if (tab.isClosedOnExit() && tab.getCurrentWebView().canGoBack()) {
                tab.setTranslateEnabled(false);
            }
        }
        mainController.onPageLoaded(tab, url);

        // A background tab is only marked as not loading. A foreground tab gets progress 100,
        // progress unblocked and its title re-sent when one is known.
        if (tab.isPaused()) {
            tab.setLoading(false);
        } else {
            tab.onPageFinished(url);
            if (tab != null) {
                tab.updateProgress(false, 100);
                tab.setProgressBlocked(false);
                String title = tab.getCurrentTitle();
                if (!TextUtils.isEmpty(title)) {
                    tab.notifyPageLoaded(tab.getCurrentUrl(), title);
                }
            }

            // onPageStarted clears pageReady, so this runs once per load: it loads an empty URL on
            // the tab if translation is ready, and otherwise cancels the translation.
            if (!tab.isPageReady()) {
                tab.setPageReady(true);
                if (tab.isTranslationReady()) {
                    tab.loadUrl("");
                } else {
                    tab.cancelTranslate();
                }
            }
            // A new tab whose page has no title still gets its safety check through updateTabUrl.
            if (TextUtils.isEmpty(view.getTitle()) && tab.isOpenedInNewTab()) {
                updateTabUrl(url);
            }
            tab.setLoading(false);
        }
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final boolean retain) {
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Brings this tab forward if it is in the background and still known to the controller;
        // indexOfTab returns -1 for a tab it does not hold.
        if (mainController != null && mainController.getTabController() != null) {
            int tabIndex = mainController.getTabController().indexOfTab(tab);
            if (tab != null && tab.isPaused() && tabIndex != -1) {
                mainController.switchToTab(tabIndex);
            }
        }
    }

    @Override
    public boolean onJsConfirm(String url, String message, JsResult result) {
        // Same delegation as onJsAlert, for confirm dialogs.
        return JsDialogHandler.getInstance()
                .handleJsDialog(JsDialogHandler.DialogType.JS_CONFIRM,
                        new JsDialogHandler.DialogRequest(url, message, null, result));
    }

    /**
     * Called with (null, false) from onProgressChanged at 20% and above, with (url, false) from
     * doUpdateVisitedHistory, and with (url, true) from onReceivedTitle. Only the delayed call
     * from onReceivedTitle can block a URL. The static enabled switch turns it off for every tab.
     */
    public void updateHistoryState(String url, final boolean delayed) {
        if (!enabled) {
            return;
        }

        if (url == null) {
            url = tab.getCurrentWebView().getUrl();
        }
        // The tab's loading URL is what the current URL must equal before the refresh step below
        // runs.
        final String urlBeforeLoad = tab.getLoadingUrl();
        //location url must check redirect guard
        if (delayed && redirectGuard == 0 && RedirectGuard.getInstance().isEnabled()
                && RedirectGuard.getInstance().shouldBlock(url)) {
            // Blocks only when the shared redirect counter is 0 and RedirectGuard is enabled and
            // asks for the block.
            RedirectGuard.getInstance().blockUrl(tab.getCurrentWebView(), url);
        }

        // For a tab waiting to refresh, once the loaded URL equals the loading URL the ready
        // script is injected and the WebView, locked in onPageStarted, is unlocked.
        if (tab.needsRefresh() && !TextUtils.isEmpty(url) && url.equals(urlBeforeLoad)) {
            injectReadyScript();
            tab.setWebViewLocked(false);
        }
    }

    @Override
    public boolean onJsBeforeUnload(String url, String message, JsResult result) {
        // A page with no back history is allowed to unload at once. Otherwise a dialog that cannot
        // be dismissed makes the user choose, so the result gets exactly one confirm or cancel.
        // The return value is always true.
        if (tab.getCurrentWebView().canGoBack()) {
            String res = mainController.getContext().getString(R.string.js_dialog_before_unload, message);
            AlertDialog.Builder dialog = new AlertDialog.Builder(mainController.getContext());
            dialog.setMessage(res)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            result.confirm();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int w) {
                            result.cancel();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            result.confirm();
        }
        return true;
    }

    @Override
    public boolean isVideoFullscreen() {
        // Always reports that video is not fullscreen.
        return false;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Returns null for the video poster.
        return null;
    }

    @Override
    public WebResourceResponse interceptRequest(String url) {
        if (DebugLog.enabled) {
            DebugLog.log("KWebViewClientImpl", "shouldInterceptRequest, url= " + url);
        }
        // Ad blocking runs only in private mode and never for blank URLs; null lets the engine
        // load the request normally.
        if (!(mainController.isPrivateModeEnabled()) || UrlUtils.isBlankUrl(url)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(url);
            String query = uri.getQuery();
            PBAdBlocker pBAdBlocker = (PBAdBlocker) mainController.
                    getService(1);
            // The ad blocker decides from the full URL and its query part. A blocked request gets
            // an empty response with no MIME type, encoding or body.
            if (pBAdBlocker.shouldBlock(url, query, null, null)) {
                if (DebugLog.enabled) {
                    DebugLog.log("KWebViewClientImpl", "Url= " + url + " is blocked.");
                }
                return new WebResourceResponse("", "", null);
            }
        } catch (Exception e) {
            if (DebugLog.enabled) {
                DebugLog.log("KWebViewClientImpl", "Match url fail, exception= " + e);
            }

        }

        return null;
    }

    @Override
    public void onCloseWindow() {
        // With more than one tab, only this tab is closed. For the last tab, its progress block is
        // cancelled and its restored flag cleared before it is closed and handed to the controller
        // to reset.
        int id = mainController.getTabController().indexOfTab(tab);
        if (mainController.getTabController().getTabCount() > 1) {
            mainController.getTabController().closeTab(id);
        } else {
            if (tab != null) {
                tab.cancelProgressBlock();
                tab.setRestored(false);
            }
            mainController.getTabController().closeTab(id);
            mainController.resetTab(tab);
        }
    }

    @Override
    public void onReceivedTitle(String title) {
        // Titles that arrive with no current WebView are ignored.
        if (tab.getCurrentWebView() == null) {
            return;
        }
        Logger.info("KWebViewClientImpl", "onReceivedTitle:" + title);
        String url = tab.getCurrentWebView().getUrl();
        tab.notifyPageLoaded(url, title);
        tab.setTitleReceived(true);
        mainController.updateTitle(url, title);
        // Night mode injects the night style and paints the WebView background black; otherwise
        // the background is white and the night style is removed.
        if (PrefSettingsModel.getInstance().isNightMode()) {
            NightModeInjector.getInstance().setNightMode(tab.getCurrentWebView(), true, false);
            tab.getCurrentWebView().getWebView().setBackgroundColor(Color.parseColor("#000000"));
        } else {
            tab.getCurrentWebView().getWebView().setBackgroundColor(Color.WHITE);
            NightModeInjector.getInstance().setNightMode(tab.getCurrentWebView(), false, true);
        }

        // The title often arrives after the load commits, so the ready script, controller refresh
        // and delayed history update run here as well.
        injectReadyScript();
        mainController.refreshIfNeeded(url, title);
        updateHistoryState(url, true);
    }

    /**
     * Does its work once per load. onPageStarted sets the pending lock, and the first call whose
     * URL equals the loading URL clears it. For example, calls at progress 90 and 95 followed by
     * onPageFinished do the work only once. The static enabled switch turns it off for every tab.
     */
    public void recordPageVisit(String url) {
        if (!enabled) {
            return;
        }

        if (url == null) {
            url = tab.getCurrentWebView().getUrl();
        }
        final String urlBeforeLoad = tab.getLoadingUrl();
        if (tab.isPendingLock() && (!TextUtils.isEmpty(url)) && (url.equals(urlBeforeLoad))) {
            tab.setPendingLock(false);

            // A tab that is not waiting to refresh runs the RedirectGuard block check, with the
            // same counter and enabled conditions as updateHistoryState. RedirectGuard is then
            // told the page finished.
            if (!tab.needsRefresh()
                    && redirectGuard == 0
                    && RedirectGuard.getInstance().isEnabled()
                    && RedirectGuard.getInstance().shouldBlock(url)) {
                RedirectGuard.getInstance().blockUrl(tab.getCurrentWebView(), url);
            }
            RedirectGuard.getInstance().onPageFinished(tab.getCurrentWebView());
        }
    }

    /**
     * Starts empty; onReceivedError fills it from the asset, and the garbage collector may clear
     * it under memory pressure.
     */
    private static SoftReference<String> errorPageCache = new SoftReference<String>(null);
    /**
     * Shared by all tabs. onPageStarted sets it to 0 when the network is connected, and both
     * RedirectGuard block checks require it to be 0.
     */
    private static int redirectGuard = 0;
    /**
     * Public static switch; when false, updateHistoryState and recordPageVisit return at once for
     * every instance.
     */
    public static boolean enabled = true;
}
