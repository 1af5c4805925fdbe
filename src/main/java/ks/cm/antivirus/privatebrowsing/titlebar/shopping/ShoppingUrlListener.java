/*
 * Watches phishing-check results and starts one ShoppingScanTask the first time a shopping site's
 * host is seen. Results for a host other than the current tab's, or for the last handled host, are
 * dropped. A new host resets checked and records whether it is a shopping site. checked then stops
 * a second scan on the same host.
 */
package ks.cm.antivirus.privatebrowsing.titlebar.shopping;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.drarivik.browser.MainController;
import com.drarivik.safe.SafeService;

public class ShoppingUrlListener implements SafeService.PhishingUrlListener {
	private MainController mainController;
    private boolean safeUrl = false;
    private boolean checked = false;
    private String lastHost;

	public ShoppingUrlListener(@NonNull final MainController mainController) {
		this.mainController = mainController;
		SafeService.getInstance().addPhishingUrlListener(this);
	}

	private boolean isEnabled() {
	    return safeUrl;
	}
	
	/**
	 * Returns true when it cannot compare (a missing controller, tab, view, URL or host). It
	 * returns false only when both hosts exist and differ; for example, current host a with a
	 * result for host b gives false.
	 */
	private boolean matchesCurrentHost(final Uri url) {
		if (mainController != null
				&& mainController.getTabController() != null
				&& mainController.getTabController().getCurrentTab() != null
				&& mainController.getTabController().getCurrentTab().getWebView() != null
				&& mainController.getTabController().getCurrentTab().getWebView().getUrl() != null) {
			final String currentHost = Uri.parse(mainController
					.getTabController().getCurrentTab().getWebView().getUrl()).getHost();
			return url == null || currentHost == null 
			        || url.getHost() == null || url.getHost().equals(currentHost);
		}
		return true;
	}

	private void startShoppingScan() {
	    // From onPhishingUrlChecked safeUrl is already true, so checked is what limits the scan to
	    // one per host.
	    if (!checked && isEnabled()) {
	        checked = true;
    		if (mainController != null
    				&& mainController.getAddressBar() != null) {
    		    mainController.dismissSmartInput();
    		}
    		final ShoppingScanTask scanTask = new ShoppingScanTask(mainController);
    		scanTask.execute();
	    }
	}

    @Override
    public void onPhishingUrlChecked(SafeService.PhishingUrlListener lis, int id, String sUrl, int levelSafe, int options) {
        final Uri url = Uri.parse(sUrl);
        // TextUtils.equals treats two null hosts as equal, so repeated null-host results after the
        // first are ignored.
        if (matchesCurrentHost(url) && !TextUtils.equals(url.getHost(), lastHost)) { 
            lastHost = url.getHost();
            safeUrl = SafeService.isShoppingSite(options);
            checked = false;
            if (safeUrl) {
                startShoppingScan();
            }
        }
    }
}
