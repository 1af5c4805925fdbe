/*
 * Reacts to URL safety verdicts from SafeService. For each result it finds the tab whose safe
 * count equals sourceAppId, stores the threat type on it, updates the address bar icon, shows a
 * malicious or unsafe warning panel and reports the scan once per tab. The shown URL and verdict
 * are kept in pendingUrl, pendingThreatType and pendingFlags, so checkUrl can show the same panel
 * again for that URL or close the full-page panel for any other blocked URL. The inner JavaScript
 * handler serves the warning page's continue, stop and feedback actions. It shares scanSource,
 * scanCategory, unsafePageShowing and currentUnsafeUrl with reportScanResult.
 */
package com.drarivik.browser.view.controller;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.content.widget.infobar.InfoBar;
import com.drarivik.browser.content.widget.infobar.InfoBarDismissedListener;
import com.drarivik.browser.content.widget.infobar.SecuritySiteInfoBar;
import com.drarivik.browser.core.glue.IKJs2JavaHandler;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.ui.PrivateBrowsingPanelController;
import com.drarivik.browser.ui.smart.widget.PopupRateController;
import com.drarivik.browser.ui.smart.widget.RateDialog;
import com.drarivik.browser.utils.UrlUtils;
import com.drarivik.debug.DebugLog;
import com.drarivik.safe.SafeService;
import com.drarivik.toolkit.ToolkitActivity;

import java.net.URL;

import ks.cm.antivirus.report.BrowsingSafeScanReport;
import ks.cm.antivirus.privatebrowsing.warning.MaliciousWebsiteWarning;
import ks.cm.antivirus.privatebrowsing.warning.UnsafeWebsiteWarning;

import org.chromium.base.ThreadUtils;

public class SecurityPageController implements InfoBarDismissedListener , SafeService.PhishingUrlListener{

    private MainController mainController;



    /**
     * Written when an UnSafeWebPageJavaScriptInterface is created, then reused by its action
     * reports and by reportScanResult.
     */
    private byte scanSource;

    private byte scanCategory;

    /**
     * Set to true when a JavaScript handler is created, and cleared only by reportScanResult on
     * error 5.
     */
    private boolean unsafePageShowing = false;

    private String currentUnsafeUrl;

    private String pendingUrl = null;

    private int pendingThreatType = 0;

    private int pendingFlags = 0;

    public SecurityPageController(MainController controller) {
        this.mainController = controller;
    }




    /**
     * Maps a verdict to a log entry under key "50". Safe gives "1", malicious gives "0" labelled
     * with the url, raw 1 gives "3" and raw 2 gives "2". The SafeService tests run first, and any
     * other value logs nothing.
     */
    private void reportScanEvent(int ret, String url) {
        if (SafeService.isSafe(ret)) {
            UserBehaviorLogManager.report("50", "1");
        } else if (SafeService.isMalicious(ret)) {
            UserBehaviorLogManager.reportWithLabel("50", "0", url);
        } else if (ret == 1) {
            UserBehaviorLogManager.report("50", "3");
        } else if (ret == 2) {
            UserBehaviorLogManager.report("50", "2");
        }
    }



    /**
     * The threat type is always stored on the tab. The infobar hook runs only while the
     * security-infobar preference is on.
     */
    private void updateTabSecurity(WebTab tab, int type) {
        tab.getSafetyState().setSafeState(type);
        if (PrefSettingsModel.getInstance().isSecurityInfobar()) {
            onTabSecurityChanged(tab, type);
        }
    }

    /**
     * markWarned limits the scan report to the first result for each tab, however many results
     * arrive later.
     */
    private void handleTabChecked(WebTab tab, int type, String url) {
        tab.getWebView();
        if (!tab.getSafetyState().isWarned()) {
            tab.getSafetyState().markWarned();
            reportScanEvent(type, url);
        }
    }

    /**
     * A trusted type is tested first and shows nothing. Malicious and unsafe types stop the tab's
     * load when it has a WebView, attach the matching warning panel through the panel controller
     * from service 17, and remember url, threatType and ret for checkUrl. tab can be null, as it
     * is when called from checkUrl.
     */
    private void showUnsafeWarning(WebTab tab, String url,
                                   int threatType,int ret) {
        if (SafeService.isTrusted(threatType)) {
            // trusted: no warning page
        } else if (SafeService.isMalicious(threatType)) {
            if (null != tab && null != tab.getWebView()) {
                tab.getWebView().stopLoading();
            }
             MaliciousWebsiteWarning unsafeWebPage = new MaliciousWebsiteWarning(mainController, url,
                    url);
            PrivateBrowsingPanelController pbPanelController = (PrivateBrowsingPanelController) mainController.getService(17);
            pbPanelController.attachPanel(unsafeWebPage);

             pendingUrl = url;
             pendingThreatType = threatType;
             pendingFlags = ret;

        } else if (SafeService.isUnsafe(threatType)) {

            if (null != tab && null != tab.getWebView()) {
                tab.getWebView().stopLoading();
            }
            UnsafeWebsiteWarning unsafeWebPage = new UnsafeWebsiteWarning(mainController, url,
                    url);
            PrivateBrowsingPanelController pbPanelController = (PrivateBrowsingPanelController) mainController.getService(17);
            pbPanelController.attachPanel(unsafeWebPage);


            pendingUrl = url;
             pendingThreatType = threatType;
             pendingFlags = ret;

        }
    }


