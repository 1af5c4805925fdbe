/*
 * Drives the app-lock screens in Robolectric by synthesising input: draw turns dot indices into a
 * touch gesture on LockPatternView, type clicks keypad buttons, and idle drains the main looper so
 * delayed UI work has run before each assertion. Each test builds AppLockChangePasswordActivity to
 * set a pattern or passcode, then AppLockCheckPasswordHostActivity to check it. Results are read
 * from PrefSettingsModel, LockPatternUtils and the shadow activity's result code and started
 * intents. The @Before method resets the stored secrets and marks the safety question as set, so
 * the tests do not depend on their order.
 */
package com.drarivik.browser.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.lockpattern.LockPatternView;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.ui.AppLockSafeQuestionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app lock: a pattern or a passcode is set on AppLockChangePasswordActivity and asked for on
 * AppLockCheckPasswordHostActivity; "forgot" goes through the safety question to a new password.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockChangePasswordActivityTest {

    @Before
    public void safetyQuestionIsSetAndNoLockYet() {
        // The tests of this class share one PrefSettingsModel: each starts with no lock set.
        PrefSettingsModel.getInstance().saveApplockSafeQuestionSet(true);
        // Clearing both stored secrets and turning passcode mode off gives a known baseline, which
        // lets the mismatch test assert that the passcode is still empty afterwards.
        LockPatternUtils.PatternPasswordStore.getInstance().save("");
        PrefSettingsModel.getInstance().saveApplockUsePasscode(false);
        PrefSettingsModel.getInstance().savePasscode("");
    }

    /**
     * Runs main-looper tasks due within the next two seconds, then whatever is still queued, so
     * delayed posts from the activities have run before the next step.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drags a finger over the dots (0..8, row by row) of the pattern view. */
    private static void draw(LockPatternView view, int... dots) {
        // This is the size of one cell of the 3x3 grid inside the padding: a 300 px wide view with
        // 15 px padding on each side gives w = 90.
        float w = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float h = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            // A dot index maps to column index % 3 and row index / 3, and the added 0.5 aims at
            // the cell centre. Dot 5 is column 2, row 1, so x = paddingLeft + 2.5 * w.
            float x = view.getPaddingLeft() + (dots[i] % 3 + 0.5f) * w;
            float y = view.getPaddingTop() + (dots[i] / 3 + 0.5f) * h;
            // The first dot starts the gesture with ACTION_DOWN and later dots extend it with
            // ACTION_MOVE. All events share one downTime and step 10 ms apart, so the view sees
            // one continuous drag.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            // Lifting 5 ms after the last dot ends the gesture. A single-dot call still sends DOWN
            // and then UP.
            if (i == dots.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    private static void type(Activity activity, View page, String digits) {
        // Index i holds the id of keypad digit i, so c - '0' picks the key for each character.
        // digits must contain only 0-9, or the array lookup goes out of bounds.
        int[] keys = {R.id.applock_keypad_0, R.id.applock_keypad_1, R.id.applock_keypad_2, R.id.applock_keypad_3,
                R.id.applock_keypad_4, R.id.applock_keypad_5, R.id.applock_keypad_6, R.id.applock_keypad_7,
                R.id.applock_keypad_8, R.id.applock_keypad_9};
        for (char c : digits.toCharArray()) {
            page.findViewById(keys[c - '0']).performClick();
        }
        // Idles once after the whole entry, so the handling of a complete code has run before the
        // caller asserts.
        idle();
    }

    private static LockPatternView.Cell cell(int id) {
        // Inverse of draw's mapping, turning a dot index into the row and column Cell.of takes: 5
        // becomes row 1, column 2.
        return LockPatternView.Cell.of(id / 3, id % 3);
    }

    @Test
    public void patternIsSetThenVerified() {
        AppLockChangePasswordActivity change = Robolectric.buildActivity(AppLockChangePasswordActivity.class).setup().get();
        idle();
        View page = change.findViewById(R.id.antitheft_main_root_layout);
        LockPatternView patternView = (LockPatternView) page.findViewById(R.id.lockpattern_pattern_layout);
        TextView subtitle = (TextView) page.findViewById(R.id.lockpattern_subtitle);

        // Three dots are refused and the subtitle shows the number_no_correct message.
        draw(patternView, 0, 1, 2);
        assertEquals(change.getString(R.string.intl_antitheft_lockpattern_number_no_correct), subtitle.getText().toString());
        // Idling lets the rejection's delayed work run before the next gesture starts.
        idle();
        // Four dots are accepted as the first entry, and the screen asks for the pattern again.
        draw(patternView, 0, 1, 2, 5);
        assertEquals(change.getString(R.string.intl_lockpattern_confirm_unlock_pattern_hint), subtitle.getText().toString());
        // Drawing the same four dots confirms the pattern. checkPattern then matches cells built
        // by cell() from the same indices.
        draw(patternView, 0, 1, 2, 5);
        assertTrue(LockPatternUtils.checkPattern(Arrays.asList(cell(0), cell(1), cell(2), cell(5))));
        assertEquals(View.VISIBLE, page.findViewById(R.id.lockpattern_layout_done).getVisibility());
        page.findViewById(R.id.lockpattern_btn_finish).performClick();
        idle();
        assertTrue(change.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // The check activity takes an intent under extra_intent and starts it after a correct
        // pattern, which the last assertion reads back from getNextStartedActivity.
        Intent waiting = new Intent(RuntimeEnvironment.getApplication(), AppLockSafeQuestionActivity.class);
        Intent check = new Intent(RuntimeEnvironment.getApplication(), AppLockCheckPasswordHostActivity.class)
                .putExtra("extra_intent", waiting);
        AppLockCheckPasswordHostActivity verify = Robolectric.buildActivity(AppLockCheckPasswordHostActivity.class, check).setup().get();
        idle();
        LockPatternView checkView = (LockPatternView) verify.findViewById(R.id.antitheft_main_root_layout)
                .findViewById(R.id.lockpattern_pattern_layout);
        // A pattern that differs only in its last dot leaves the check activity open.
        draw(checkView, 0, 1, 2, 4);
        assertFalse(verify.isFinishing());
        draw(checkView, 0, 1, 2, 5);
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        assertEquals(AppLockSafeQuestionActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passcodeIsSetThenVerified() {
        // Going by the page it reads next, extra_password_implementation 2 opens the change screen
        // on passcode entry instead of the pattern page.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppLockChangePasswordActivity.class)
                .putExtra("extra_password_implementation", 2);
        AppLockChangePasswordActivity change = Robolectric.buildActivity(AppLockChangePasswordActivity.class, intent).setup().get();
        idle();
        View page = change.findViewById(R.id.applock_password_setting_layout);

        // Entering the code, pressing done, then entering it again is the set-and-confirm
        // sequence. The passcode is already saved and enabled after the second entry, before
        // finish is clicked.
        type(change, page, "2468");
        page.findViewById(R.id.applock_done).performClick();
        type(change, page, "2468");
        assertEquals("2468", PrefSettingsModel.getInstance().getApplockPasscode());
        assertTrue(PrefSettingsModel.getInstance().isApplockPasscodeEnabled());
        page.findViewById(R.id.lockpattern_btn_finish).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());

        // Built without extras, the check activity shows the passcode page, because passcode mode
        // is now enabled in the shared settings.
        AppLockCheckPasswordHostActivity verify = Robolectric.buildActivity(AppLockCheckPasswordHostActivity.class).setup().get();
        idle();
        View checkPage = verify.findViewById(R.id.applock_password_setting);
        assertEquals(View.VISIBLE, checkPage.getVisibility());
        type(verify, checkPage, "1111");
        assertFalse(verify.isFinishing());
        type(verify, checkPage, "2468");
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
    }

    @Test
    public void aConfirmPasscodeThatDoesNotMatchIsToldToTheUser() {
        AppLockChangePasswordActivity change = Robolectric.buildActivity(AppLockChangePasswordActivity.class).setup().get();
        idle();
        // With no extra the change screen opens on the pattern page, so the switch-method button
        // is needed to reach passcode entry.
        change.findViewById(R.id.antitheft_main_root_layout).findViewById(R.id.lockpattern_switch_method).performClick();
        View page = change.findViewById(R.id.applock_password_setting_layout);
        TextView subtitle = (TextView) page.findViewById(R.id.lockpattern_subtitle);

        type(change, page, "2468");
        page.findViewById(R.id.applock_done).performClick();
        // A second entry that differs from the first is refused: the try-again message shows and
        // the stored passcode stays empty.
        type(change, page, "1357");
        assertTrue(subtitle.isShown());
        assertEquals(change.getString(R.string.intl_antitheft_lockpattern_try_again), subtitle.getText().toString());
        assertEquals("", PrefSettingsModel.getInstance().getApplockPasscode());
    }

    @Test
    public void forgotGoesThroughTheSafetyQuestionToANewPassword() {
        // Saving a pattern directly sets a lock without the change screen, so the check activity
        // has something to ask for.
        LockPatternUtils.savePattern(Arrays.asList(cell(0), cell(3), cell(6), cell(7)));
        AppLockCheckPasswordHostActivity verify = Robolectric.buildActivity(AppLockCheckPasswordHostActivity.class).setup().get();
        idle();

        // action_right_layout is the forgot entry, and it starts the safety-question activity.
        verify.findViewById(R.id.antitheft_main_root_layout).findViewById(R.id.action_right_layout).performClick();
        Intent question = shadowOf(verify).getNextStartedActivity();
        assertEquals(AppLockSafeQuestionActivity.class.getName(), question.getComponent().getClassName());

        // Feeding RESULT_OK back as the question's result makes the check activity start the
        // change screen and finish itself.
        shadowOf(verify).receiveResult(question, Activity.RESULT_OK, null);
        assertEquals(AppLockChangePasswordActivity.class.getName(),
                shadowOf(verify).getNextStartedActivity().getComponent().getClassName());
        assertTrue(verify.isFinishing());
    }
}
