/*
 * Drives a started browser into an HTTP authentication request and checks the dialog it opens: its
 * title text, its width against the screen, that its two fields and two buttons are laid out, and
 * what each button hands back to the request. askForCredentials opens a page, calls the engine's
 * client with a recording handler, runs frames and returns the shown dialog, and every test starts
 * from it. The handler writes into the shared request list, so a test reads the handler calls in
 * the order the dialog made them.
 */
package com.drarivik.browser.view.impl;

import android.app.Dialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.ShadowEngineWebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sign-in dialog of the running browser that a page's HTTP authentication opens (the
 * engine's onReceivedHttpAuthRequest): as wide as the other dialogs, its title names the host and the realm, OK hands the typed credentials to the page's request,
 * Cancel cancels the request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class HttpAuthenticationDialogTest {

    /**
     * Handler calls as they arrive, written as "proceed <user> <password>" or "cancel"; JUnit
     * makes a new instance per test method, so each test starts with an empty list.
     */
    private final List<String> request = new ArrayList<String>();

    @After
    public void endProcess() {
        RunningBrowser.endProcess();
    }

    /** The engine asks for credentials for a page of the running browser; returns the dialog. */
    private Dialog askForCredentials() {
        RunningBrowser browser = RunningBrowser.start();
        browser.open("http://intranet.example/staff.html", "Staff");
        WebView view = browser.webView();
        // Calls the client the shadow captured directly, as the engine would, with host and realm
        // as the last two arguments; these are the values the title test expects to read back.
        shadowOf(view).getWebViewClient().onReceivedHttpAuthRequest(view, new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                request.add("proceed " + username + " " + password);
            }

            @Override
            public void cancel() {
                request.add("cancel");
            }
        }, "intranet.example", "Staff");
        // Frames run before the dialog is looked up, so any showing the browser queued after the
        // request has taken place by then.
        browser.frames();
        Dialog dialog = RunningBrowser.shownDialog();
        assertNotNull(dialog);
        return dialog;
    }

    @Test
    public void titleNamesTheHostAndTheRealm() {
        Dialog dialog = askForCredentials();
        // The expected text is the host and then the realm in brackets: host intranet.example and
        // realm Staff give "Sign in to intranet.example (Staff)".
        assertEquals("Sign in to intranet.example (Staff)",
                ((TextView) dialog.findViewById(R.id.dialog_confirm_alert_content)).getText().toString());
    }

    @Test
    public void dialogIsAsWideAsTheOtherDialogsAndShowsItsFields() {
        Dialog dialog = askForCredentials();
        // The other dialogs are the screen's shorter edge less 20 dp wide (SmartDialog.adjustDialogWidth).
        float density = dialog.getContext().getResources().getDisplayMetrics().density;
        // With the w360dp qualifier the shorter edge is 360 dp, so at density 1.0 the decor must
        // be at least 340 px and at 2.0 at least 680 px; the int cast drops any fraction.
        assertTrue(dialog.getWindow().getDecorView().getWidth() >= (int) ((360 - 20) * density));
        for (int id : new int[]{R.id.dialog_confirm_alert_content, R.id.edittext1, R.id.edittext2,
                R.id.dialog_confirm_left, R.id.dialog_confirm_right}) {
            View view = dialog.findViewById(id);
            // The title, both fields and both buttons must each be shown and have a nonzero width
            // and height after layout.
            assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        }
    }

    @Test
    public void cancelCancelsThePageRequest() {
        Dialog dialog = askForCredentials();
        ((Button) dialog.findViewById(R.id.dialog_confirm_right)).performClick();
        // Exactly one cancel and no proceed may reach the handler, and the dialog must be gone.
        assertEquals("[cancel]", request.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void okHandsTheTypedCredentialsToThePageRequest() {
        Dialog dialog = askForCredentials();
        // The dialog must still be up before the fields are filled, or the click below would act
        // on a closed dialog.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.edittext1)).setText("ann");
        ((EditText) dialog.findViewById(R.id.edittext2)).setText("s3cret");
        ((Button) dialog.findViewById(R.id.dialog_confirm_left)).performClick();
        // The first field is passed as the user name and the second as the password, in that order
        // in the proceed call.
        assertEquals("[proceed ann s3cret]", request.toString());
    }
}
