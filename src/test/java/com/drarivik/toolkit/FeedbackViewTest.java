package com.drarivik.toolkit;

import android.widget.EditText;

import com.armorfly.premium.R;
import com.drarivik.browser.TestKApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Scanner;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static org.junit.Assert.assertTrue;

/**
 * The feedback page: an empty form is refused; a filled one goes to FeedbackSender and the page
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class FeedbackViewTest {

    @Test
    public void filledFormIsSentAndThePageCloses() throws Exception {
        com.drarivik.browser.RunningBrowser.start();
        ToolkitActivity activity = open(R.layout.feedback_layout);
        activity.findViewById(R.id.action_done).performClick();
        File dir = new File(activity.getFilesDir(), "feedback");
        assertTrue(!dir.exists() || dir.list().length == 0);

        ((EditText) activity.findViewById(R.id.feedback_email)).setText("user@example.org");
        ((EditText) activity.findViewById(R.id.feedback_content)).setText("The page froze");
        activity.findViewById(R.id.action_done).performClick();
        assertTrue(activity.isFinishing());

        File sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.getName().endsWith(".txt")) {
                        sent = f;
                    }
                }
            }
            Thread.sleep(50);
        }
        String text = new Scanner(sent, "UTF-8").useDelimiter("\\A").next();
        assertTrue(text.contains("email=user@example.org"));
        assertTrue(text.contains("content=The page froze"));
    }
}
