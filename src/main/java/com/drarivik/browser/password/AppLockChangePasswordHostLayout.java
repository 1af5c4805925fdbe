/*
 * Holds both entry modes, a lock pattern and a passcode, and inflates each from its ViewStub when
 * bind runs. It decides which mode is visible and relays the children's callbacks to the activity
 * through HostViewListener. bind must run before handleBack, isPatternVisible or applyType,
 * because those dereference the inflated layouts. When a child confirms an entry, onConfirmed
 * either asks for a safe question or completes the entry at once. Cancel, finish and done
 * callbacks all become onBackRequested, which makes the activity proceed with RESULT_OK.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

public class AppLockChangePasswordHostLayout extends RelativeLayout implements PasswordImpl {
	public enum PasswordType {
		NONE,
		PATTERN,
		PASSCODE
	}

	private boolean passcodeSelected = false;

	private AppLockChangeLockPatternLayout patternLayout;
	private AppLockChangePasswordLayout passcodeLayout;

	private boolean fromRecommendWithPattern = false;
	private boolean vaultPassword = false;
	private int changeSource = 0;

	public AppLockChangePasswordHostLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AppLockChangePasswordHostLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AppLockChangePasswordHostLayout(Context context) {
		super(context);
	}

	/**
	 * Needs both layouts to be inflated already. For NONE, passcode is chosen if
	 * the passcode lock is on or the recommend-with-pattern extra was set; otherwise pattern
	 * is chosen.
	 */
	private void applyType(PasswordType type) {
		if (PasswordType.NONE != type) {
			prepareType(type);
			// An explicit PATTERN or PASSCODE ignores the passcode preference and the recommend
			// flag. Each path logs "4" for passcode or "1" for pattern. setVisibility here is the
			// children's boolean overload.
			if (PasswordType.PASSCODE == type) {
				passcodeSelected = true;
				patternLayout.setVisibility(false);
				passcodeLayout.setVisibility(true);
				PasswordStats.report("4", "1");
			} else if (PasswordType.PATTERN == type) {
				passcodeSelected = false;
				passcodeLayout.setVisibility(false);
				patternLayout.setVisibility(true);
				PasswordStats.report("1", "1");
			}
		} else {
			if (PrefSettingsModel.getInstance().isApplockPasscodeEnabled() || fromRecommendWithPattern) {
				passcodeSelected = true;
			} else {
				passcodeSelected = false;
			}
			if (passcodeSelected) {
				patternLayout.setVisibility(false);
				passcodeLayout.setVisibility(true);
				PasswordStats.report("4", "1");
			} else {
				passcodeLayout.setVisibility(false);
				patternLayout.setVisibility(true);
				PasswordStats.report("1", "1");
			}
		}
	}

	/**
	 * The lookup by id works only after inflate replaces the stub. vaultPassword is copied in, so
	 * readIntentExtras must already have run.
	 */
	private void initPatternLayout(Intent intent) {
		ViewStub stub = (ViewStub) findViewById(R.id.change_lock_pattern);
		stub.setLayoutResource(R.layout.intl_activity_layout_save_pattern);
		stub.inflate();
		patternLayout = (AppLockChangeLockPatternLayout) findViewById(R.id.antitheft_main_root_layout);
		patternLayout.init();
		patternLayout.setVaultPassword(vaultPassword);
		patternLayout.setChangeFragmentListener(fragmentListener);
		patternLayout.applyIntent(intent);
	}

	private void prepareType(PasswordType type) {

	}

	private void initPasscodeLayout(Intent intent) {
		ViewStub stub = (ViewStub) findViewById(R.id.change_password);
		stub.setLayoutResource(R.layout.intl_activity_layout_applock_password_setting);
		stub.inflate();

		passcodeLayout = (AppLockChangePasswordLayout) findViewById(R.id.applock_password_setting_layout);
		// The caller-id extra (spelled as it stands) defaults to false.
		passcodeLayout.init(intent.getBooleanExtra("extra_requset_by_caller_id", false));
		passcodeLayout.setVaultPassword(vaultPassword);
		passcodeLayout.setChangeFragmentListener(fragmentListener);
		passcodeLayout.readIntent(intent);
	}

	private void onInitDone() {

	}

	private void onDonePressed() {
		// Done closes the screen the way Back does once the password is saved.
		if (hostListener != null)
			hostListener.onBackRequested();
	}

	/**
	 * The entry is confirmed: it is saved at once when a safe question exists, otherwise after
	 * the user sets one (the activity calls handleBack on its result).
	 */
	private void onConfirmed() {
		// One static check on the pattern layout decides for both modes.
		if (AppLockChangeLockPatternLayout.isSafeQuestionUnset()) {
			if (hostListener != null)
				hostListener.onSafeQuestionRequested();
		} else {
			handleBack();
		}
	}

	/**
	 * Completes whichever mode is visible. If the pattern layout is hidden or missing, it falls
	 * back to the passcode layout, which must already be inflated.
	 */
	public void handleBack() {
		if (patternLayout != null && patternLayout.getVisibility() == View.VISIBLE) {
			patternLayout.completeSetup();
		} else {
			passcodeLayout.completeChange();
		}
	}

	/**
	 * Read the intent extras, like whether we're setting the vault password
	 *
	 * @param intent the original intent from caller
	 */
	protected void readIntentExtras(Intent intent) {
		if (intent != null) {
			if (intent.hasExtra("set_vault_password")) {
				// Overwritten only when the extra exists, so vaultPassword otherwise keeps its
				// false default. changeSource defaults to 0.
				vaultPassword = intent.getBooleanExtra("set_vault_password", false);
			}
			changeSource = intent.getIntExtra("extra_change_password_source", 0);
		}
	}

	/**
	 * Order matters: the flags are read first, because both layouts copy vaultPassword when they
	 * are set up, and applyType needs both layouts inflated. A null listener keeps the earlier
	 * hostListener.
	 */
	public void bind(Intent intent, PasswordType type, HostViewListener listener) {
		if (intent != null) {
			fromRecommendWithPattern = intent.getBooleanExtra("launch_from_recommend_activity_and_pattern_has_set", false);
			readIntentExtras(intent);
		}

		if (listener != null)
			hostListener = listener;

		initPatternLayout(intent);
		initPasscodeLayout(intent);

		applyType(type);

		onInitDone();

	}


	public void pause() {

	}

	public void destroy() {

	}

	/**
	 * True when either layout reports its entry done, visible or not.
	 */
	public boolean canGoBack() {
		if ((passcodeLayout != null && passcodeLayout.isChangeComplete()) ||
				(patternLayout != null && patternLayout.isSetupDone())) {
			return true;
		}

		return false;
	}


	public boolean isPatternVisible() {
		return patternLayout.getVisibility() == View.VISIBLE;
	}

	/**
	 * Passcode is checked first. NONE is returned when neither layout is visible or neither has
	 * been inflated.
	 */
	public PasswordType getPasswordType() {
		if (passcodeLayout != null && passcodeLayout.getVisibility() == View.VISIBLE) {
			return PasswordType.PASSCODE;
		} else if (patternLayout != null && patternLayout.getVisibility() == View.VISIBLE) {
			return PasswordType.PATTERN;
		} else {
			return PasswordType.NONE;
		}
	}

	public interface ChangeFragmentListener {
		public void onTypeSelected(PasswordType type);

		public void onCancelRequested();

		public void onTypeSwitching(PasswordType type);

		public void onFinishRequested();

		public void onSafeQuestionRequested();

		public void onPasswordSaved();

		public void onRedraw(PasswordType type);

		public void onSwitchMethod(PasswordType type);

		public void onFinish();

		public void onPatternConfirmed();

		public void onPasscodeConfirmed();

		public void onResetInput(PasswordType type);

		public void onChangeComplete();
	}

	public interface HostViewListener {

		public void onBackRequested();

		public void onFinishRequested();

		public void onSafeQuestionRequested();
	}

	private HostViewListener hostListener;

	/**
	 * Created when this view is constructed, so it exists before bind passes it to both children.
	 */
	private ChangeFragmentListener fragmentListener = new ChangeFragmentListener() {
		@Override
		public void onTypeSelected(PasswordType type) {
			// For example, PASSCODE hides the pattern layout, shows the passcode layout and logs
			// "4". When the recommend-with-pattern extra was set, any selection asks the activity
			// to finish instead of switching.
			if (!fromRecommendWithPattern) {
				patternLayout.setVisibility(type == PasswordType.PATTERN);
				passcodeLayout.setVisibility(type == PasswordType.PASSCODE);
				// add statistic
				if (type == PasswordType.PATTERN) {
					PasswordStats.report("1", "1");
				}
				if (type == PasswordType.PASSCODE) {
					PasswordStats.report("4", "1");
				}
			} else {
				if (hostListener != null)
					hostListener.onFinishRequested();
			}
		}

		@Override
		public void onCancelRequested() {
			if (hostListener != null)
				hostListener.onBackRequested();
		}

		@Override
		public void onTypeSwitching(PasswordType type) {
			if (type == PasswordType.PATTERN) {
			}
		}

		@Override
		public void onFinishRequested() {
			onDonePressed();
		}

		@Override
		public void onSafeQuestionRequested() {
			if (hostListener != null)
				hostListener.onSafeQuestionRequested();
		}

		@Override
		public void onPasswordSaved() {
		}

		@Override
		public void onRedraw(PasswordType type) {
		}

		@Override
		public void onSwitchMethod(PasswordType type) {
			// Follows the same recommend-with-pattern rule as a direct selection.
			onTypeSelected(type);
		}

		@Override
		public void onFinish() {
			// Leads to onDonePressed and then to the host's onBackRequested.
			onFinishRequested();
		}

		@Override
		public void onPatternConfirmed() {
			onConfirmed();
		}

		@Override
		public void onPasscodeConfirmed() {
			onConfirmed();
		}

		@Override
		public void onResetInput(PasswordType type) {
		}

		@Override
		public void onChangeComplete() {
		}
	};

}
