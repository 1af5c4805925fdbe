/*
 * Supplies the title, subtitle and icon resources for the bad-certificate warning. Its onShown and
 * onContinue behave the same way as in MaliciousWebsiteWarning, and WebsiteWarningView picks its
 * unsafe-website layouts for instances of this class.
 */
package ks.cm.antivirus.privatebrowsing.warning;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.safe.SafeService;

public class UnsafeWebsiteWarning extends ViewEventSource {
	private static final String TAG = MaliciousWebsiteWarning.class.getSimpleName();
	public UnsafeWebsiteWarning(MainController controller, String url,
			String title) {
		super(controller, url, title);
	}
	
	@Override
	public int getTitleRes() {
		return R.string.pb_ssl_bad_certificate_title;
	}

	@Override
	public int getSubtitleRes() {
		return R.string.pb_ssl_bad_certificate_subtitle;
	}

	@Override
	public int getIconRes() {
		return R.drawable.certificate_unverified;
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
