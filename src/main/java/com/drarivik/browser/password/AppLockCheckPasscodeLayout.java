/*
 * Shows a numeric keypad for checking the saved app-lock passcode and reports the outcome to a
 * host listener. initWithIntent runs setup in a fixed order: readIntentExtras sets the guard
 * flags, initViews uses them to pick the title, and setupKeypad loads the stored passcode into
 * AppLockKeypadController. Keypad callbacks report stats and, on onInputCleared, call
 * onPasswordVerified; taps on the title-bar action and the bottom text start the forgot-password
 * flow. refresh applies the gradient and decides where the default-passcode reset hint appears.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.AppLockKeypadController;
import com.drarivik.browser.ui.SafeGradientColors;
import com.drarivik.browser.ui.ScanScreenView;
import com.drarivik.browser.utils.LockScreenColors;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.browser.view.impl.KTitle;

public class AppLockCheckPasscodeLayout extends RelativeLayout {
    /**
     * Stored passcode, read once in setupKeypad; later preference changes are not seen until
     * initWithIntent runs again.
     */
    private String savedPassword;

    private ScanScreenView passwordContentView;
    private View keypadView;
    private AppLockKeypadController keypadController;

    /**
     * Host that receives verify, forgot-password and secondary-action events; notifyResetRequested
     * uses it without a null check, so setListener must be called before any reset tap.
     */
    private AppLockCheckPasswordHostLayout.OnLayoutEventListener eventListener;

    private String title = null;
    private Intent intent = null;
    private boolean entranceGuard = false;
    private boolean appLockGuard = false;
    private boolean useVaultPassword = false;
    private TextView titleView = null;
    private boolean advancedProtectionGuard = false;
    /**
     * Mismatches only record a stat; onInputCleared is the only callback here that tells the host
     * anything.
     */
    private AppLockKeypadController.OnNumberInputListener keypadListener = new AppLockKeypadController.OnNumberInputListener() {
        @Override
        public void onInputChanged(String input) {

        }

        @Override
        public void onPasswordMismatch(String input, String previous) {
            PasswordStats.report("8", "9");
        }

        @Override
        public void onInputFull() {

        }

        @Override
        public void onInputCleared() {
            PasswordStats.report("8", "8");
            if (eventListener != null) {
                eventListener.onPasswordVerified();
            }
        }
    };


    public AppLockCheckPasscodeLayout(Context context) {
        super(context);
    }

    public AppLockCheckPasscodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLockCheckPasscodeLayout(Context context,
                                      AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    /**
     * Later setText calls override earlier ones: guard modes give the enter-passcode title, an
     * extra_main_title extra replaces it, and advancedProtectionGuard overrides both.
     * readIntentExtras must run first so the flags are set.
     */
    private void initViews() {
        passwordContentView = (ScanScreenView) findViewById(R.id.password_content_layout);
        passwordContentView.resetCenter();
        // getLockBgColor supplies a color resource id, which getColor resolves to the actual
        // color.
        passwordContentView.setBackgroundColor(getResources().getColor(LockScreenColors.getLockBgColor()));
        keypadView = findViewById(R.id.applock_keypad);
        titleView = (TextView) findViewById(R.id.lockpattern_title);

        if (entranceGuard || appLockGuard) {
            titleView.setText(R.string.intl_applock_enter_passcode);
        }
        if (intent != null) {
            if (intent.hasExtra("extra_main_title")) {
                titleView.setText(intent.getStringExtra("extra_main_title"));
            }
            if (intent.hasExtra("extra_subtitle")) {
                TextView subtitleView = (TextView) findViewById(R.id.lockpattern_subtitle);
                if (subtitleView != null) {
                    subtitleView.setText(intent.getStringExtra("extra_subtitle"));
                }
            }
        }
        if (advancedProtectionGuard) {
            titleView.setText(R.string.intl_applock_enter_passcode);
        }
        setupTitleBar();
    }

    /**
     * Needs keypadView, which initViews binds; the bottom text is wired here as a forgot-password
     * link.
     */
    private void setupKeypad() {
        savedPassword = PrefSettingsModel.getInstance().getApplockPasscode();
        keypadController = new AppLockKeypadController(
                keypadView,
                AppLockKeypadController.KeypadStyle.Setting);
        keypadController.setInputListener(keypadListener);
        keypadController.setPassword(savedPassword);
        View resetLayout = findViewById(R.id.lock_bottom_text);
        resetLayout.setOnClickListener(clickListener);

    }

    /**
     * Hides the edit and left actions and turns the right action into the forgot-pattern label;
     * tapping its layout goes through clickListener to the forgot-password flow, while back only
     * reports a stat.
     */
    private void setupTitleBar() {
        KTitle titleBar = (KTitle) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.intl_applock_ktitlebar_name);
        titleBar.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                PasswordStats.report("8", "2");
            }
        });
        titleBar.getActionEdit().setVisibility(View.GONE);
        titleBar.getActionLeft().setVisibility(View.GONE);
        titleBar.getActionRightText().setText(R.string.intl_applock_forget_pattern_button_text);
        titleBar.getActionRightText().setVisibility(View.VISIBLE);
        titleBar.getActionRightLayout().setOnClickListener(clickListener);
    }

    /**
     * The title falls back to the title-bar name when extra_title is missing or empty; with a null
     * intent every flag stays false and title stays null.
     */
    private void readIntentExtras() {
        if (intent != null) {
            title = getContext().getString(R.string.intl_applock_ktitlebar_name);
            if (intent.hasExtra("extra_title")) {
                CharSequence text = intent.getStringExtra("extra_title");
                if (!TextUtils.isEmpty(text)) {
                    title = text.toString();
                }
            }
            entranceGuard = intent.getBooleanExtra("launch_mode_app_lock_entrance_guard", false);
            appLockGuard = intent.getBooleanExtra("launch_mode_app_lock_guard", false);
            advancedProtectionGuard = intent.getBooleanExtra("launch_mode_advanced_protection_guard", false);
            useVaultPassword = intent.getBooleanExtra("use_vault_password", false);
        }
    }


    private void notifyResetRequested() {
        eventListener.onForgotPassword();
    }

    /**
     * With the default-passcode flag set, the subtitle is hidden and a reset hint is shown:
     * displays taller than 800 get the upper hint area, while others, including exactly 800, get
     * the bottom one, which also hides lock_bottom_text. Otherwise both hint areas are hidden.
     */
    private void updateResetHint() {
        View subtitleView = findViewById(R.id.lockpattern_subtitle);
        if (PrefSettingsModel.getInstance().isApplockDefaultPasscode()) {
            subtitleView.setVisibility(View.GONE);
            if (ScreenMetrics.getDisplayHeight() > 800) {
                findViewById(R.id.default_password_hint_area).setVisibility(View.VISIBLE);
                findViewById(R.id.default_password_reset_btn).setOnClickListener(clickListener);
            } else {
                findViewById(R.id.default_password_hint_area_bottom).setVisibility(View.VISIBLE);
                findViewById(R.id.default_password_reset_btn_bottom).setOnClickListener(clickListener);
                findViewById(R.id.lock_bottom_text).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.default_password_hint_area).setVisibility(View.GONE);
            findViewById(R.id.default_password_hint_area_bottom).setVisibility(View.GONE);
        }
    }

    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.action_right_layout:
                case R.id.lock_bottom_text:
                {
                    notifyResetRequested();
                    PasswordStats.report("8", "7");
                }
                break;
                // The default-passcode reset buttons call onSecondaryAction first, then share the
                // forgot-password call and stat with the other links.
                case R.id.default_password_reset_btn:
                case R.id.default_password_reset_btn_bottom: {
                    if (eventListener != null) {
                        eventListener.onSecondaryAction();
                    }
                    // the reset buttons also run the forgot-password flow
                    notifyResetRequested();
                    PasswordStats.report("8", "7");
                }
                break;
            }

        }
    };


    /**
     * Requires initWithIntent first, since passwordContentView is bound there; the reset hint is
     * re-evaluated on every call.
     */
    public void refresh() {
        passwordContentView.setGradientColors(SafeGradientColors.getSafeGradientCenterColor(),
                SafeGradientColors.getSafeGradientEdgeColor());

        updateResetHint();
    }

    /**
     * The intent must be stored before readIntentExtras, whose flags initViews reads, and
     * setupKeypad uses keypadView, which initViews binds.
     */
    public void initWithIntent(Intent intent) {
        this.intent = intent;
        readIntentExtras();
        initViews();
        setupKeypad();
    }

    public void setListener(AppLockCheckPasswordHostLayout.OnLayoutEventListener l) {
        eventListener = l;
    }

    /**
     * Maps false to GONE, not INVISIBLE.
     */
    public void setVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