    private void onTabSecurityChanged(WebTab tab, int type) {


    }

    /**
     * The icon changes only for the current tab, never for the home page, and only when an address
     * bar exists.
     */
    private void updateSecurityIcon(WebTab tab, int type) {
        if (tab.equals(mainController.getTabController().getCurrentTab())
                && !tab.isHomePage()
                && null != mainController.getAddressBar()) {
            mainController.getAddressBar().setSecurityIcon(type);
        }
    }



    /**
     * JavaScript bridge for the warning page. Creating one marks the warning as showing, records
     * its URL and sets the shared scan source and category used by later reports.
     */
    public class UnSafeWebPageJavaScriptInterface implements IKJs2JavaHandler {
        private WebTab mTab;
        private String mWebUrl;
        private int mUrlType;

        private final static String UNSAFE_CONTINUE = "unsafecontinue";
        private final static String UNSAFES_STOP_VISITIN = "unsafestopvisiting";
        private final static String UNSAFE_FEDDBACK = "unsafefeedback";

        public UnSafeWebPageJavaScriptInterface(WebTab tab, String url, int type) {
            mWebUrl = url;
            mUrlType = type;
            mTab = tab;
            unsafePageShowing = true;
            currentUnsafeUrl = url;
            if(DebugLog.enabled){
                DebugLog.log("ScanShopping","url " + mWebUrl + " type " + mUrlType);
            }

            // Source starts at 2. Type 5 gives category 5, type 9 changes source to 4 with
            // category 3, and any other type gives category 6. For example, type 7 gives source 2
            // and category 6.
            scanSource = 2;
            if (mUrlType == 5) {
                scanCategory = 5;
            } else if (mUrlType == 9) {
                scanSource = 4;
                scanCategory = 3;
            } else {
                scanCategory = 6;
            }
            BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    (byte) 1, scanSource, scanCategory, mWebUrl);
            report.report();

        }

        /**
         * Acts only on a non-empty message with a tab present, and only while the tab's WebView
         * URL counts as unsafe or risky to UrlUtils. Unknown messages change nothing, and the
         * method always returns null.
         */
        @Override
        public String handleJs2Java(Object obj, String message) {
            if (TextUtils.isEmpty(message) || null == mTab) {
                return null;
            }
            String url = mTab.getWebView().getUrl();

            if (UrlUtils.isUnsafeUrl(url) || UrlUtils.isRiskyUrl(url)) {

                if (message.equals(UNSAFES_STOP_VISITIN)) {

                    unsafestopvisiting();

                }else if(message.equals(UNSAFE_CONTINUE)){

                    unsafecontinue();

                } else if (message.equals(UNSAFE_FEDDBACK)) {

                    unsafefeedback();

                }
            }
            return null;
        }

        /**
         * Only the host of the URL is logged. A URL that cannot be parsed is dropped silently, so
         * nothing is reported.
         */
        private void reportAction(String type, String action, String url) {
            try {
                URL reportUrl = new URL(url);
                UserBehaviorLogManager.reportWithLabel(type, action,
                        reportUrl.getHost());
            } catch (Exception e) {

            }
        }

