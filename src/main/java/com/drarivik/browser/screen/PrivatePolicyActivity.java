/*
 * Shows a title bar and a web page whose title and URL come from two string extras of the
 * launching intent; tapping the title bar closes the screen. The web view follows the activity's
 * pause, resume and destroy.
 */
package com.drarivik.browser.screen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.armorfly.premium.R;

public class PrivatePolicyActivity extends Activity implements
		View.OnClickListener {
	private WebView webView;
	private TextView titleView;
	private LinearLayout titleLayout;

	@Override
	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_private_policy);
		Intent intent = getIntent();
		String title = intent
				.getStringExtra("com.armorfly.premium.setting_clause_title");
		String loadUrl = intent
				.getStringExtra("com.armorfly.premium.setting_clause_load_url");
		titleLayout = (LinearLayout) findViewById(R.id.action_title_layout);
		titleView = (TextView) findViewById(R.id.name);
		titleView.setText(title);
		titleLayout.setOnClickListener(this);
		webView = (WebView) findViewById(R.id.webview);
		// The URL is passed as received, with no check of the extra.
		webView.loadUrl(loadUrl);
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// Destroyed in onDestroy so the page's resources don't outlive the activity.
			webView.destroy();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (webView != null) {
			// Pausing the web view lets it stop page activity while the screen is in the
			// background; onResume restarts it.
			webView.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (webView != null) {
			webView.onResume();
		}
	}

}
