/*
 * Runs a two-stage numeric passcode setup screen: the user types a code in the Set stage, taps the
 * done button to move to Confirm, and enters it again there. AppLockKeypadController holds the
 * digits and reports back through numberInputListener, while setState switches the title, subtitle
 * and done-button styling for each stage. When the controller calls onInputCleared, a registered
 * ChangeFragmentListener is told the code was confirmed; with no listener, completeChange saves
 * the pending code and either shows the done layout or finishes. init must run first, since it
 * binds the views and builds the keypad controller that the other methods use.
 */
package com.drarivik.browser.password;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.AppLockKeypadController;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;
import com.drarivik.browser.ui.TypefacedButton;
import com.drarivik.browser.view.impl.KTitle;

/**
 * The three constructors only pass through to RelativeLayout, so no views or controller are ready
 * until init is called.
 */
public class AppLockChangePasswordLayout extends RelativeLayout  implements PasswordImpl{  
	public AppLockChangePasswordLayout(Context context) {
        super(context);
    }

    public AppLockChangePasswordLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLockChangePasswordLayout(Context context,
            AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Falls back to black when getResources returns null; otherwise it resolves the color resource
     * through the single-argument getColor.
     */
    private int getThemeColor(int resId) {
        Resources resources = getResources();
        if (resources == null) {
            return Color.BLACK;
        }
        return resources.getColor(resId);
    }

    /**
     * True when the preferences report no app-lock safe question is set; onInputCleared checks it,
     * but each listener branch there makes the same call.
     */
    public static boolean hasNoSafeQuestion() {
        return !PrefSettingsModel.getInstance().isApplockSafeQuestionSet();
    }

    private TextView titleView;
    private TextView subtitleView;
    private TextView safeQuestionView;
    private TextView switchMethodView;

    private View keypadView;
    private TypefacedButton doneButton;

    /**
     * Host callback for confirmation, reset, method-switch and finish events; when it is null,
     * onInputCleared falls back to completeChange and the other notifications are skipped.
     */
    private AppLockChangePasswordHostLayout.ChangeFragmentListener changeListener;

  
    /**
     * Code captured from the keypad when leaving the Set stage; showResult persists it, so it
     * holds whatever was typed at the last done tap in Set.
     */
    private String pendingPassword;

    private AppLockKeypadController keypadController;

    /**
     * Read from the prompt_result extra; when true, showResult swaps in the done layout instead of
     * ending the flow.
     */
    private boolean showPrompt = true;
    private boolean vaultPassword = false;
    private boolean resetRequested = false;
    private boolean changeDone = false;



    private int launchMode = 0;
    private boolean isLaunchModeThree = false;
    private boolean showSubtitle = false;
    private boolean hideSubtitle = false;
    /**
     * Mirrors init's recreate argument; when true, the subtitle stays hidden in both stages and
     * Confirm uses the dedicated confirm title.
     */
    private boolean initialSetup = false;

    public enum PasswordStage {
        Set, Confirm;
    }

    /**
     * Current stage, first set by init through setState; the input listener and the done button
     * branch on it.
     */
    private PasswordStage stage;

    private AppLockKeypadController.OnNumberInputListener numberInputListener = new AppLockKeypadController.OnNumberInputListener() {

        @Override
        public void onInputChanged(String code) {
            // Only the Set stage ties the done button to input length: one digit makes it visible
            // and clickable, zero hides it; in Confirm the button keeps its reset role.
            if (stage == PasswordStage.Set) {
                setButtonEnabled(code.length() > 0);
            }
            // Restores the stage subtitle and its normal color, undoing any warning text that
            // setWarning put there on an earlier event.
            updateSubtitle();
            String title = titleView.getText().toString();
            updateTitle(AppLockChangePasswordLayout.this.stage, title);
        }

        @Override
        public void onPasswordMismatch(String input, String previous) {

            PasswordStats.report("5", "6"); //重试
            setWarning(R.string.intl_antitheft_lockpattern_try_again);
        }



        // Shows the out-of-bound warning and hides the done button; in Confirm this also hides the
        // reset button until setState runs again, because onInputChanged re-enables it only in
        // Set.
        @Override
        public void onInputFull() {
            setWarning(R.string.intl_lockpattern_create_new_password_outofbound);
            setButtonEnabled(false);
        }





        @Override
        public void onInputCleared() {
            PasswordStats.report("5", "5");
            PasswordStats.report("6", "1");
            // Both branches that have a listener call onPasscodeConfirmed, so completeChange runs
            // here only when no listener is registered.
            if (hasNoSafeQuestion() && changeListener != null) {
                changeListener.onPasscodeConfirmed();
            } else if (changeListener != null) {
                changeListener.onPasscodeConfirmed();
            } else {

                completeChange();
            }
        }


    };


    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.lockpattern_switch_method: {

                    if (changeListener != null) {
                        changeListener.onSwitchMethod(AppLockChangePasswordHostLayout.PasswordType.PATTERN);
                    }

                }
                break;
                case R.id.lockpattern_btn_finish:
                    notifyFinished();
                    break;
                // One button, two roles: in Set it advances to Confirm; in Confirm it is the reset
                // button that returns to Set and tells the host to reset passcode input.
                case R.id.applock_done: {
                    if (stage == PasswordStage.Set) {
                        PasswordStats.report("4", "3");
                        PasswordStats.report("5", "1");
                        confirmNewPassword();
                    } else {
                        // setState clears the keypad and the controller's password before the host
                        // is notified.
                        setState(PasswordStage.Set);
                        if (changeListener != null) {
                            changeListener.onResetInput(AppLockChangePasswordHostLayout.PasswordType.PASSCODE);
                        }

                        PasswordStats.report("5", "4");
                    }
                }
                break;
                case R.id.safe_question: {

                    if (safeQuestionView != null) {
                        // Recolors the link to the darker symbol color before the safe-question
                        // activity starts.
                        safeQuestionView.setTextColor(getThemeColor(R.color.gen_symboldark));
                    }
                    launchSafeQuestion();
                }
                break;

            }
        }
    };

    private void updateTitle(PasswordStage stage, String title) {
    }


    private void launchSafeQuestion() {
        Intent intent = new Intent(getContext(), AppLockSafeQuestionActivity.class);
        intent.putExtra("page_from_forgot_pw", true);
        launchActivity(intent);
    }

    /**
     * Sets the launching-inner-activity preference before startActivity, so the flag is already
     * saved when the new activity starts.
     */
    private void launchActivity(Intent intent) {
        PrefSettingsModel.getInstance().setLaunchingInnerActivity(true);
        getContext().startActivity(intent);
    }

    /**
     * Looks up the views that setState and updateSubtitle use. The safe-question row is shown and
     * clickable only when a safe question is saved; otherwise it is gone and its click listener is
     * removed.
     */
    private void bindViews() {
        titleView = (TextView) findViewById(R.id.lockpattern_title);
        subtitleView = (TextView) findViewById(R.id.lockpattern_subtitle);
        keypadView = findViewById(R.id.applock_keypad);
        doneButton = (TypefacedButton) findViewById(R.id.applock_done);
        switchMethodView = (TextView) findViewById(R.id.lockpattern_switch_method);
        safeQuestionView = (TextView) findViewById(R.id.safe_question);
        View safeQuestionLayout = findViewById(R.id.safe_question_layout);
        if (safeQuestionLayout != null) {
            if (PrefSettingsModel.getInstance().isApplockSafeQuestionSet()) {
                safeQuestionLayout.setVisibility(View.VISIBLE);
                if (safeQuestionView != null) {
                    safeQuestionView.setOnClickListener(clickListener);
                }
            } else {
                safeQuestionLayout.setVisibility(View.GONE);
                if (safeQuestionView != null) {
                    safeQuestionView.setOnClickListener(null);
                }
            }
        }
        if (doneButton != null) {
            doneButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Back taps on this title bar only report a stat and trigger nothing else here.
     */
    private void setupTitleBar() {
        KTitle titleBar = (KTitle) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.intl_applock_ktitlebar_name);
        titleBar.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                PasswordStats.report("4", "2");
            }
        });
    }

    /**
     * Must follow bindViews, since the controller is built on keypadView; the finish button is
     * also wired here.
     */
    private void setupKeypad() {
        keypadController = new AppLockKeypadController(
                keypadView,
                AppLockKeypadController.KeypadStyle.Setting);
        keypadController.setInputListener(numberInputListener);
        View startupPageLayout = findViewById(R.id.lockpattern_btn_finish);    //引导完成
        startupPageLayout.setOnClickListener(clickListener);
    }

    /**
     * Picks subtitle text and visibility from the stage and flags, then resets the color. Example:
     * stage Set, initialSetup false, hideSubtitle false and showSubtitle true gives the
     * set-passcode subtitle, visible; with hideSubtitle true it is hidden whatever showSubtitle
     * says.
     */
    private void updateSubtitle() {
        if (subtitleView == null) {
            return;
        }
        if (stage == PasswordStage.Set) {
            if (initialSetup) {
                subtitleView.setVisibility(View.GONE);
            } else {
                String string = getResources().getString(R.string.amorfly_set_passcode_subtitle);
                subtitleView.setText(string);
                if (hideSubtitle) {
                    subtitleView.setVisibility(View.GONE);
                } else {
                    subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            if (initialSetup) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setText(R.string.intl_lockpattern_create_new_password_confirm);
                subtitleView.setVisibility(View.VISIBLE);
            }
        }
        // Runs even when the subtitle was just hidden, so a warning color from setWarning does not
        // carry over.
        subtitleView.setTextColor(getThemeColor(R.color.setting_security_lock_title));
    }

    /**
     * Acts only in Set: it stores the typed code as pendingPassword, passes the same code to the
     * controller through setPassword, then switches to Confirm.
     */
    private void confirmNewPassword() {
        if (stage == PasswordStage.Set) {
            pendingPassword = keypadController.getInput();
            keypadController.setPassword(pendingPassword);

            setState(PasswordStage.Confirm);
        }
    }



    /**
     * Forwards to the host's onFinish when a listener is set; with none, nothing happens.
     */
    private void notifyFinished() {
        if (changeListener != null) {
            changeListener.onFinish();
        }
    }

    /**
     * Only delegates to notifyFinished.
     */
    @SuppressLint("NewApi")
    private void finishFlow() {
        notifyFinished();

    }


    /**
     * Enabled shows a clickable next/done button; disabled makes it invisible, so it still takes
     * its space, and unclickable, with the alternate selector and text color.
     */
    private void setButtonEnabled(boolean enabled) {
        if (enabled) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setBackgroundResource(R.drawable.dialog_btn_left_selector);
            doneButton.setTextColor(getThemeColor(R.color.setting_security_lock_next_done));
            doneButton.setClickable(true);
        } else {
            doneButton.setVisibility(View.INVISIBLE);
            doneButton.setBackgroundResource(R.drawable.applock_lock_recommended_app_btn_selector);
            doneButton.setTextColor(getThemeColor(R.color.intl_applock_passcode_setting_button_text_color));
            doneButton.setClickable(false);
        }
    }

    /**
     * Order matters: the stage is stored first so updateSubtitle reads the new one, and
     * setButtonEnabled(false) runs before the switch so Confirm can then re-show the button in its
     * reset style.
     */
    private void setState(PasswordStage state) {
        this.stage = state;   //当前用户的操作阶段(首次设置/确认新密码)
        keypadController.clearInput();
        updateSubtitle();
        setButtonEnabled(false);
        switch (state) {
            case Set:
                switchMethodView.setVisibility(View.VISIBLE);
                titleView.setText(R.string.intl_lockpattern_create_password);
                doneButton.setText(R.string.intl_antitheft_account_btn);
                doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.intl_applock_passcode_button_text_size));
                // Replaces any code that confirmNewPassword gave the controller with null.
                keypadController.setPassword((String) null);

                break;
            case Confirm:
                switchMethodView.setVisibility(View.INVISIBLE);
                titleView.setText(R.string.intl_lockpattern_create_password);
                doneButton.setText(R.string.intl_antiharass_btn_reset);
                doneButton.setVisibility(View.VISIBLE);
                doneButton.setClickable(true);
                doneButton.setTextColor(getThemeColor(R.color.setting_security_lock_reset_question));
                doneButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
                        R.dimen.intl_applock_passcode_reset_button_text_size));
                // Removing the background leaves the reset action styled as plain text.
                doneButton.setBackgroundDrawable(null);
                // Both stages use the create-password title, except that Confirm switches to the
                // confirm text when initialSetup is true.
                if (initialSetup) {
                    titleView.setText(R.string.intl_lockpattern_create_new_password_confirm);
                }

                break;
        }
        updateTitle(stage, titleView.getText().toString());
    }

    /**
     * Puts the message in the subtitle with the warning color and forces it visible, even in a
     * stage that normally hides it; the next updateSubtitle restores the normal state.
     */
    private void setWarning(int msg) {
        if (subtitleView == null) {
            return;
        }
        subtitleView.setText(msg); //修改Subtitle的显示内容  (重新输入密码/新密码输入错误)
        subtitleView.setTextColor(getThemeColor(R.color.intl_applock_passcode_warning_text_color));
        subtitleView.setVisibility(View.VISIBLE);  //将Subtitle显示进行恢复
        updateTitle(stage, titleView.getText().toString());
    }


    /**
     * Reads launch extras into flags that updateSubtitle and showResult use. It dereferences
     * subtitleView, so init must have run first. Missing extras keep the defaults: prompt on, no
     * reset request, subtitle shown and not force-hidden.
     */
    protected void readIntent(Intent intent) {
        if (intent != null) {
            showPrompt = intent.getBooleanExtra("prompt_result", true);
            resetRequested = intent.getBooleanExtra("extra_requset_by_reset_password", false);
            setupTitleBar();
            launchMode = intent.getIntExtra("launch_mode", 0);
            isLaunchModeThree = (launchMode == 3);
            showSubtitle = !intent.getBooleanExtra("extra_is_from_recommend", false);
            if (!initialSetup) {
                subtitleView.setVisibility(showSubtitle ? View.VISIBLE : View.GONE);
            }
            hideSubtitle = intent.getBooleanExtra("extra_hide_subtitle", false);
        }
    }

    /**
     * recreate becomes initialSetup before setState, so the first subtitle update already sees it.
     * The steps must stay in this order: bindViews, then setupKeypad, then setState(Set).
     */
    public void init(boolean recreate) {
        initialSetup = recreate;
        // This local shadows the field of the same name, which bindViews assigns afterward.
        View switchMethodView = findViewById(R.id.lockpattern_switch_method);
        if (switchMethodView != null) {
            switchMethodView.setOnClickListener(clickListener);
        }
        bindViews();
        setupKeypad();

        setState(PasswordStage.Set);
    }


    /**
     * Saves the use-passcode flag and pendingPassword, then either swaps the set layout for the
     * done layout (hiding its subtitle for a vault password) or ends the flow; both non-prompt
     * branches reach notifyFinished.
     */
    protected void showResult() {
        PrefSettingsModel.getInstance().saveApplockUsePasscode(true);
        PrefSettingsModel.getInstance().savePasscode(pendingPassword);
        if (showPrompt) {
            findViewById(R.id.layout_set).setVisibility(View.GONE);
            findViewById(R.id.layout_done).setVisibility(View.VISIBLE);
            if (vaultPassword) {
                findViewById(R.id.lockpattern_subtitle_done).setVisibility(View.GONE);
            }
        } else {
            if (resetRequested) {
                notifyFinished();
            } else {
                finishFlow();
            }
        }
    }

    /**
     * Marks the change done, persists through showResult, clears the default-passcode flag, then
     * calls onChangeComplete, so the host hears of it only after the new code is saved.
     */
    public void completeChange() {
        changeDone = true;
        showResult();
        PrefSettingsModel.getInstance().saveApplockDefaultPasscode(false);
        if (changeListener != null) {
            changeListener.onChangeComplete();
        }
    }




    /**
     * True once completeChange has run; nothing here sets it back to false.
     */
    public boolean isChangeComplete() {
        return changeDone;
    }

    public void setChangeFragmentListener(AppLockChangePasswordHostLayout.ChangeFragmentListener l) {
        changeListener = l;
    }

    public void setVaultPassword(boolean b) {

        vaultPassword = b;
    }

    /**
     * Maps false to GONE, so the hidden layout takes no space.
     */
    public void setVisibility(boolean visible) {
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }


}
