/*
 * Exercises the dialog for adding a quick site by hand, opened from the tab-content page's
 * customize button. The same left button is pressed three times with changing input, and each
 * press has its own outcome. An empty name sets the text of repeated_toast1, and an invalid
 * address sets repeated_toast2. A valid name and bare host shows the added toast and dismisses the
 * dialog.
 */
package com.drarivik.toolkit;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.TestKApplication;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.drarivik.toolkit.ToolkitActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Adding a quick site by hand: the title bar's add button opens the dialog, which refuses an empty
 * name and an invalid address and adds a valid one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestKApplication.class)
public class QuickSiteSelfDefineViewTest {

    @Test
    public void manualAddChecksTheNameAndAddressThenAdds() {
        com.drarivik.browser.RunningBrowser.start();
        ToolkitActivity activity = open(R.layout.kui_tab_content);
        activity.findViewById(R.id.action_view_customize_layout).performClick();
        // Taken as the latest dialog Robolectric saw, so no other dialog may open between the
        // click and this line.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.quick_access_add_site_title);
        EditText url = (EditText) dialog.findViewById(R.id.quick_access_add_site_url);
        TextView nameTip = (TextView) dialog.findViewById(R.id.repeated_toast1);
        TextView urlTip = (TextView) dialog.findViewById(R.id.repeated_toast2);

        name.setText("");
        dialog.findViewById(R.id.dialog_doublebtn_left).performClick();
        assertEquals(activity.getString(R.string.quicksite_add_title_empty), nameTip.getText().toString());

        name.setText("Example");
        // The name is valid now, so only the address tip should change.
        url.setText("not a site");
        dialog.findViewById(R.id.dialog_doublebtn_left).performClick();
        assertEquals(activity.getString(R.string.quicksite_invalid_url), urlTip.getText().toString());

        // A host without a scheme must be accepted.
        url.setText("example.org");
        dialog.findViewById(R.id.dialog_doublebtn_left).performClick();
        assertEquals(activity.getString(R.string.quicksite_navigator_added), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }
}
