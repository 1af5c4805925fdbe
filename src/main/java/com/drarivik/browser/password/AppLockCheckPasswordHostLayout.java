/*
 * Hosts both password screens for the check activity. setup inflates the pattern and passcode view
 * stubs, hands each of them the launch intent and a shared forwarding listener, and fits the
 * title-bar action text. refresh, which runs on every resume, shows one screen and hides the other
 * according to the requested type or, for NONE, the passcode preference. Child events pass through
 * layoutEventListener to the activity's OnHostViewListener, and the current type is read back from
 * whichever child is visible. setup must run before refresh and onPause, which use both child
 * layouts.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BrowserModeUtil;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.TitleBar;

import java.util.Locale;

public class AppLockCheckPasswordHostLayout extends RelativeLayout {
	private static final String TAG = AppLockCheckPasswordHostLayout.class
			.getSimpleName();
	private Intent intent;

	private AppLockCheckPatternLayout patternLayout;
	private AppLockCheckPasscodeLayout passcodeLayout;

	private TextView fingerprintHintText;
	private View fingerprintHintArrow;

	private Toast toast;

	/**
	 * Ordinal order matters here, because the activity picks the type by index from an int extra.
	 */
	public static enum PasswordType {
		NONE, PATTERN, PASSCODE;
	}

	private AppLockCheckPasswordHostLayout.OnHostViewListener hostViewListener;

	/**
	 * Stays NONE until setup; NONE makes showLayoutForType fall back to the passcode-enabled
	 * preference.
	 */
	private PasswordType passwordType = PasswordType.NONE;

	/**
	 * Forwards each child-layout event to the activity's listener and drops it while no listener
	 * is set.
	 */
	private AppLockCheckPasswordHostLayout.OnLayoutEventListener layoutEventListener = new AppLockCheckPasswordHostLayout.OnLayoutEventListener() {
		@Override
		public void onPasswordVerified() {
			if (hostViewListener != null)
				hostViewListener.onPasswordVerified();
		}

		@Override
		public void onSwitchMethod() {
			if (hostViewListener != null)
				hostViewListener.onSwitchMethod();
		}

		@Override
		public void onForgotPassword() {
			if (hostViewListener != null)
				hostViewListener.onForgotPassword();
		}

		@Override
		public void onSecondaryAction() {
			if (hostViewListener != null)
				hostViewListener.onSecondaryAction();
		}
	};

	private Runnable hideHintRunnable = new Runnable() {
		@Override
		public void run() {
		}
	};

	private void scheduleHintHide() {
		postDelayed(hideHintRunnable, 500);
	}

	private void cancelHintHide() {
		removeCallbacks(hideHintRunnable);
	}

	private void showFingerprintHint(View paramView) {
		// Only stored counts of 0 and 1 pass, and each pass raises the count, so the hint timer
		// starts at most twice across launches; a count of 2 or more skips it.
		int i = PrefSettingsModel.getInstance().getFingerprintHintCount();
		if (i <= 1) {
			scheduleHintHide();
			++i;
			PrefSettingsModel.getInstance().saveFingerprintHintCount(i);
		}

	}

	private void showLayoutForType(PasswordType type) {
		// Each branch makes one child VISIBLE and the other GONE and reports the screen it shows;
		// getPasswordType later relies on that visibility.
		if (PasswordType.NONE != type) {
			if (PasswordType.PASSCODE == type) {
				passcodeLayout.setVisibility(true);
				patternLayout.setVisibility(false);
				PasswordStats.report("8", "1");
			} else if (PasswordType.PATTERN == type) {
				passcodeLayout.setVisibility(false);
				patternLayout.setVisibility(true);
				PasswordStats.report("7", "1");
			}
		} else {
			// For NONE, the passcode screen is shown when the passcode preference is enabled, and
			// the pattern screen otherwise.
			if (PrefSettingsModel.getInstance().isApplockPasscodeEnabled()) {
				passcodeLayout.setVisibility(true);
				patternLayout.setVisibility(false);
				PasswordStats.report("8", "1");
			} else {
				passcodeLayout.setVisibility(false);
				patternLayout.setVisibility(true);
				PasswordStats.report("7", "1");
			}
		}
	}

	private void adjustTitleBarText(PasswordType type) {
		View passwordLayout;
		// NONE leaves the title bar untouched.
		if (PasswordType.PASSCODE == type) {
			passwordLayout = passcodeLayout;
		} else if (PasswordType.PATTERN == type) {
			passwordLayout = patternLayout;
		} else {
			return;
		}

		TitleBar titleBar = (TitleBar) passwordLayout
				.findViewById(R.id.title_layout);
		if (titleBar != null) {
			TextView actionView = titleBar.getActionView();
			Locale locale = getResources().getConfiguration().locale;
			// English text only gets a fixed 13 dip size; for other languages the text is measured
			// to decide whether the action text fits.
			if ((locale != null)
					&& (Locale.ENGLISH.getLanguage().equals(
							locale.getLanguage()))) {
				actionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0F);
			} else {
				Paint paint = new Paint();
				paint.setTextSize(actionView.getTextSize());
				Rect textBounds = new Rect();
				paint.getTextBounds(actionView.getText()
						.toString(), 0, actionView.getText().length(),
						textBounds);
				// the action text does not fit into two fifths of the screen width
				boolean tooWide = textBounds.right - textBounds.left > BrowserModeUtil
						.getScreenWidth()
						* 2
						/ 5
						- ScreenMetrics.dpToPx(10.0F)
						* 2;
				// Example: on a 1080-pixel-wide screen where 10 dp is 30 pixels, the limit is
				// 1080*2/5 - 60 = 372, so text measuring 400 pixels is hidden and the first action
				// item is shown in its place.
				actionView
						.setVisibility(tooWide ? View.GONE : View.VISIBLE);
				titleBar
						.setFirstActionItemVisibility(tooWide ? View.VISIBLE
								: View.GONE);
				// The fingerprint hint counter only advances when the action text had to be
				// replaced.
				if (tooWide) {
					showFingerprintHint(passwordLayout);
				}
			}
		}
	}

	private void initPatternLayout() {
		// Inflating the stub removes it from the hierarchy, so a second call would find no stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.check_password_pattern_layout);
		viewStub.setLayoutResource(R.layout.intl_activity_layout_check_pattern);
		viewStub.inflate();
		patternLayout = (AppLockCheckPatternLayout) findViewById(R.id.antitheft_main_root_layout);
		// updateIntent already reads the extras and builds the views; the listener is attached
		// afterwards.
		patternLayout.updateIntent(this.intent);
		patternLayout.setListener(this.layoutEventListener);
	}

	private void initPasscodeLayout() {
		ViewStub viewStub = (ViewStub) findViewById(R.id.check_password_passcode_layout);
		viewStub.setLayoutResource(R.layout.intl_activity_layout_applock_password_check);
		viewStub.inflate();
		passcodeLayout = (AppLockCheckPasscodeLayout) findViewById(R.id.applock_password_setting);
		passcodeLayout.initWithIntent(this.intent);
		passcodeLayout.setListener(this.layoutEventListener);
	}

	private void prepareLayout() {
	}

	private void releaseLayout() {
	}

	public AppLockCheckPasswordHostLayout(Context context) {
		super(context);
	}

	public AppLockCheckPasswordHostLayout(Context context,
			AttributeSet attrs) {
		super(context, attrs);
	}

	public AppLockCheckPasswordHostLayout(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs on every activity resume and needs both child layouts, so setup must have been called
	 * first.
	 */
	public void refresh() {
		showLayoutForType(passwordType);
		this.patternLayout.updateBackground();
		this.passcodeLayout.refresh();
		this.prepareLayout();
	}

	public void setup(
			Intent launchIntent,
			PasswordType type,
			AppLockCheckPasswordHostLayout.OnHostViewListener listener) {
		this.intent = launchIntent;
		this.hostViewListener = listener;
		this.passwordType = type;
		// Both stubs are inflated whatever the type, so changing screens later only changes
		// visibility.
		initPatternLayout();
		initPasscodeLayout();
		// Runs after both inflations, since it looks up the title bar inside the chosen child.
		adjustTitleBarText(type);
		fingerprintHintText = (TextView) findViewById(R.id.check_fingerprint_hint_text);
		fingerprintHintArrow = findViewById(R.id.check_fingerprint_hint_arrow);
		toast = new Toast(getContext());
	}

	public void onPause() {
		patternLayout.onPause();
		releaseLayout();
		cancelHintHide();
	}

	public AppLockCheckPasswordHostLayout.PasswordType getPasswordType() {
		// Passcode is checked first; when neither child exists yet or neither is VISIBLE, NONE is
		// returned.
		if ((this.passcodeLayout != null)
				&& (View.VISIBLE == this.passcodeLayout.getVisibility()))
			return AppLockCheckPasswordHostLayout.PasswordType.PASSCODE;
		if ((this.patternLayout != null)
				&& (View.VISIBLE == this.patternLayout.getVisibility())) {
			return AppLockCheckPasswordHostLayout.PasswordType.PATTERN;
		}
		return AppLockCheckPasswordHostLayout.PasswordType.NONE;
	}

	/**
	 * Activity-side callbacks; layoutEventListener relays each OnLayoutEventListener call to the
	 * method of the same name here.
	 */
	public static abstract interface OnHostViewListener {
		public abstract void onPasswordVerified();

		public abstract void onSwitchMethod();

		public abstract void onForgotPassword();

		public abstract void onSecondaryAction();
	}

	/**
	 * Implemented by layoutEventListener and given to both child layouts through setListener.
	 */
	public static abstract interface OnLayoutEventListener {
		public abstract void onPasswordVerified();

		public abstract void onSwitchMethod();

		public abstract void onForgotPassword();

		public abstract void onSecondaryAction();
	}
}
