/*
 * Supplies the title, subtitle and icon resources for the malicious-page warning shown by
 * WebsiteWarningView. Its onShown dispatches command 3 to the controller. Its onContinue marks the
 * url as ignored in SafeService and reloads the WebView.
 */
package ks.cm.antivirus.privatebrowsing.warning;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.safe.SafeService;

public class MaliciousWebsiteWarning extends ViewEventSource  {
	private static final String TAG = MaliciousWebsiteWarning.class.getSimpleName();
	public MaliciousWebsiteWarning(MainController controller, String url,
			String title) {
		super(controller, url, title);
	}
	@Override
	public int getTitleRes() {
		return R.string.pb_check_malicious;
	}
	@Override
	public int getSubtitleRes() {
		return R.string.intl_maliciout_url_chrome_new;
	}
	@Override
	public int getIconRes() {
		return R.drawable.malicious_webpage;
	}
	@Override
	public void onShown() {
		// WebsiteWarningView calls this from its back-click handler.
		controller.dispatchCommand(3, new Object[0]);
	}
	@Override
	public void onContinue() {
        // The url is marked ignored before the reload starts.
        SafeService.getInstance().ignoreUrl(url, 6);
        controller.getWebView().reload();
	}
	@Override
	public void onResume() {
		super.onResume();
	}
}
