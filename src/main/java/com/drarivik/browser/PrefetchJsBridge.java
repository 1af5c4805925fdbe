/*
 * Per-tab bridge through which injected page scripts call into the browser. Calls arrive directly
 * through @JavascriptInterface methods or by name through handleJs2Java, which returns small JSON
 * strings for query names and null otherwise. The central callback is captureReady: on the UI
 * thread it completes the tab's progress, marks the page ready, settles translation and asks
 * PrefetchInjectionHelper to inject the Flash and prefetch scripts. Prefetch is allowed only when
 * setPrefetchAccessibility has enabled it and the helper reports the network ready for a non-home,
 * unpaused tab. The Flash callbacks report behavior events and hand FLV videos to external
 * players.
 */
package com.drarivik.browser;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.core.apis.IKWebSettings;
import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.core.glue.KWebView;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceTypeChecker;

import java.util.List;
import java.util.Locale;

import org.chromium.base.ThreadUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript to Java bridge for prefetch injection
 */
public class PrefetchJsBridge implements IKJs2JavaHandler {
    /**
     * Static, so it spans all tabs. Before KitKat, once the package lookup succeeds it stays true
     * and hasFlashPlugin returns false for the rest of the process.
     */
    private static boolean flashChecked = false;
    private static String[] prefetchWhitelist = {"bmexpress.com.au"};
    private WebTab tab;
    private boolean prefetchAccessibility = false;

    protected PrefetchJsBridge(final WebTab t) {
        tab = t;
    }

    private String buildLocaleJson() {
        return "{\"locale\": \"" + getLocale() + "\"}";
    }

    private String buildPrefetchJson() {
        if (isPrefetch()) {
            return "{\"prefetch\": true}";
        } else {
            return "{\"prefetch\": false}";
        }
    }

    /**
     * Always yields {"count": 10}, since getMaxPrefetchCount is fixed at 10.
     */
    private String buildPrefetchCountJson() {
        return "{\"count\": " + getMaxPrefetchCount() + "}";
    }