        /**
         * WebView calls JavascriptInterface methods on a background thread, so the
         * allow-and-reload step is posted to the UI thread. The tab's recorded state decides
         * whether the URL goes on the malicious or the unsafe allow list before it loads again.
         */
        @JavascriptInterface
        public void unsafecontinue() {
            reportAction("51", "1", mWebUrl);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (SafeService.isMalicious(mTab.getSafetyState()
                            .getSafeState())) {
                        SafeService.getInstance().allowMaliciousUrl(
                                mWebUrl, mUrlType);
                    } else {
                        SafeService.getInstance().allowUnsafeUrl(
                                mWebUrl, mUrlType);
                    }
                    mTab.getWebView().loadUrl(
                            mWebUrl);
                }
            });
            BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    (byte) 7, scanSource, scanCategory, mWebUrl);
            report.report();
        }

        /**
         * Opens the feedback screen on the UI thread and reports action 9 with the stored scan
         * source and category.
         */
        @JavascriptInterface
        public void unsafefeedback() {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToolkitActivity.startToolkit(mainController.getContext(),
                            R.layout.feedback_layout);
                }
            });
            BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    (byte) 9, scanSource, scanCategory, mWebUrl);
            report.report();
        }

        /**
         * May show a rating prompt if its controller allows it, then closes the warned tab and
         * hides the menu. Both steps run on the UI thread.
         */
        @JavascriptInterface
        public void unsafestopvisiting() {
            reportAction("51", "0", mWebUrl);
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PopupRateController rateDialogController = new PopupRateController(
                            mainController.getActivity(), RateDialog.RatePromptType.STOPVISITING);
                    if (rateDialogController.shouldShow()) {
                        rateDialogController.showDialog();
                    }

                    mainController.getTabController().removeTab(mTab);
                    mainController.setMenuVisible(false);
                }
            });
            BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    (byte) 8, scanSource, scanCategory, mWebUrl);
            report.report();
        }
    }

    /**
     * Reports how the warning page ended. It acts only while a warning is showing, the error is
     * not 8, a current WebView with a URL exists, and that URL contains one of the two page
     * addresses tested below.
     */
    public void reportScanResult(int error) {

        byte actionoType = 5;

        if ((unsafePageShowing)
                && (error != 8)

                && (BrowserActivity
                .getInstance().getMainController().getCurrentWebView() != null)

                && (currentUnsafeUrl != null)

                && (BrowserActivity
                .getInstance()
                .getMainController()
                .getCurrentWebView()
                .getUrl() != null)

                && (BrowserActivity
                .getInstance().getMainController().getCurrentWebView().getUrl().contains("http://pages.vendor.example/webpage/risky.html") || (BrowserActivity
                .getInstance().getMainController().getCurrentWebView().getUrl().contains("http://pages.vendor.example/webpage/unsafe.html")))) {

            // Error 3 reports action 4, error 5 keeps action 5 and clears unsafePageShowing, and
            // any other error, such as 2, reports action 20.
            if (error == 3) {
                actionoType = 4;
            } else if (error == 5) {
                unsafePageShowing = false;
            } else {
                actionoType = 20;
            }
            BrowsingSafeScanReport report = new BrowsingSafeScanReport(
                    actionoType, scanSource, scanCategory, currentUnsafeUrl);
            report.report();
        }
    }

    /**
     * Handles only the first tab whose safe count equals sourceAppId. If no tab matches, the
     * result is dropped.
     */
    public void onSecurityCheckResult(int sourceAppId,String url,int threatType,int ret) {

        KTabController tabController = mainController.getTabController();

        int count = tabController.getTabCount();

        for (int i = 0; i < count; ++i) {
            WebTab tab = tabController.getTab(i);
            if (tab.getSafetyState().getSafeCount() != sourceAppId) {
                continue;
            } else {


                updateTabSecurity(tab, threatType);

                updateSecurityIcon(tab, threatType);

                showUnsafeWarning(tab, url, threatType, ret);

                handleTabChecked(tab, threatType, url);

                break;
            }
        }
    }

    /**
     * Any dismissed infobar closes the current tab's security infobar, if that is the kind the tab
     * holds. A current tab must exist.
     */
    @Override
    public void onDismissed(InfoBar infoBar) {

        WebTab tab = mainController.getTabController().getCurrentTab();

        if (tab.isInfoBarOfType(SecuritySiteInfoBar.class)) {
            tab.dismissSecurityInfoBar();
        }
    }

    @Override
    public void onPhishingUrlChecked(SafeService.PhishingUrlListener listener,
                  int sourceAppId,String url,int threatType,int ret) {
         onSecurityCheckResult(sourceAppId,url,threatType,ret);
    }

    /**
     * Allowed URLs cause nothing. A blocked URL equal to pendingUrl brings the warning back from
     * the stored verdict with no tab, so no load is stopped. Any other blocked URL closes the
     * full-page panel.
     */
    public void checkUrl(final String url){
        if(!SafeService.getInstance().isAllowed(url)){
            if(url != null && pendingUrl != null && url.equals(pendingUrl)){
                showUnsafeWarning(null,url,pendingThreatType,pendingFlags);
            }else{
               PrivateBrowsingPanelController pbPanelController = (PrivateBrowsingPanelController) mainController.getService(17);
               pbPanelController.destroyFullPage();
            }
        }
    }

}
