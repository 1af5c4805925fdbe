/*
 * Draws and checks the unlock pattern. updateIntent reads the title extras, then binds the
 * LockPatternView, the title texts, the switch-method link and the title bar. A pattern shorter
 * than 4 cells, or one rejected by LockPatternUtils, puts the view in the wrong state and the
 * background in the risk color, and message 256, queued for one second, clears the pattern and
 * restores the normal style. A correct pattern, the forgot-pattern action and the switch-method
 * link are reported to the host through OnLayoutEventListener. Starting a new pattern and onPause
 * both cancel a pending clear.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.lockpattern.LockPatternView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.SafeGradientColors;
import com.drarivik.browser.ui.ScanScreenView;
import com.drarivik.browser.utils.LockScreenColors;
import com.drarivik.browser.view.impl.KTitle;

import java.util.List;

public class AppLockCheckPatternLayout extends RelativeLayout implements
		View.OnClickListener {
	private Intent intent = null;
	private String title = null;
	private String mainTitle = null;
	private String subtitle = null;
	private boolean useVaultPassword = false;
	private boolean showSwitchMethod = false;
	private LockPatternView patternView = null;
	private TextView switchMethodView = null;

	private ScanScreenView scanScreenView;

	private TextView titleView;
	private TextView subtitleView;
	private static int subtitleColor = Color.parseColor("#58595b");
	private static final int whiteColor = Color.parseColor("#ffffff");

	private View patternContainer;
	private AppLockCheckPasswordHostLayout.OnLayoutEventListener layoutListener;

	/**
	 * Message 256 is the delayed reset queued after a wrong pattern; it reads the invisible-path
	 * preference again because a wrong pattern turns stealth mode off.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 256:
				if (patternView != null) {
					patternView.clearPattern();
					patternView.setInStealthMode(PrefSettingsModel
							.getInstance().isApplockInvisiblePatternPath());
					applyStatusStyle(1);
				}
				break;
			default:
				break;
			}
		}
	};

	private LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {
		@Override
		public void onPatternStart() {
			patternView.setInStealthMode(PrefSettingsModel.getInstance()
					.isApplockInvisiblePatternPath());
			// Cancels a pending reset so that a pattern the user has just started is not wiped.
			handler.removeMessages(256);
		}

		@Override
		public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		}

		@Override
		public void onPatternCleared() {
		}

		@Override
		public void onPatternDetected(List<LockPatternView.Cell> pattern) {
			// Patterns of fewer than 4 cells are rejected without being checked and without a
			// failure statistic; for example, a 3-dot pattern shows Wrong and clears after 1000
			// ms.
			if (pattern.size() < 4) {
				patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				handler.sendEmptyMessageDelayed(256, 1000L);
				applyStatusStyle(2);
			} else if (isPatternCorrect(pattern)) {
				PasswordStats.report("7", "8");
				
				if (layoutListener != null)
					layoutListener.onPasswordVerified();
			}else {
				// Stealth mode is turned off so that the wrong path stays visible until the reset
				// message restores the preference.
				patternView.setInStealthMode(false);
				patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
				handler.sendEmptyMessageDelayed(256, 1000L);
				applyStatusStyle(2);
				PasswordStats.report("7", "9");
			}
		}
	};

	/**
	 * Status 1 restores the normal look after a reset and status 2 paints the risk background;
	 * other values do nothing.
	 */
	private void applyStatusStyle(int status) {
		switch (status) {
		case 1:
			try {
				setContainerVisibility(0);
				if (scanScreenView != null) {
					scanScreenView.setBackgroundColor(getResources().getColor(
							LockScreenColors.getLockBgColor()));
				}
				// A null subtitle hides the subtitle view instead of showing empty text.
				if (this.subtitle == null) {
					subtitleView.setVisibility(View.INVISIBLE);
					break;
				}
				subtitleView.setTextColor(subtitleColor);
				subtitleView.setText(this.subtitle);
				subtitleView.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 2:
			try {
				if (this.scanScreenView == null) {
					break;
				}
				this.scanScreenView.setBackgroundColor(this.getResources().getColor(R.color.intl_backgroud_color_risk));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}

	}

	private boolean isPatternCorrect(List<LockPatternView.Cell> pattern) {
		return LockPatternUtils.checkPattern(pattern);
	}

	private void setContainerVisibility(int visibility) {
		// Only 0 is handled, which makes the container VISIBLE; other values are ignored.
		switch (visibility) {
		case 0:
			this.patternContainer.setVisibility(View.VISIBLE);
			break;
		}

	}

	public AppLockCheckPatternLayout(Context context) {
		super(context);
	}

	public AppLockCheckPatternLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppLockCheckPatternLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void readIntentExtras() {
		// Without an intent, the earlier title fields are kept, and initViews fills in defaults
		// for any that are null.
		if (this.intent == null) {
			return;
		}
		// Starts from the default title and replaces it only with a non-empty extra_title.
		this.title = getContext().getString(R.string.intl_applock_ktitlebar_name);
		if (this.intent.hasExtra("extra_title")) {
			String extraTitle = this.intent.getStringExtra("extra_title");
			if (!TextUtils.isEmpty(extraTitle)) {
				title = extraTitle;
			}
		}
		if (this.intent.hasExtra("extra_main_title")) {
			this.mainTitle = this.intent.getStringExtra("extra_main_title");
		} else {
			this.mainTitle = null;
		}
		if (this.intent.hasExtra("extra_subtitle")) {
			this.subtitle = this.intent.getStringExtra("extra_subtitle");
		} else {
			this.subtitle = null;
		}
		this.useVaultPassword = this.intent.getBooleanExtra(
				"use_vault_password", false);

	}

	private void initViews() {
		patternView = (LockPatternView) findViewById(R.id.lockpattern_pattern_layout);
		patternView.setInStealthMode(PrefSettingsModel.getInstance()
				.isApplockInvisiblePatternPath());
		patternView.setInArrowMode(false);
		patternView.setOnPatternListener(patternListener);

		// scanScreenView and patternContainer are looked up by the same id, so both refer to the
		// same view.
		scanScreenView = (ScanScreenView) findViewById(R.id.lock_pattern_layout);
		if (this.scanScreenView != null) {
			scanScreenView.resetCenter();
			scanScreenView.setBackgroundColor(getResources().getColor(LockScreenColors.getLockBgColor()));
		}

		titleView = (TextView) findViewById(R.id.lockpattern_title);
		subtitleView = (TextView) findViewById(R.id.lockpattern_subtitle);

		patternContainer = findViewById(R.id.lock_pattern_layout);

		// Defaults apply only when readIntentExtras left a field null, which is why updateIntent
		// reads the extras first.
		if (this.mainTitle == null) {
			this.mainTitle = getContext().getString(
					R.string.intl_lockpattern_draw_unlock_pattern);
		}
		if (this.subtitle == null) {
			this.subtitle = getContext().getString(
					R.string.intl_lockpattern_unlock_to_continue);
		}
		titleView.setText(this.mainTitle);
		subtitleView.setText(this.subtitle);
		subtitleView.setVisibility(View.VISIBLE);

		switchMethodView = (TextView) findViewById(R.id.lockpattern_switch_method);
		// The link shows only when showSwitchMethod is true and no pattern is saved.
		switchMethodView.setVisibility(this.showSwitchMethod ? View.VISIBLE : View.INVISIBLE);

		if (LockPatternUtils.hasSavedPattern()) {
			this.switchMethodView.setVisibility(View.INVISIBLE);
		}
		this.switchMethodView.setOnClickListener(this);

		setupTitleBar();
	}

	private void setupTitleBar() {
		KTitle kTitle = (KTitle) findViewById(R.id.title_bar);
		// The title bar text is the fixed app-lock name resource.
		kTitle.setTitle(R.string.intl_applock_ktitlebar_name);

		kTitle.setOnClickBack(new KTitle.OnClickBackListener() {
			@Override
			public void onClickBack() {
				PasswordStats.report("7", "2");
			}
		});

		kTitle.getActionEdit().setVisibility(View.GONE);

		kTitle.getActionLeft().setVisibility(View.GONE);

		kTitle.getActionRightText().setText(
				R.string.intl_applock_forget_pattern_button_text);
		kTitle.getActionRightText().setVisibility(View.VISIBLE);
		// Registers this layout as the click handler; onClick routes the right-action id to the
		// forgot-pattern flow.
		kTitle.getActionRightLayout().setOnClickListener(this);
	}

	private void notifyForgotPassword() {
		if (layoutListener != null)
			layoutListener.onForgotPassword();
	}

	public void updateBackground() {
		// Called from the host's refresh on every resume; scanScreenView must have been found in
		// initViews by then.
		this.scanScreenView
				.setGradientColors(
						SafeGradientColors.getSafeGradientCenterColor(),
						SafeGradientColors.getSafeGradientEdgeColor());
	}

	/**
	 * Must run before the layout is shown: it reads the extras first, then binds the views and
	 * applies defaults.
	 */
	public void updateIntent(Intent launchIntent) {
		this.intent = launchIntent;
		readIntentExtras();
		initViews();
	}

	public void onPause() {
		// Drops the pending pattern reset so it cannot fire after the screen is paused; message 1
		// is removed as well.
		handler.removeMessages(256);
		handler.removeMessages(1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_right_layout:
			notifyForgotPassword();
			PasswordStats.report("7", "7");
			break;
		case R.id.lockpattern_switch_method:
			if (layoutListener != null)
				layoutListener.onSwitchMethod();
			break;
		}

	}

	public void setListener(
			AppLockCheckPasswordHostLayout.OnLayoutEventListener listener) {
		this.layoutListener = listener;
	}

	/**
	 * Boolean overload in which false means GONE rather than INVISIBLE; the host's getPasswordType
	 * treats anything but VISIBLE as hidden.
	 */
	public void setVisibility(boolean visible) {
		if (visible) {
			super.setVisibility(View.VISIBLE);
		} else {
			super.setVisibility(View.GONE);
		}

	}
}
