/*
 * Runs a two-step lock-pattern setup screen. In mode 1 the user draws a pattern of at least four
 * cells, whose encoded form is kept; in mode 2 the redrawn pattern's encoding must equal it. On a
 * match, control passes to the listener's onPatternConfirmed or, with no listener, to
 * completeSetup, which saves the pattern and resets passcode preferences. updateUi(state) sets the
 * title, subtitle and buttons for each step, and a delayed handler message clears the grid after
 * an error. init() must run before applyIntent, because both applyIntent and updateUi use the
 * views that setupViews looks up.
 */
package com.drarivik.browser.password;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.lockpattern.LockPatternView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;
import com.drarivik.browser.ui.ScanScreenView;
import com.drarivik.browser.ui.TypefacedTextView;
import com.drarivik.browser.utils.LockScreenColors;
import com.drarivik.browser.view.impl.KTitle;

import java.util.List;

public class AppLockChangeLockPatternLayout extends RelativeLayout implements View.OnClickListener, PasswordImpl {

    /**
     * Read from the "launch_mode" extra; it is used only to choose titleText in applyIntent.
     */
    private int launchMode = 0;
    private LockPatternView patternView = null;

    /**
     * Subtitle text color for normal states; errorColor below is used for short or mismatched
     * patterns. Both are parsed once for the class.
     */
    private static int bgColor = Color.parseColor("#FFFAFAFC");
    private static int errorColor = Color.parseColor("#FFFA6348");

    // 标题
    private TextView titleView;
    private TextView subtitleView;
    // 重画
    private TextView resetButton;
    private TextView safeQuestionView;
    /** 完成 */
    private TextView finishButton;
    /** 改方法 */
    private TextView switchMethodButton;

    private String titleText;

    /**
     * Stays -1 until applyIntent sets 1; with -1, updateUi(0) only re-enables input.
     */
    private int mode = -1; // 界面状态: 1 创建, 2 确认

    /**
     * Set only by completeSetup and read through isSetupDone.
     */
    private boolean setupDone = false;
    /**
     * Encoded first drawing; it is compared by string equality in mode 2 and is empty before the
     * first valid drawing.
     */
    private String firstPattern = "";

    // 完成后是否显示结果提示信息
    private boolean showResultPrompt = true;
    // 允许设置方式切换
    private boolean lockMethodSwitchEnabled = true;
    // 是否密码保险箱使用上锁逻辑
    private boolean vaultPassword = false;
    private boolean reserved = false;
    // 是否隐藏提示语
    private boolean hideSubtitle = false;
    // 是否由调用方请求密码设置
    private boolean requestedByCaller = false;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the view. A pending MSG_RESUME_DOT_MATRIX returns the screen to state 0 and clears the grid;
     * it is removed when a new drawing starts or reset is pressed, so it cannot wipe fresh input.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_RESUME_DOT_MATRIX:
                if (patternView != null) {
                    updateUi(0);
                    patternView.clearPattern();
                }
                break;

