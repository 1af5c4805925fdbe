/*
 * Drives AppLockSafeQuestionActivity under Robolectric in its two uses: setting a safety question
 * from settings, and answering it to reset the password. Each test builds the activity with intent
 * extras that pick the mode, fills in the pickers or text fields, and clicks finish. It then
 * checks the result code, the toast or the values stored in the shared PrefSettingsModel
 * singleton. In the birthday test the answer must persist across activity instances, so the
 * setting step has to run before both reset attempts.
 */
package com.drarivik.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting the app-lock safety question and answering it to reset the password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockSafeQuestionActivityTest {

    @Before
    public void setUp() {
        // The tests read their results through PrefSettingsModel.getInstance(), so the singleton
        // is initialised against the Robolectric application before each test.
        PrefSettingsModel.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Points the intent at the activity explicitly and runs it through setup(), which creates,
     * starts and resumes it, so its views can be looked up straight away.
     */
    private AppLockSafeQuestionActivity start(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), AppLockSafeQuestionActivity.class);
        return Robolectric.buildActivity(AppLockSafeQuestionActivity.class, intent).setup().get();
    }

    @Test
    public void aBirthdayAnswerSetHereIsAcceptedOnVerifyAndAWrongOneIsNot() {
        // The "page_from_setting" extra opens the mode that sets the question; month 2 and day 9
        // become the stored birthday answer that the later attempts are checked against.
        AppLockSafeQuestionActivity set = start(new Intent().putExtra("page_from_setting", true));
        ((NumberPicker) set.findViewById(R.id.month)).setValue(2);
        ((NumberPicker) set.findViewById(R.id.day)).setValue(9);
        set.findViewById(R.id.btn_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        PrefSettingsModel pref = PrefSettingsModel.getInstance();
        assertTrue(pref.isApplockSafeQuestionSet());
        assertTrue(pref.isApplockUsingBdayQuestion());
        // The birthday question is expected to be stored under the id
        // "app_lock_safe_question_zero".
        assertEquals("app_lock_safe_question_zero", pref.getApplockSafeQuestionId());

        // Reset mode with day 10, one off the stored 9, so the answer must be rejected with the
        // error toast and the activity must stay open.
        AppLockSafeQuestionActivity wrong = start(new Intent().putExtra("password_reset", true)
                .putExtra("start_for_result", true));
        ((NumberPicker) wrong.findViewById(R.id.month)).setValue(2);
        ((NumberPicker) wrong.findViewById(R.id.day)).setValue(10);
        wrong.findViewById(R.id.btn_finish).performClick();
        assertEquals(wrong.getString(R.string.app_lock_safe_question_toast_error), ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        // The same reset mode with the stored 2/9 must set RESULT_OK and finish the activity.
        AppLockSafeQuestionActivity right = start(new Intent().putExtra("password_reset", true)
                .putExtra("start_for_result", true));
        ((NumberPicker) right.findViewById(R.id.month)).setValue(2);
        ((NumberPicker) right.findViewById(R.id.day)).setValue(9);
        right.findViewById(R.id.btn_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(right).getResultCode());
        assertTrue(right.isFinishing());
    }

    @Test
    public void aCustomQuestionIsStoredWithItsTextAndATextAnswer() {
        AppLockSafeQuestionActivity set = start(new Intent().putExtra("page_from_setting", true));
        // Opens the question menu; its list lives in the content view of the most recently shown
        // popup window.
        set.findViewById(R.id.btn_question_menu).performClick();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.menu_applock_layout);
        // Position 6 is clicked with that row's view and id 6, as the adapter would report it.
        // Because the test then fills et_question, this is the entry that takes a custom question.
        menu.performItemClick(menu.getAdapter().getView(6, null, menu), 6, 6);
        ((EditText) set.findViewById(R.id.et_question)).setText("Name of my bike?");
        ((EditText) set.findViewById(R.id.et_answer)).setText("Blue");
        set.findViewById(R.id.btn_finish).performClick();
        PrefSettingsModel pref = PrefSettingsModel.getInstance();
        // A custom question is expected to store an empty id, keep its typed text and turn the
        // birthday flag off.
        assertEquals("", pref.getApplockSafeQuestionId());
        assertEquals("Name of my bike?", pref.getApplockSafeQuestion());
        assertFalse(pref.isApplockUsingBdayQuestion());
    }
}