    /**
     * Returns false unless Flash play support is enabled. When it is, KitKat or later always
     * yields true. Earlier systems yield true only while the package lookup fails, and false once
     * it has succeeded.
     */
    private boolean hasFlashPlugin() {
        boolean result = false;
        if (PrefetchInjectionHelper.getInstance().isPrefetchSupported()) {
            if (DeviceTypeChecker.isKitKatOrLater()) {
                result = true;
            } else if (!flashChecked) {
                PackageManager pm = BrowserActivity.getInstance().getPackageManager();
                ApplicationInfo appInfo = null;
                try {
                    appInfo = pm.
                        getApplicationInfo("com.adobe.flashplayer",
                                PackageManager.GET_SHARED_LIBRARY_FILES);
                } catch (PackageManager.NameNotFoundException e) {
                } catch (Exception e) {
                }
                if (appInfo != null) {
                    flashChecked = true;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    private String buildTranslateLangJson() {
        // the code may be set by page scripts, so it is escaped
        return "{\"translateTargetLanguageCode\": "
                + JSONObject.quote(String.valueOf(getTranslateTargetLanguageCode())) + "}";
    }

    private String buildTranslateTipJson() {
        return "{\"translateLoadingTip\": \"" + getTranslateLoadingTip() + "\"}";
    }

    /**
     * May be called off the UI thread, so all tab and web view work is posted to the UI thread. A
     * tab closed by script is left untouched.
     */
    @JavascriptInterface
    public void captureReady() {
        // Not to block onPageFinished
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!tab.isClosedByScript()) {
                    tab.updateProgress(false, 100);
                    KWebView view = tab.getCurrentWebView();
                    if (view != null && view.getSettings() != null) {
                        IKWebSettings setting = view.getSettings();
                        // Content access is turned off only when JavaScript is enabled for this
                        // view.
                        if (setting.isJavaScriptEnabled()) {
                            setting.setAllowContentAccess(false);
                        }
                        // Runs once until the tab is marked not ready again. When translation is
                        // ready, tab.loadUrl is called with an empty string; otherwise the
                        // translation is cancelled.
                        if (!tab.isPageReady()) {
                            tab.setPageReady(true);
                            if (tab.isTranslationReady()) {
                                tab.loadUrl("");
                            } else {
                                tab.cancelTranslate();
                            }
                        }
                    }

                    // Flash is injected before prefetch, and both conditions are re-evaluated on
                    // every callback.
                    if (hasFlashPlugin()) {
                        PrefetchInjectionHelper.getInstance().injectScript(
                                tab, PrefetchInjectionHelper.SCRIPT_FLASH);
                    }

                    if (isPrefetch()) {
                        PrefetchInjectionHelper.getInstance()
                                .injectScript(tab, PrefetchInjectionHelper.SCRIPT_PREFETCH);
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public String flashAnchorClick() {
        UserBehaviorLogManager.report("88", "4");
        return null;
    }

    @JavascriptInterface
    public String flashPromptShow() {
        UserBehaviorLogManager.report("88", "3");
        return null;
    }

    /**
     * Reports event 88/0 on entry, then looks for an activity that can view src with the given
     * MIME type, defaulting to video/x-flv. Component and selector are cleared so resolution goes
     * by action, data and category alone. With no match a toast is shown and 88/2 reported.
     * Otherwise 88/1 is labelled "1" when several activities match and "0" for one, and the intent
     * is started. Always returns null.
     */
    @JavascriptInterface
    public String flvPlay(String src, String type) {
        UserBehaviorLogManager.report("88", "0");
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String logType = "video/x-flv";
        if (!TextUtils.isEmpty(type)) {
            logType = type;
        }
        intent.setDataAndType(Uri.parse(src), logType);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        List<ResolveInfo> list = BrowserActivity.getInstance().getPackageManager()
                .queryIntentActivities(intent, 0);
        if (list == null || list.size() == 0) {
            Toast.makeText(BrowserActivity.getInstance(),
                    R.string.flashplay_novideo_prompt,
                    Toast.LENGTH_LONG).show();
            UserBehaviorLogManager.report("88", "2");
        } else {
            UserBehaviorLogManager.reportWithLabel("88", "1", list.size() > 1 ? "1" : "0");
            BrowserActivity.getInstance().startActivity(intent);
        }
        return null;
    }

    /**
     * Example: a default locale of en_US is returned as en-US.
     */
    @JavascriptInterface
    public String getLocale() {
        return Locale.getDefault().toString().replace('_', '-');
    }

    @JavascriptInterface
    public int getMaxPrefetchCount() {
        return 10;
    }

    @JavascriptInterface
    public String getTranslateLoadingTip() {
        return tab.getCurrentWebView().getContext().getString(R.string.translating);
    }

    @JavascriptInterface
    public String getTranslateTargetLanguageCode() {
        return tab.getTranslateTarget();
    }

    /**
     * captureReady is tested apart from the chain below, so it runs and the call then returns
     * null. Names that carry arguments expect param to be a JSONObject; a missing key is logged,
     * the call is skipped and the result stays null. Unknown names also return null.
     */
    @Override
    public String handleJs2Java(final Object param, final String callbackName) {
        String result = null;
        if (!TextUtils.isEmpty(callbackName)) {
            if (callbackName.equals("captureReady")) {
                captureReady();
            }
            if (callbackName.equals("getLocale")) {
                result = buildLocaleJson();
            } else if (callbackName.equals("prefetch")) {
                result = buildPrefetchJson();
            } else if (callbackName.equals("prefetchCount")) {
                result = buildPrefetchCountJson();
            } else if (callbackName.equals("translateTargetLanguageCode")) {
                result = buildTranslateLangJson();
            } else if (callbackName.equals("translateLoadingTip")) {
                result = buildTranslateTipJson();
            } else if (callbackName.equals("setTranslateTargetLanguageCode")) {
                final JSONObject jObj = (JSONObject)param;
                try {
                    String code;
                    code = jObj.getString("translateTargetLanguageCode");
                    setTranslateTargetLanguageCode(code);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("KInjectionJavaScriptObject",
                            "js--" + "setTranslateTargetLanguageCode" + "-function format error!");
                }
            } else if (callbackName.equals("print")) {
                final JSONObject jObj = (JSONObject)param;
                try {
                    String log = jObj.getString("log");
                    print(log);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("KInjectionJavaScriptObject", "js--" + "print" + "-function format error!");
                }
            } else if ("flvPlay".equals(callbackName)) {
                final JSONObject jo = (JSONObject) param;
                try {
                    String src = jo.getString("src");
                    // Both keys must be present; a missing type aborts the call even though
                    // flvPlay has a default for an empty type.
                    String type = jo.getString("type");
                    result = flvPlay(src, type);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if ("flashPromptShow".equals(callbackName)) {
                flashPromptShow();
            } else if ("flashAnchorClick".equals(callbackName)) {
                flashAnchorClick();
            }
        }
        return result;
    }

    /**
     * Every condition is read fresh on each call: this bridge's switch, the helper's network
     * state, and the tab being neither home nor paused.
     */
    @JavascriptInterface
    public boolean isPrefetch() {
        return prefetchAccessibility
                && PrefetchInjectionHelper.getInstance().isNetworkReady()
                && !tab.isHomeOrLastHome()
                && !tab.isPaused();
    }

    public boolean isPrefetchAccessibility() {
        return prefetchAccessibility;
    }

    @JavascriptInterface
    public void print(String log) {
        Log.w("jslog", log);
    }

    /**
     * Rebinds the bridge to another tab; later callbacks, including runnables already posted by
     * captureReady, read the new tab.
     */
    public void setKTab(final WebTab t) {
        tab = t;
    }

    public void setPrefetchAccessibility(boolean enabled) {
        prefetchAccessibility = enabled;
    }

    @JavascriptInterface
    public void setTranslateTargetLanguageCode(String targetLanguageCode) {
        tab.setTranslateTarget(targetLanguageCode);
    }
}