            default:
                break;
            }
        }
    };

    private static final int MSG_RESUME_DOT_MATRIX = 0x100;

    private AppLockChangePasswordHostLayout.ChangeFragmentListener changeListener = null;

    public AppLockChangeLockPatternLayout(final android.content.Context context) {
        super(context);
    }

    public AppLockChangeLockPatternLayout(final android.content.Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public AppLockChangeLockPatternLayout(final android.content.Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    
    /**
     * Returns opaque black 0xFF000000 when resources cannot be obtained.
     */
    private int getColorOrDefault(final int id) {
        final Resources r = getResourcesSafe();
        return r == null ? 0xFF000000 : r.getColor(id);
    }
    
    /**
     * State codes used here: 0 idle or reset, 1 drawing started, 2 too few cells, 3 confirmation
     * mismatch, 4 correct.
     */
    private void updateUi(int state) {
        switch (state) {
        case 0: // 初始状态
            patternView.enableInput();
            // In create mode this restores the title chosen in applyIntent, hides reset, and shows
            // the switch button only when switching is enabled.
            if (mode == 1) {
                resetButton.setVisibility(View.INVISIBLE);
                switchMethodButton.setVisibility(lockMethodSwitchEnabled ? View.VISIBLE : View.GONE);
                // 清除界面修数据操作
                patternView.clearPattern();
                // 标题text输入
                this.titleView.setText(this.titleText);
                // A caller-requested setup shows an empty subtitle instead of the default hint.
                if (this.requestedByCaller) {
                    subtitleView.setText("");
                } else {
                    String newPasswrodsubtitleStr = getResources().getString(R.string.amorfly_set_passcode_subtitle);
                    subtitleView.setText(newPasswrodsubtitleStr);
                }
                subtitleView.setTextColor(getColorOrDefault(R.color.setting_security_lock_title));
            } else if (mode == 2) {
                this.titleView.setText(R.string.intl_lockpattern_create_new_password_confirm);
                this.subtitleView.setTextColor(bgColor);
                onStatusChanged(state, mode, this.titleView.getText().toString(), this.titleView.getCurrentTextColor());
                // 确认密码
                this.subtitleView.setText(R.string.intl_lockpattern_confirm_unlock_pattern_hint);
                this.subtitleView.setVisibility(View.VISIBLE);

                // redraw显示
                this.resetButton.setVisibility(View.VISIBLE);
                // 隐藏改方法
                this.switchMethodButton.setVisibility(View.GONE);
            }
            break;
        case 1: // 开始绘制
            Log.d("##@@##", "change: checkstatus: pattern_start");
            // Keeps the subtitle hidden during drawing when the caller asked for that.
            if (hideSubtitle) {
                subtitleView.setVisibility(View.GONE);
            } else {
                subtitleView.setVisibility(View.VISIBLE);
            }
            subtitleView.setTextColor(bgColor);
            this.subtitleView.setText(R.string.intl_antitheft_lockpattern_release_hint);

            onStatusChanged(state, mode, this.subtitleView.getText().toString(), bgColor);
            break;
        case 2: // 点数不足
            Log.d("##@@##", "change: checkstatus: pattern_less_min");
            // The grid clears after 2000 ms unless onPatternStart removes the message first
            // because the user began drawing again.
            handler.sendEmptyMessageDelayed(MSG_RESUME_DOT_MATRIX, 2000);

            this.subtitleView.setVisibility(View.VISIBLE);
            this.subtitleView.setTextColor(errorColor);
            this.subtitleView.setText(R.string.intl_antitheft_lockpattern_number_no_correct);

            onStatusChanged(state, mode, this.subtitleView.getText().toString(), errorColor);
            break;
        case 3: // 图案错误
            Log.d("##@@##", "change: checkstatus: pattern_wrong");
            // 画错
            this.patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            handler.sendEmptyMessageDelayed(MSG_RESUME_DOT_MATRIX, 2000);

            this.subtitleView.setVisibility(View.VISIBLE);
            this.subtitleView.setTextColor(errorColor);
            this.subtitleView.setText(R.string.intl_antitheft_lockpattern_try_again);

            // redraw显示
            this.resetButton.setVisibility(View.VISIBLE);

            onStatusChanged(state, mode, this.subtitleView.getText().toString(), errorColor);
            break;
        case 4: // 图案正确
            Log.d("##@@##", "change: checkstatus: pattern_correct");
            this.patternView.disableInput();
            // 隐藏完成按钮
            this.resetButton.setVisibility(View.VISIBLE);
            this.finishButton.setVisibility(View.GONE);
            this.resetButton.setVisibility(View.VISIBLE);
            break;
        }
    }

    private void onStatusChanged(int position, int mode, final String contents, int color) {

    }

    /**
     * Always resets to create mode. A null intent keeps the current flag values, and launchMode
     * then stays at its previous value.
     */
    public void applyIntent(final Intent intent) {
        // 直接create
        mode = 1;
        if (intent != null) {
            launchMode = intent.getIntExtra("launch_mode", 0);
            lockMethodSwitchEnabled = intent.getBooleanExtra("enable_lock_method_switch", true);
            switchMethodButton.setVisibility(lockMethodSwitchEnabled ? View.GONE : View.VISIBLE);
            showResultPrompt = intent.getBooleanExtra("prompt_result", true);
            // Needs the title_bar view present in the inflated layout.
            setupTitleBar();
            hideSubtitle = intent.getBooleanExtra("extra_hide_subtitle", false);
            if (hideSubtitle) {
                subtitleView.setVisibility(View.GONE);
            }
            requestedByCaller = intent.getBooleanExtra("extra_requset_by_caller_id", false);
        }
        // Every listed launch mode picks the same create-password title; other values leave
        // titleText as it was.
        switch (launchMode) {
            case 0:
                this.titleText = getContext().getString(R.string.intl_lockpattern_create_password);
                break;
            case 1:
            case 2:
                this.titleText = getContext().getString(R.string.intl_lockpattern_create_password);
                break;
            case 3:
                this.titleText = getContext().getString(R.string.intl_lockpattern_create_password);
                break;
            default:
                break;
        }
        // With mode 1, this sets the final visibility of the reset and switch buttons and shows
        // the title chosen above.
        updateUi(0);
    }

    /**
     * Catches any exception from getResources and returns null instead, so callers must handle
     * null.
     */
    Resources getResourcesSafe() {
        Resources resources = null;
        try {
            resources = getResources();
        } catch (Exception e) {
        }
        return resources;
    }

    /**
     * Persists the pattern and switches the lock away from passcode: the passcode is cleared, its
     * flags are reset and the pattern is marked verified. After that, it either shows the done
     * layout or finishes at once. The listener's onPasswordSaved is called in both cases.
     */
    public void completeSetup() {
        this.setupDone = true;
        LockPatternUtils.hashPattern(this.patternView.getPattern());

        // Resets the stored backup-unlock timestamp to 0 before the new pattern is saved.
        PrefSettingsModel.getInstance().setBackupUnlockTimestamp(0L);
        // save过程
        LockPatternUtils.savePattern(this.patternView.getPattern());

        PrefSettingsModel.getInstance().saveApplockUsePasscode(false);
        PrefSettingsModel.getInstance().setLockedOut(false);
        PrefSettingsModel.getInstance().savePasscode("");

        PrefSettingsModel.getInstance().setPasscodeVerified(false);

        PrefSettingsModel.getInstance().saveCmsPatternVerified(true);

        if (this.showResultPrompt) {
            // 设置lockpattern部分hide
            findViewById(R.id.lockpattern_layout_set).setVisibility(View.GONE);
            // 设置完成提示显示
            findViewById(R.id.lockpattern_layout_done).setVisibility(View.VISIBLE);
            TypefacedTextView doneSubtitleTxt = (TypefacedTextView) findViewById(R.id.lockpattern_subtitle_done);
            // In vault mode, the done subtitle is hidden on the result screen.
            if (vaultPassword) {
                doneSubtitleTxt.setVisibility(View.GONE);
            }
        } else {
            // With the prompt disabled, the setup flag is saved and onFinish fires right away,
            // before onPasswordSaved below.
            finishSetup();
        }
        if (changeListener != null) {
            changeListener.onPasswordSaved();
        }
    }

    public boolean isSetupDone() {
        return this.setupDone;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
        // 完成按钮监听
        case R.id.lockpattern_btn_finish:
            finishSetup();
            break;
        // 重画按钮监听
        case R.id.lockpattern_btn_reset:
            PasswordStats.report("2", "4");
            // Drops any pending delayed clear so it does not fire after this manual reset.
            handler.removeMessages(MSG_RESUME_DOT_MATRIX);
            switch (this.mode) {
            case 1:
                updateUi(0);
                break;
            // Reset in the confirm step goes back to create mode; firstPattern is overwritten by
            // the next valid first drawing.
            case 2:
                this.mode = 1;
                updateUi(0);
                // updateUi(0) in create mode does not apply hideSubtitle, so it is applied again
                // here.
                if (hideSubtitle) {
                    subtitleView.setVisibility(View.GONE);
                }
                break;
            }
            if (changeListener != null) {
                changeListener.onRedraw(AppLockChangePasswordHostLayout.PasswordType.PATTERN);
            }
            break;
        case R.id.safe_question:
            openSafeQuestion();
            break;
        case R.id.lockpattern_switch_method:
            if (changeListener != null) {
                changeListener.onSwitchMethod(AppLockChangePasswordHostLayout.PasswordType.PASSCODE);
            }
            break;
        }
    }

    /**
     * Saves the set-up flag before notifying the listener, so the listener already sees setup
     * marked done.
     */
    private void finishSetup() {
        PrefSettingsModel.getInstance().saveSetUpPatternOrPassword(true);
        if (changeListener != null) {
            changeListener.onFinish();
        }
    }

    private void setupTitleBar() {
        final KTitle titleBar = (KTitle) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.intl_applock_ktitlebar_name);

        // 返回的时候统计信息
        titleBar.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                PasswordStats.report("1", "2");
            }
        });
    }

    /**
     * Clears the account and done-tip views of the result layout; called once from setupViews.
     */
    private void hideAccountViews() {
        ((TextView) findViewById(R.id.lockpattern_subtitle_done_tips)).setText("");

        findViewById(R.id.lockpattern_account_name).setVisibility(View.GONE);
        findViewById(R.id.lockpattern_account_name_line).setVisibility(View.GONE);
        findViewById(R.id.lockpattern_subtitle_done).setVisibility(View.GONE);
    }

    /**
     * Looks up and wires every view this class uses; it must run before applyIntent, updateUi or
     * completeSetup.
     */
    private void setupViews() {
        ((ScanScreenView) findViewById(R.id.pattern_content_layout)).setFitSystemWindowsSelf(true);
        ((ScanScreenView) findViewById(R.id.pattern_content_layout)).resetCenter();

        // 设置内容提示区域背景
        ((ScanScreenView) findViewById(R.id.pattern_content_layout)).setBackgroundColor(getResourcesSafe().getColor(LockScreenColors.getLockBgColor()));

        // 标题
        this.titleView = (TextView) findViewById(R.id.lockpattern_title);

        this.subtitleView = (TextView) findViewById(R.id.lockpattern_subtitle);

        this.patternView = (LockPatternView) findViewById(R.id.lockpattern_pattern_layout);
        // Drawing callbacks go to patternListener, which drives the mode changes below.
        this.patternView.setOnPatternListener(this.patternListener);
        this.patternView.setInArrowMode(false);

        this.resetButton = (TextView) findViewById(R.id.lockpattern_btn_reset);

        this.safeQuestionView = (TextView) findViewById(R.id.safe_question);
        // 安全问题逻辑
        View safe_question_layout = findViewById(R.id.safe_question_layout);
        // The safe-question row is shown and clickable only when a safe question has been set;
        // otherwise its click listener is removed.
        if (safe_question_layout != null) {
            if (PrefSettingsModel.getInstance().isApplockSafeQuestionSet()) {
                safe_question_layout.setVisibility(View.VISIBLE);
                if (safeQuestionView != null) {
                    safeQuestionView.setOnClickListener(this);
                }
            } else {
                safe_question_layout.setVisibility(View.GONE);
                if (safeQuestionView != null) {
                    safeQuestionView.setOnClickListener(null);
                }
            }
        }

        this.finishButton = (TextView) findViewById(R.id.lockpattern_btn_finish);
        this.resetButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);

        this.switchMethodButton = (TextView) findViewById(R.id.lockpattern_switch_method);
        // Visible at first; applyIntent and updateUi later set it from lockMethodSwitchEnabled and
        // the mode.
        this.switchMethodButton.setVisibility(View.VISIBLE);
        this.switchMethodButton.setOnClickListener(this);

        hideAccountViews();
    }

    private void openSafeQuestion() {
        Intent intent = new Intent(getContext(), AppLockSafeQuestionActivity.class);
        intent.putExtra("page_from_forgot_pw", true);
        startUnlockedActivity(intent);
    }

    private void startUnlockedActivity(final Intent intent) {
        PrefSettingsModel.getInstance().saveCmsPatternVerified(true);
        getContext().startActivity(intent);
    }

    /**
     * Receives drawing events from the pattern view and moves the screen between create and
     * confirm.
     */
    private final LockPatternView.OnPatternListener patternListener = new LockPatternView.OnPatternListener() {

        @Override
        public void onPatternDetected(final List<LockPatternView.Cell> pattern) {
            Log.d("##@@##", "OnPatternListener: onPatternDetected: mode=" + mode);
            switch (AppLockChangeLockPatternLayout.this.mode) {
            case 1:

                // Minimum of four cells: a 3-cell drawing shows state 2 and clears after 2
                // seconds, while a 4-cell drawing is stored and the mode becomes 2.
                if (pattern.size() < 4) {
                    // 设置码长度不合法
                    updateUi(2);
                } else {
                    // 报告数据和第一次设置的密码
                    PasswordStats.report("1", "3");
                    PasswordStats.report("2", "1");
                    // The pattern is encoded before clearPattern runs; reversing the order would
                    // store an empty drawing.
                    AppLockChangeLockPatternLayout.this.firstPattern = LockPatternUtils.encodePattern(AppLockChangeLockPatternLayout.this.patternView.getPattern());
                    AppLockChangeLockPatternLayout.this.mode = 2;
                    AppLockChangeLockPatternLayout.this.patternView.clearPattern();
                    updateUi(0);
                }
                break;
            case 2:
                // The two drawings count as the same only when their encodings are equal strings.
                final String pattern2_md5 = LockPatternUtils.encodePattern(AppLockChangeLockPatternLayout.this.patternView.getPattern());
                if (AppLockChangeLockPatternLayout.this.firstPattern.equals(pattern2_md5)) {
                    // 密码设置进来密码界面统计  成功几次
                    PasswordStats.report("2", "5");
                    PasswordStats.report("3", "1");

                    // Both branches call onPatternConfirmed when a listener is set, whatever the
                    // safe-question state; completeSetup runs here only when no listener is
                    // attached.
                    if (isSafeQuestionUnset() && changeListener != null) {
                        changeListener.onPatternConfirmed();
                    } else {
                        if (changeListener != null) {
                            changeListener.onPatternConfirmed();
                        } else {
                            completeSetup(); // 设置完成
                        }
                    }
                } else {
                    // 密码设置进来密码界面统计  失败几次
                    PasswordStats.report("2", "6");
                    updateUi(3);
                }
                break;
            }
        }

        @Override
        public void onPatternStart() {
            Log.d("##@@##", "OnPatternListener: onPatternStart");
            updateUi(1);
            handler.removeMessages(MSG_RESUME_DOT_MATRIX);
        }

        @Override
        public void onPatternCleared() {

        }

        @Override
        public void onPatternCellAdded(final List<LockPatternView.Cell> pattern) {
        }
    };

    /**
     * Static so it can be checked without an instance; it reads the shared preference model.
     */
    public static boolean isSafeQuestionUnset() {
        return !PrefSettingsModel.getInstance().isApplockSafeQuestionSet();
    }

    // 不走onFinishInflate方法initialization
    public void init() {
        setupViews();
    }

    /**
     * 设置监听
     * @param listener
     */
    public void setChangeFragmentListener(AppLockChangePasswordHostLayout.ChangeFragmentListener listener) {
        changeListener = listener;
    }

    public void setVaultPassword(boolean vaultPwdModel) {
        vaultPassword = vaultPwdModel;
    }

    /**
     * Overload that maps true to VISIBLE and false to GONE, so a hidden layout takes no space.
     */
    public void setVisibility(boolean show) {
        setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
