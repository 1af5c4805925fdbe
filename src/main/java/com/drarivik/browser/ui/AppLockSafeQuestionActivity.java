/*
 * Shows an app-lock security-question screen in one of two modes, chosen by the password_reset
 * extra: setting a question and answer, or verifying the answer later. A QuestionViewController
 * implementation inflates its own layout into a shared ViewStub and handles the finish button.
 * AnswerInputPanel switches between a free-text answer and month/day pickers, and turns either one
 * into a string. Setting writes the question id, the question text, the Md5Util.hashString value
 * of the answer and two flags to PrefSettingsModel; verifying reads them back and compares. Extras
 * read in onCreate decide where control goes after success, and the activity finishes itself
 * whenever it pauses.
 */
package com.drarivik.browser.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.password.AppLockChangePasswordActivity;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.stats.BrowsingMenuStats;
import com.drarivik.browser.utils.ActivityLauncher;
import com.drarivik.browser.utils.KsBaseActivity;
import com.drarivik.browser.utils.LockScreenColors;
import com.drarivik.browser.view.IconFontTextView;
import com.drarivik.browser.view.impl.KTitle;
import com.drarivik.debug.DebugLog;

import java.text.DateFormatSymbols;
import java.util.Locale;

import android.widget.NumberPicker;

import ks.cm.antivirus.pkgutil.Md5Util;

public class AppLockSafeQuestionActivity extends KsBaseActivity implements View.OnClickListener {
    private static final String TAG = AppLockSafeQuestionActivity.class.getSimpleName();
    private String title = null;
    /**
     * When true, a second finish tap is ignored while actionPending is set, and a successful set
     * returns RESULT_OK and finishes.
     */
    private boolean fromRecommend = false;
    private boolean fromSetting = false;
    private boolean fromForgotPassword = false;
    private boolean needGuideUsage = false;
    private Intent forwardIntent;

    /**
     * Read only by the verify flow: on a correct answer it returns RESULT_OK instead of opening
     * AppLockChangePasswordActivity.
     */
    private boolean startForResult = false;

    /**
     * Cleared by the first click and never set back, so the controller's onActivityPause runs only
     * if the screen pauses before any click.
     */
    private boolean dismissOnPause = true;

    /**
     * Set on each finish tap; cleared by onNewIntent or when set-question validation fails, which
     * lets the recommend flow tap again.
     */
    private boolean actionPending = false;

    private int counter = 0;

    /**
     * Chosen once in initViews; package-private so SafeQuestionBackClickListener can reach it.
     */
    QuestionViewController questionController;

    /**
     * True selects the verify controller, false the set controller.
     */
    private boolean passwordReset;

    private ScanScreenView backgroundView;

    @Override
    public int[] getContentLayoutIds() {
        return new int[]{R.id.background_view};
    }

