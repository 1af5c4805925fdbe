/*
 * Drives a LockPatternViewApplock with hand-made touch events after measuring and laying it out at
 * 300 by 300 px. Its OnPatternListener records what it hears, and the detected pattern is compared
 * with getPattern. A second part disables input, clears the pattern, and checks that a new touch
 * then adds nothing.
 */
package com.drarivik.browser.lockpattern;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Drawing on the dot grid: a stroke that passes over a dot between two chosen ones chooses it
 * too, and the listener hears the start and the finished pattern.
 */
@RunWith(RobolectricTestRunner.class)
public class LockPatternViewTest {

    @Test
    public void strokeOverAMiddleDotChoosesIt() {
        LockPatternViewApplock view = new LockPatternViewApplock(RuntimeEnvironment.getApplication());
        // The view is sized and laid out before any touch, so the points at 50 and 250 used below
        // fall inside it, near its edges.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
        final List<String> heard = new ArrayList<String>();
        final List<List<LockPatternView.Cell>> detected = new ArrayList<List<LockPatternView.Cell>>();
        view.setOnPatternListener(new LockPatternView.OnPatternListener() {
            public void onPatternStart() {
                heard.add("start");
            }

            // The cleared and cell-added callbacks are left empty: only the start and the final
            // pattern are recorded.
            public void onPatternCleared() {
            }

            public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
            }

            public void onPatternDetected(List<LockPatternView.Cell> pattern) {
                detected.add(pattern);
            }
        });

        long t = SystemClock.uptimeMillis();
        // From the top-left dot straight to the top-right one, then down to the bottom-right.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        // This move from (50, 50) to (250, 50) never touches the top-middle dot, yet the expected
        // pattern lists Cell.of(0, 1) between the two ends.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 250, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 250, 250, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 250, 250, 0));

        // A single start for the whole stroke, so the later moves do not restart the pattern.
        assertEquals(Arrays.asList("start"), heard);
        assertEquals(1, detected.size());
        assertEquals(Arrays.asList(LockPatternView.Cell.of(0, 0), LockPatternView.Cell.of(0, 1),
                LockPatternView.Cell.of(0, 2), LockPatternView.Cell.of(1, 2), LockPatternView.Cell.of(2, 2)),
                detected.get(0));
        // After ACTION_UP, getPattern still equals what onPatternDetected received, so the pattern
        // stays in the view until it is cleared.
        assertEquals(detected.get(0), view.getPattern());

        view.disableInput();
        // With input disabled and the pattern cleared, the ACTION_DOWN on the top-left dot must
        // not start a new pattern.
        view.clearPattern();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_DOWN, 50, 50, 0));
        assertTrue(view.getPattern().isEmpty());
    }
}
