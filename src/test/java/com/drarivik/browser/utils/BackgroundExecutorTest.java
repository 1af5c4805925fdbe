/*
 * Checks BackgroundExecutor's thread ids under Robolectric. Id 0 posts to the main looper, and id
 * 2 has a separate looper whose thread is read through getHandler. The tests move each looper's
 * clock explicitly with ShadowLooper idle calls. For id 2 they also wait on a latch, because its
 * tasks run on another thread.
 */
package com.drarivik.browser.utils;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The thread ids callers rely on: 0 is the UI thread (dialogs, web views, listeners), the others
 * are background threads that run their tasks in order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BackgroundExecutorTest {

    @Test
    public void idZeroRunsOnTheUiThreadWhicheverCallIsUsed() {
        // Each task stores the looper it ran on, so the test can compare it with the main looper
        // afterwards.
        final AtomicReference<Looper> posted = new AtomicReference<Looper>();
        final AtomicReference<Looper> executed = new AtomicReference<Looper>();
        BackgroundExecutor.post(0, new Runnable() {
            @Override
            public void run() {
                posted.set(Looper.myLooper());
            }
        });
        BackgroundExecutor.execute(0, new Runnable() {
            @Override
            public void run() {
                executed.set(Looper.myLooper());
            }
        });
        // Runs the pending main-looper tasks; the tasks from post and from execute with id 0 must
        // both have run there.
        ShadowLooper.idleMainLooper();
        assertSame(Looper.getMainLooper(), posted.get());
        assertSame(Looper.getMainLooper(), executed.get());
    }

    @Test
    public void backgroundIdsRunInOrderOnTheirOwnThread() throws InterruptedException {
        // Thread id of handler 2's looper, compared later with the id seen inside the submitted
        // task.
        final long expected = BackgroundExecutor.getHandler(2).getLooper().getThread().getId();
        assertNotSame(Looper.getMainLooper(), BackgroundExecutor.getHandler(2).getLooper());
        final StringBuilder order = new StringBuilder();
        final AtomicReference<Long> thread = new AtomicReference<Long>();
        final CountDownLatch done = new CountDownLatch(1);
        // Queued first but delayed by 50 ms, so the expected order is a, then b, then c once the
        // delay has passed.
        BackgroundExecutor.postDelayed(2, new Runnable() {
            @Override
            public void run() {
                order.append('c');
                done.countDown();
            }
        }, 50L);
        BackgroundExecutor.execute(2, new Runnable() {
            @Override
            public void run() {
                order.append('a');
            }
        });
        BackgroundExecutor.submit(2, new Runnable() {
            @Override
            public void run() {
                order.append('b');
                thread.set(Thread.currentThread().getId());
            }
        });
        // Advances handler 2's looper clock by 100 ms, past the 50 ms delay of the 'c' task.
        ShadowLooper shadow = org.robolectric.Shadows.shadowOf(BackgroundExecutor.getHandler(2).getLooper());
        shadow.idleFor(100, TimeUnit.MILLISECONDS);
        // Waits up to 5 s for 'c'. Since 'c' was the last task queued, a, b and the thread id are
        // set by then.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals("abc", order.toString());
        assertEquals(Long.valueOf(expected), thread.get());
    }

    @Test
    public void cancelDropsTasksNotRunYet() {
        final StringBuilder ran = new StringBuilder();
        // A task due in 1000 ms on id 0, cancelled before it comes due.
        BackgroundExecutor.postDelayed(0, new Runnable() {
            @Override
            public void run() {
                ran.append('x');
            }
        }, 1000L);
        BackgroundExecutor.cancel(0);
        // Idling for 2 s passes the 1 s delay, so a task still queued would have appended 'x'.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("", ran.toString());
    }
}
