/*
 * Exercises the static pattern helpers of LockPatternUtils and the passcode methods of
 * PrefSettingsModel, both read back through the PrefSettingsModel singleton. The pattern test
 * saves a cell list, compares the stored value with encrypt of its digit string, and checks that a
 * pattern matches only when the whole sequence is the same and in the same order.
 */
package com.drarivik.browser.lockpattern;

import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * How the pattern and the passcode are stored and checked.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternUtilsTest {

    /**
     * Turns 0–8 grid indexes, counted row by row on the 3×3 grid, into cells: the row is id / 3
     * and the column is id % 3, so 5 becomes Cell.of(1, 2) and 8 becomes Cell.of(2, 2).
     */
    private static List<LockPatternView.Cell> cells(int... ids) {
        LockPatternView.Cell[] out = new LockPatternView.Cell[ids.length];
        for (int i = 0; i < ids.length; i++) {
            out[i] = LockPatternView.Cell.of(ids[i] / 3, ids[i] % 3);
        }
        return Arrays.asList(out);
    }

    @Test
    public void savedPatternIsStoredInItsEncodingAndChecked() {
        assertFalse(LockPatternUtils.hasSavedPattern());
        LockPatternUtils.savePattern(cells(0, 1, 2, 5, 8));

        assertTrue(LockPatternUtils.hasSavedPattern());
        // The stored value is the encrypted digit string, with one digit per cell index, so cells
        // 0, 1, 2, 5, 8 give "01258".
        assertEquals(LockPatternUtils.encrypt("01258"), PrefSettingsModel.getInstance().getLockPattern());
        assertEquals("01258", LockPatternUtils.decrypt(PrefSettingsModel.getInstance().getLockPattern()));
        assertTrue(LockPatternUtils.checkPattern(cells(0, 1, 2, 5, 8)));
        // A prefix fails and so does the same path reversed, so the check compares the full
        // sequence in order.
        assertFalse(LockPatternUtils.checkPattern(cells(0, 1, 2, 5)));
        assertFalse(LockPatternUtils.checkPattern(cells(8, 5, 2, 1, 0)));
        assertEquals(cells(0, 1, 2, 5, 8), LockPatternUtils.decodePattern("01258"));
    }

    @Test
    public void passcodeIsStoredEncryptedAndReadBack() {
        PrefSettingsModel prefs = PrefSettingsModel.getInstance();
        prefs.savePasscode("4711");
        prefs.saveApplockUsePasscode(true);

        assertEquals("4711", prefs.getApplockPasscode());
        assertTrue(prefs.isApplockPasscodeEnabled());
        // Checks only that encrypt changes the text; the raw stored preference is not read here.
        assertFalse("4711".equals(LockPatternUtils.encrypt("4711")));
    }
}
