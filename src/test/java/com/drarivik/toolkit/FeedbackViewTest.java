/*
 * Checks the feedback page against StandInServer. A click on done with empty fields must post
 * nothing. A click with an email and a message must finish the activity and deliver a secure
 * request whose body carries both values. The request may arrive after the page closes, so
 * StandInServer.received is polled for the feedback path.
 */
package com.drarivik.toolkit;

import android.widget.EditText;

import com.armorfly.premium.R;
import com.drarivik.browser.TestKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import standin.StandInServer;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static org.junit.Assert.assertTrue;

/**
 * The feedback page: an empty form is refused; a filled one is posted to the feedback service and
 * the page closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class FeedbackViewTest {

    @Test
    public void filledFormIsSentAndThePageCloses() throws Exception {
        StandInServer.start();
        com.drarivik.browser.RunningBrowser.start();
        ToolkitActivity activity = open(R.layout.feedback_layout);
        activity.findViewById(R.id.action_done).performClick();
        // The 300 ms pause gives a request time to arrive if the empty form were sent, before
        // asserting none did.
        Thread.sleep(300);
        assertTrue(StandInServer.received("cb.telbenex.com", "/feedbacknew").isEmpty());

        ((EditText) activity.findViewById(R.id.feedback_email)).setText("user@example.org");
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("The page froze");
        activity.findViewById(R.id.action_done).performClick();
        assertTrue(activity.isFinishing());

        List<StandInServer.Request> sent = StandInServer.received("cb.telbenex.com", "/feedbacknew");
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all, until the request appears.
        for (int i = 0; i < 100 && sent.isEmpty(); i++) {
            Thread.sleep(50);
            sent = StandInServer.received("cb.telbenex.com", "/feedbacknew");
        }
        // The request must have come over a secure connection, and the message names the failure
        // if it did not.
        assertTrue("feedback sent in the clear", sent.get(0).secure);
        String text = sent.get(0).bodyText();
        assertTrue(text.contains("user@example.org"));
        assertTrue(text.contains("The page froze"));
    }
}
