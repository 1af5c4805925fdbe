/*
 * Runs the password manager end to end under Robolectric: the in-memory keystore provider is
 * installed, the browser opens on a sign-in page, and the page's LoginDetector interface is called
 * as the injected script would call it. A reported login brings up the save dialog, and Save
 * stores the credentials. A later form detection makes the web view load a javascript: URL that
 * carries the password. Clearing passwords through the settings model removes the login again.
 * Every step waits in waitFor, since the work finishes off the test thread and posts back to the
 * main looper.
 */
package ks.cm.antivirus.privatebrowsing.password;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ks.cm.antivirus.privatebrowsing.js.LoginDetector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The password manager: a submitted login form offers to save under its title, Save stores the login (encrypted),
 * the next visit fills the form, and clearing passwords removes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SavePasswordPromptTaskTest {
    /**
     * The forms are reported at SITE + "/signin" while credentials are looked up by SITE alone, so
     * a login reported from a page must be found under its bare origin.
     */
    private static final String SITE = "https://login.test";

    private interface Condition {
        boolean met();
    }

    /**
     * Polls up to 300 times with 20 ms sleeps, about 6 s, idling the main looper each round. On
     * timeout it returns quietly, so the assertion after each call is what fails.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.met(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void submittedLoginIsSavedFilledAgainAndCleared() throws Exception {
        // Installed before the activity starts, so any RSA key the password code asks the
        // AndroidKeyStore provider for is made in memory.
        TestAndroidKeyStore.install();
        BrowserPrefs.setAgreementAccepted();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/signin"))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        MainController controller = activity.getMainController();
        WebView view = controller.getWebView();
        // The object registered on the web view under the name LoginDetector; calling it directly
        // runs no page script.
        LoginDetector detector = (LoginDetector) shadowOf(view).getJavascriptInterface("LoginDetector");
        final UsernamePasswordManager manager = UsernamePasswordManager.getInstance();

        // What the injected form script reports when the login button is pressed.
        detector.onLoginButtonClicked(SITE + "/signin", "alice", "s3cret");
        waitFor(new Condition() {
            public boolean met() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        // The title text shows that the latest dialog is the save prompt and not some other
        // dialog.
        assertEquals(activity.getString(R.string.save_password_title),
                ((TextView) prompt.findViewById(R.id.save_password_title_text)).getText().toString());
        prompt.findViewById(R.id.btn_save).performClick();
        waitFor(new Condition() {
            public boolean met() {
                return manager.getCredentials(SITE) != null;
            }
        });
        // Credentials come back as a two-element array, username first.
        assertArrayEquals(new String[]{"alice", "s3cret"}, manager.getCredentials(SITE));

        // Next visit: the form detector finds the form and the login is filled in.
        detector.onLoginFormDetected(SITE + "/signin");
        // A final copy for the anonymous Condition below, which cannot capture the non-final view.
        final WebView page = view;
        waitFor(new Condition() {
            public boolean met() {
                // Filling is seen only as the web view's last loaded URL, and the wait ends once
                // that URL contains the password.
                String last = shadowOf(page).getLastLoadedUrl();
                return last != null && last.contains("s3cret");
            }
        });
        String script = shadowOf(view).getLastLoadedUrl();
        // The password sits in double quotes, that is as a string literal inside the fill script.
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"s3cret\""));

        // Passwords are cleared through the settings model, not the manager, so the wait checks
        // that one reaches the other.
        PrefSettingsModel.getInstance().clearPasswords();
        waitFor(new Condition() {
            public boolean met() {
                return manager.getCredentials(SITE) == null;
            }
        });
        assertNull(manager.getCredentials(SITE));
    }
}