    @Override
    public void onClick(View v) {
        dismissOnPause = false;
        switch (v.getId()) {
            case R.id.btn_finish:
                // In the recommend flow a tap while an earlier submission is still pending does
                // nothing; in every other flow submit runs on each tap.
                if (actionPending && fromRecommend) {
                    break;
                }
                actionPending = true;
                if (questionController != null) {
                    questionController.submit();
                }
                // The new-feature tip flag is cleared on the first finish tap whether or not
                // submit succeeded, and the menu stat is reported only while BrowserActivity has a
                // live instance.
                if (PrefSettingsModel.getInstance().isSecurityNewfuncTip()) {
                    PrefSettingsModel.getInstance().saveSecurityNewfuncTip(false);
                    if (BrowserActivity.getInstance() != null) {
                        BrowsingMenuStats.reportBrowsingMenu(16,
                                BrowserActivity.getInstance().getMainController().isCurrentTabHome());
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applySoftInputMode();

        setContentView(R.layout.applock_activity_layout_safe_question);

        // Every extra defaults to false or null, so a launch without extras is a set-question flow
        // with no follow-up action after saving.
        final Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra("title");
            passwordReset = intent.getBooleanExtra("password_reset", false);
            fromRecommend = intent.getBooleanExtra("page_from_recommend", false);
            fromSetting = intent.getBooleanExtra("page_from_setting", false);
            fromForgotPassword = intent.getBooleanExtra("page_from_forgot_pw", false);
            needGuideUsage = intent.getBooleanExtra("need_guide_usage", false);
            startForResult = intent.getBooleanExtra("start_for_result", false);
            // The forwarded intent is only read when present; otherwise it stays null and the set
            // flow's fallback branch starts nothing.
            if (intent.hasExtra("intent")) {
                forwardIntent = intent.getParcelableExtra("intent");
            } else {
                forwardIntent = null;
            }
        }

        initViews();
    }

    private void applySoftInputMode() {
        float density = getResources().getDisplayMetrics().density;
        // Not applied on ldpi screens
        if (density > 0.75f) {
            // Keeps the keyboard hidden when the screen opens and resizes the window when it does
            // appear, so the fields stay visible.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

    }

    private void initViews() {
        backgroundView = (ScanScreenView) findViewById(R.id.background_view);
        backgroundView.setFitBottomSystemWindows(false);
        backgroundView.resetCenter();
        backgroundView.setBackgroundColor(getResources().getColor(LockScreenColors.getLockBgColor()));

        findViewById(R.id.btn_finish).setOnClickListener(this);

        // Each controller's constructor inflates the content stub, so only one can be built per
        // activity; a second one would find no stub left to inflate.
        if (passwordReset) {
            questionController = new VerifyQuestionViewController();
        } else {
            questionController = new SetQuestionViewController();
        }

        initTitleBar();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Uses the event's own key code; the controller gets its back hook before the default key
        // handling runs.
        final int keyEventCode = event.getKeyCode();
        if (keyEventCode == KeyEvent.KEYCODE_BACK) {
            questionController.onBackKey();
        }
        return super.onKeyUp(keyCode, event);
    }

    private void initTitleBar() {
        KTitle kTitle = (KTitle) findViewById(R.id.title_bar);
        kTitle.setTitle(R.string.intl_applock_ktitlebar_name);
    }

    private void showUsageGuide(Activity activity) {
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new launch into the existing instance re-enables finish taps in the recommend flow.
        actionPending = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Finishing on every pause means the screen never survives being covered, including by an
        // activity started after a successful submit.
        if (dismissOnPause && questionController != null)
            questionController.onActivityPause();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Gradient colours are re-read from SafeGradientColors on each resume.
        backgroundView.setGradientColors(SafeGradientColors
                .getSafeGradientCenterColor(),
                SafeGradientColors
                        .getSafeGradientEdgeColor());
    }

    /**
     * Per-mode behaviour: submit runs on a finish tap, onBackKey on Back key-up or from the back
     * click listener, onActivityPause on a pause before any click.
     */
    interface QuestionViewController {
        public void submit();

        public void onBackKey();

        public void onActivityPause();
    }

    /**
     * Verify mode: shows the stored question with the matching answer widget and checks the
     * entered answer against the stored value.
     */
    private class VerifyQuestionViewController implements QuestionViewController {
        AnswerInputPanel answerPanel = new AnswerInputPanel();

        public VerifyQuestionViewController() {
            // The stub must be inflated first, because the answer panel binds views that live in
            // the inflated layout.
            ViewStub stub = (ViewStub) findViewById(R.id.content_stub);
            stub.setLayoutResource(R.layout.intl_applock_safe_question_verify_view);
            stub.inflate();

            answerPanel.bindViews();
            // showInputText holds the birthday-question flag: when it is true the pickers are
            // shown, when false the text field is shown.
            boolean showInputText = PrefSettingsModel.getInstance().isApplockUsingBdayQuestion();
            answerPanel.showAnswerInput(!showInputText);
            answerPanel.setAnswerHint(R.string.app_lock_safe_answer_reset_hint);
            answerPanel.setAnswerGravity(Gravity.CENTER);

            TextView tvQuestion = (TextView) findViewById(R.id.tv_question);
            if (tvQuestion != null) {
                // Questions answered with text, and custom questions, get a 15dip question size.
                if (!showInputText) {
                    if (DebugLog.enabled)
                        DebugLog.log(TAG, "Question text size: " + tvQuestion.getTextSize());
                    tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                }
                // An empty id marks a custom question, whose stored text is shown directly; any
                // other id is mapped to a string resource.
                String key = PrefSettingsModel.getInstance().getApplockSafeQuestionId();
                if (!TextUtils.isEmpty(key)) {
                    tvQuestion.setText(getQuestionResId(key));
                } else {
                    tvQuestion.setText(PrefSettingsModel.getInstance().getApplockSafeQuestion());
                    tvQuestion.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0f);
                }
            }
        }

        /**
         * Maps a stored id to its question string; any id other than zero through five, including
         * app_lock_safe_question_six or an unknown value, falls back to question six.
         */
        private int getQuestionResId(String key) {
            if ("app_lock_safe_question_zero".equals(key)) {
                return R.string.app_lock_safe_question_zero;
            } else if ("app_lock_safe_question_one".equals(key)) {
                return R.string.app_lock_safe_question_one;
            } else if ("app_lock_safe_question_two".equals(key)) {
                return R.string.app_lock_safe_question_two;
            } else if ("app_lock_safe_question_three".equals(key)) {
                return R.string.app_lock_safe_question_three;
            } else if ("app_lock_safe_question_four".equals(key)) {
                return R.string.app_lock_safe_question_four;
            } else if ("app_lock_safe_question_five".equals(key)) {
                return R.string.app_lock_safe_question_five;
            } else {
                return R.string.app_lock_safe_question_six;
            }
        }

        @Override
        public void submit() {
            // For the birthday question the answer is month/day such as "6/15" and is never empty,
            // so the empty check can only trigger for a text answer.
            String answer = answerPanel.getAnswer();

            if (TextUtils.isEmpty(answer)) {
                answerPanel.focusAnswer();
                Toast.makeText(AppLockSafeQuestionActivity.this,
                        R.string.app_lock_safe_question_toast_ask_Answer, Toast.LENGTH_SHORT).show();
            } else {

                // The stored value is compared with Md5Util.hashString of the trimmed answer, the
                // same form SetQuestionViewController saved.
                String expected = PrefSettingsModel.getInstance().getApplockSafeQuestionAnswer();

                if (expected.equals(Md5Util.hashString(
                        answer))) {
                    // With start_for_result the caller gets RESULT_OK and decides the next step;
                    // otherwise the password change screen opens with the app lock title.
                    if (startForResult) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else {
                        Intent intent = new Intent(AppLockSafeQuestionActivity.this,
                                AppLockChangePasswordActivity.class);
                        intent.putExtra("title", AppLockSafeQuestionActivity.this.getString(R.string.al_applock_title));
                        ActivityLauncher.startActivitySafely(AppLockSafeQuestionActivity.this, intent);
                        finish();
                    }
                } else {
                    Toast.makeText(AppLockSafeQuestionActivity.this,
                            R.string.app_lock_safe_question_toast_error, Toast.LENGTH_SHORT)
                            .show();
                    // Only the text field is cleared; the pickers keep their values.
                    answerPanel.clearAnswer();
                }
            }
        }

        @Override
        public void onBackKey() {
            // Do nothing here
        }

        @Override
        public void onActivityPause() {
        }
    }

    /**
     * Set mode: the user picks one of six preset questions or writes a custom one, then enters an
     * answer that is saved. selectedQuestionKey names the chosen preset, or is empty for a custom
     * question; preset zero is the default and starts with the date pickers showing.
     */
    private class SetQuestionViewController implements QuestionViewController {
        private PopupWindow menuPopup = null;
        private AnswerInputPanel answerPanel = new AnswerInputPanel();
        private String selectedQuestionKey = "app_lock_safe_question_zero";
        private TextView questionText;
        private EditText questionEdit;

        public SetQuestionViewController() {
            ViewStub stub = (ViewStub) findViewById(R.id.content_stub);
            stub.setLayoutResource(R.layout.intl_applock_safe_question_set_view);
            stub.inflate();

            questionText = (TextView) findViewById(R.id.tv_question);
            questionEdit = (EditText) findViewById(R.id.et_question);

            answerPanel.bindViews();
            answerPanel.showAnswerInput(false);
            answerPanel.setAnswerHint(R.string.app_lock_safe_answer_hint);
            answerPanel.setAnswerGravity(Gravity.LEFT);
            answerPanel.setTouchBlocked(true);

            setQuestionEditVisible(false);

            findViewById(R.id.btn_question_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleQuestionMenu();
                }
            });
        }

        /**
         * While editing, the label is INVISIBLE rather than GONE, so it keeps its place in the
         * layout under the edit field.
         */
        private void setQuestionEditVisible(boolean visible) {
            if (visible) {
                questionEdit.setVisibility(View.VISIBLE);
                questionEdit.requestFocus();
                questionEdit.setFocusableInTouchMode(true);
                questionText.setVisibility(View.INVISIBLE);
            } else {
                questionEdit.setVisibility(View.GONE);
                questionText.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Builds the popup on first use, then flips it open or closed together with the arrow
         * icon; it does nothing once the activity is finishing, since a popup needs a live window.
         */
        private void toggleQuestionMenu() {
            if (!isFinishing()) {
                if (menuPopup == null) {
                    createQuestionMenu();
                }
                IconFontTextView arrowView = (IconFontTextView) findViewById(R.id.btn_question_menu);

                if (menuPopup.isShowing()) {
                    // Focus is dropped before dismissing and set after showing, so the popup takes
                    // key events such as Menu and Back only while it is visible.
                    menuPopup.setFocusable(false);
                    arrowView.setText(R.string.iconfont_password_popwindow_arrowdown);
                    menuPopup.dismiss();
                } else {
                    menuPopup.showAsDropDown(findViewById(R.id.line_below), 0, 0);
                    arrowView.setText(R.string.iconfont_password_popwindow_arrowup);
                    menuPopup.setFocusable(true);
                }

            }
        }

        @Override
        public void submit() {
            String question;
            // An empty key means a custom question read from the edit field; presets are read from
            // the label, which holds the text the menu set.
            if (selectedQuestionKey.equals("")) {
                question = questionEdit.getText().toString().trim();
            } else {
                question = questionText.getText().toString().trim();
            }

            if (TextUtils.isEmpty(question)) {
                // Clearing actionPending after a failed check lets the recommend flow submit
                // again.
                questionEdit.requestFocus();
                Toast.makeText(AppLockSafeQuestionActivity.this,
                        R.string.app_lock_safe_question_toast_ask_Question, Toast.LENGTH_SHORT)
                        .show();
                actionPending = false;
            } else {
                String answer = answerPanel.getAnswer();
                if (TextUtils.isEmpty(answer)) {
                    answerPanel.focusAnswer();
                    Toast.makeText(AppLockSafeQuestionActivity.this,
                            R.string.app_lock_safe_question_toast_ask_Answer, Toast.LENGTH_SHORT)
                            .show();
                    actionPending = false;
                } else {
                    // The birthday flag is the inverse of the text field being visible, which
                    // tells the verify flow later whether to show pickers; all five values are
                    // written before any navigation.
                    PrefSettingsModel.getInstance().saveApplockUsingBdayQuestion(
                            !answerPanel.isAnswerInputShown());
                    PrefSettingsModel.getInstance().saveApplockSafeQuestionId(selectedQuestionKey);
                    PrefSettingsModel.getInstance().saveSafeQuestion(question);
                    PrefSettingsModel.getInstance().saveSafeQuestionAnswer(
                            Md5Util.hashString(answer));
                    PrefSettingsModel.getInstance().saveApplockSafeQuestionSet(true);


                    // Recommend, setting and forgot-password launches return RESULT_OK and finish;
                    // a guide launch calls showUsageGuide; any other launch starts the forwarded
                    // intent if one was passed and ignores any failure to start it.
                    if (fromRecommend) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (fromSetting || fromForgotPassword) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    } else if (needGuideUsage) {
                        showUsageGuide(AppLockSafeQuestionActivity.this);
                    } else {
                        try {
                            if (forwardIntent != null) {
                                startActivity(forwardIntent);
                            }
                        } catch (Throwable th) {
                        }
                    }
                }
            }
        }

        @Override
        public void onBackKey() {
        }

        @Override
        public void onActivityPause() {
        }

        /**
         * Builds the focusable, full-width dropdown of seven question rows; picking a row updates
         * the label, the answer mode and selectedQuestionKey, then closes the menu.
         */
        public void createQuestionMenu() {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final View view = inflater.inflate(R.layout.applock_menu_question_layout, null);

            menuPopup = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    true);
            // Closing is done by the touch and key listeners below, each of which also resets the
            // arrow icon.
            menuPopup.setBackgroundDrawable(null);
            menuPopup.setAnimationStyle(R.style.menushow);
            menuPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
            view.setFocusableInTouchMode(true);

            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch that reaches the menu's root view instead of a list row closes the
                    // menu and is consumed.
                    if (menuPopup != null && menuPopup.isShowing()) {
                        ((IconFontTextView) findViewById(R.id.btn_question_menu))
                                .setText(R.string.iconfont_password_popwindow_arrowdown);
                        menuPopup.dismiss();
                    }
                    return true;
                }
            });

            view.setOnKeyListener(new View.OnKeyListener() {
                private long lastMenuKeyTime = 0;

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // A Menu key-down closes the menu only if the previous one came more than 200
                    // ms earlier; after a press at 1000 ms, one at 1150 ms does nothing and one at
                    // 1250 ms closes it. Menu is always consumed.
                    long theTime = System.currentTimeMillis();
                    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
                        if ((lastMenuKeyTime == 0 || theTime - lastMenuKeyTime > 200)
                                && menuPopup.isShowing()) {
                            ((IconFontTextView) findViewById(R.id.btn_question_menu))
                                    .setText(R.string.iconfont_password_popwindow_arrowdown);
                            menuPopup.dismiss();
                        }
                        lastMenuKeyTime = theTime;

                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // change Arrowup to Arrowdown when menu dismiss
                        if (menuPopup.isShowing()) {
                            ((IconFontTextView) findViewById(R.id.btn_question_menu))
                                    .setText(R.string.iconfont_password_popwindow_arrowdown);
                            menuPopup.dismiss();
                        }
                    }
                    // Back closes the menu but returns false, so the event keeps propagating.
                    return false;
                }
            });

            ListView lv = (ListView) view.findViewById(R.id.menu_applock_layout);
            lv.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    // Positions 0 to 5 are presets and 6 is the custom entry, shown with question
                    // six's text; rows are identified by position alone, not by item or id.
                    return 7;
                }

                @Override
                public Object getItem(int position) {
                    return null;
                }

                @Override
                public long getItemId(int position) {
                    return 0;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Recycled row views are reused, and only their text is replaced.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(AppLockSafeQuestionActivity.this)
                                .inflate(R.layout.applock_question_item, parent, false);
                    }
                    TextView question = (TextView) convertView
                            .findViewById(R.id.menu_item_question_text);
                    switch (position) {
                        case 0:
                            question.setText(R.string.app_lock_safe_question_zero);
                            break;
                        case 1:
                            question.setText(R.string.app_lock_safe_question_one);
                            break;
                        case 2:
                            question.setText(R.string.app_lock_safe_question_two);
                            break;
                        case 3:
                            question.setText(R.string.app_lock_safe_question_three);
                            break;
                        case 4:
                            question.setText(R.string.app_lock_safe_question_four);
                            break;
                        case 5:
                            question.setText(R.string.app_lock_safe_question_five);
                            break;
                        case 6:
                            question.setText(R.string.app_lock_safe_question_six);
                            break;
                        default:
                            break;
                    }

                    return convertView;
                }
            });
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, final int position,
                                        long id) {
                    // Any pick clears the typed answer; the date pickers keep their values.
                    answerPanel.clearAnswer();
                    String keyString = "";
                    switch (position) {
                        // Position 0 uses the month/day pickers; positions 1 to 5 use the text
                        // field.
                        case 0:
                            keyString = "app_lock_safe_question_zero";
                            questionText.setText(R.string.app_lock_safe_question_zero);
                            setQuestionEditVisible(false);
                            answerPanel.showAnswerInput(false);
                            break;

                        case 1:
                            keyString = "app_lock_safe_question_one";
                            questionText.setText(R.string.app_lock_safe_question_one);
                            setQuestionEditVisible(false);
                            answerPanel.showAnswerInput(true);
                            break;
                        case 2:
                            keyString = "app_lock_safe_question_two";
                            questionText.setText(R.string.app_lock_safe_question_two);
                            setQuestionEditVisible(false);
                            answerPanel.showAnswerInput(true);
                            break;
                        case 3:
                            keyString = "app_lock_safe_question_three";
                            questionText.setText(R.string.app_lock_safe_question_three);
                            setQuestionEditVisible(false);
                            answerPanel.showAnswerInput(true);
                            break;
                        case 4:
                            keyString = "app_lock_safe_question_four";
                            questionText.setText(R.string.app_lock_safe_question_four);
                            answerPanel.showAnswerInput(true);
                            setQuestionEditVisible(false);
                            break;
                        case 5:
                            keyString = "app_lock_safe_question_five";
                            questionText.setText(R.string.app_lock_safe_question_five);
                            setQuestionEditVisible(false);
                            answerPanel.showAnswerInput(true);
                            break;
                        case 6:
                            // The custom entry leaves keyString empty, which submit reads as a
                            // custom question taken from the edit field.
                            setQuestionEditVisible(true);
                            answerPanel.showAnswerInput(true);
                            break;
                    }
                    selectedQuestionKey = keyString;
                    if (menuPopup != null) {
                        ((IconFontTextView) findViewById(R.id.btn_question_menu))
                                .setText(R.string.iconfont_password_popwindow_arrowdown);
                        menuPopup.dismiss();
                    }
                }
            });
            menuPopup.update();
        }
    }

    /**
     * Holds the answer widgets of whichever layout was inflated and builds the answer string:
     * trimmed text when the text field is visible, otherwise month/day from the pickers. bindViews
     * must run after the content stub is inflated.
     */
    private class AnswerInputPanel implements View.OnTouchListener {
        private EditText answerEdit;
        private View datePickerView;
        NumberPicker dayPicker;
        NumberPicker monthPicker;

        private boolean touchBlocked = false;

        private boolean unusedFlag = false;

        /**
         * Indexed by month minus one; February has 29 days so a 29 February birthday can be
         * picked.
         */
        final int[] daysInMonth = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

        /**
         * Default picker position is 15 June, replaced by 1 January when the preference asks for a
         * reset.
         */
        int month = 6;
        int day = 15;

        int selectedMonth = month;
        int selectedDay = day;

        /**
         * Passing -1 for either argument keeps the current value, and the resulting pair also
         * becomes the selected values.
         */
        private void setupPickers(int month, int day) {
            if (month != -1) {
                this.month = month;
            }

            if (day != -1) {
                this.day = day;
            }

            this.selectedMonth = this.month;
            this.selectedDay = this.day;

            monthPicker = (NumberPicker) findViewById(R.id.month);
            dayPicker = (NumberPicker) findViewById(R.id.day);

            // Blocking descendant focus keeps the keyboard from editing the pickers' text, so
            // values change only by scrolling.
            monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // set the min values
            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);

            Locale activeLocale = getApplicationContext().getResources().getConfiguration().locale;

            // Locale short month names are shown, while the picker value stays 1 to 12.
            monthPicker.setDisplayedValues(DateFormatSymbols.getInstance(activeLocale)
                    .getShortMonths());

            monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Clamps the day to the new month's length; day 31 in January becomes 30 when
                    // the month changes to April.
                    int maxDayNumber = daysInMonth[newVal - 1];
                    dayPicker.setMaxValue(maxDayNumber);
                    if (dayPicker.getValue() > maxDayNumber) {
                        dayPicker.setValue(maxDayNumber);
                    }
                }
            });

            // Setting the value in code does not fire the change listener, so the day range is set
            // explicitly below from the same table; month 6 gives 30 days.
            monthPicker.setValue(this.month);

            monthPicker.setOnTouchListener(this);
            dayPicker.setOnTouchListener(this);

            // set the day
            dayPicker.setMinValue(1);

            dayPicker.setMaxValue(daysInMonth[this.month - 1]);

            dayPicker.setValue(this.day);
        }

        public void bindViews() {
            answerEdit = (EditText) findViewById(R.id.et_answer);
            datePickerView = findViewById(R.id.date_picker);
            // A reset puts both pickers at 1 January before they are set up.
            if (PrefSettingsModel.getInstance().shouldResetDatePicker()) {
                this.month = 1;
                this.day = 1;
            }
            setupPickers(this.month, this.day);
        }

        public void setAnswerHint(int resId) {
            answerEdit.setHint(resId);
        }

        public void showAnswerInput(boolean input) {
            if (input) {
                answerEdit.setVisibility(View.VISIBLE);
                datePickerView.setVisibility(View.GONE);
            } else {
                answerEdit.setVisibility(View.GONE);
                datePickerView.setVisibility(View.VISIBLE);
            }
        }

        public void setAnswerGravity(int gravity) {
            answerEdit.setGravity(gravity);
        }

        public void setTouchBlocked(boolean blocked) {
            touchBlocked = blocked;
        }

        public boolean isAnswerInputShown() {
            // The answer mode is read from visibility alone, so showAnswerInput fully determines
            // what getAnswer returns.
            return answerEdit.getVisibility() == View.VISIBLE;
        }

        public void clearAnswer() {
            answerEdit.setText("");
        }

        public void focusAnswer() {
            if (isAnswerInputShown()) {
                answerEdit.requestFocus();
            }
        }

        public String getAnswer() {
            String answer;
            if (isAnswerInputShown()) {
                answer = answerEdit.getText().toString().trim();
            } else {
                selectedMonth = monthPicker.getValue();
                selectedDay = dayPicker.getValue();
                // The month is sent as a number even though names are displayed, with no padding:
                // 5 March gives "3/5".
                answer = selectedMonth + "/" + selectedDay;
            }
            return answer;
        }


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!touchBlocked) {
            }
            // Returning false lets the pickers handle every touch as usual.
            return false;
        }
    }
}
