package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The sign-in dialog a page's HTTP authentication opens (BrowserWebViewClient.showAuthDialog):
 * OK hands the credentials on, Cancel reaches the cancel listener (which cancels the request).
 */
@RunWith(RobolectricTestRunner.class)
public class HttpAuthenticationDialogTest {

    private Activity activity;
    private final List<String> events = new ArrayList<String>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
    }

    private HttpAuthenticationDialog showDialog() {
        HttpAuthenticationDialog dialog = new HttpAuthenticationDialog(activity, "intranet.example", "Staff");
        dialog.setOkListener(new HttpAuthenticationDialog.OkListener() {
            @Override
            public void onOk(String host, String realm, String username, String password) {
                events.add("ok " + host + " " + realm + " " + username + " " + password);
            }
        });
        dialog.setCancelListener(new HttpAuthenticationDialog.CancelListener() {
            @Override
            public void onCancel() {
                events.add("cancel");
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void cancelReachesTheCancelListener() {
        showDialog();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        ((Button) shown.findViewById(R.id.dialog_confirm_right)).performClick();
        assertEquals(1, events.size());
        assertEquals("cancel", events.get(0));
        assertFalse(shown.isShowing());
    }

    @Test
    public void okHandsOnHostRealmAndTheTypedCredentials() {
        showDialog();
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        ((EditText) shown.findViewById(R.id.edittext1)).setText("ann");
        ((EditText) shown.findViewById(R.id.edittext2)).setText("s3cret");
        ((Button) shown.findViewById(R.id.dialog_confirm_left)).performClick();
        assertEquals(1, events.size());
        assertEquals("ok intranet.example Staff ann s3cret", events.get(0));
    }
}
