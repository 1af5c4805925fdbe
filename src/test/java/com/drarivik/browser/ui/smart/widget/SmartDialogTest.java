/*
 * Exercises SmartDialog against a bare Robolectric activity. Each test picks a dialog type by
 * number, registers a listener that appends what it hears to a list, shows the dialog and clicks a
 * view inside it. It then checks both the recorded value and that the dialog dismissed itself.
 * setUp also initialises PrefSettingsModel before any dialog is built.
 */
package com.drarivik.browser.ui.smart.widget;

import android.app.Activity;
import android.widget.ListView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SmartDialog's types as the screens use them: the choice list reports the picked item, and the
 * two-button type reports which button closed it.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDialogTest {

    /**
     * A fresh host activity for each test's dialog.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
    }

    @Test
    public void choiceDialogReportsThePickedItemAndCloses() {
        SmartDialog dialog = new SmartDialog(activity);
        // Type 5 is the choice list; setChoices then supplies three items with index 1
        // preselected.
        dialog.showDialogByType(5, "Text size", null, null);
        dialog.setChoices("Text size", null, new CharSequence[]{"Small", "Normal", "Large"}, 1);
        // Each callback appends an id, so "[2]" proves exactly one call carrying the clicked
        // position.
        final List<Integer> picked = new ArrayList<Integer>();
        dialog.setItemSelectedListener(new SmartDialog.KSmartDialogItemSelectedListener() {
            @Override
            public void onItemSelected(int id) {
                picked.add(id);
            }
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_choice_list);
        assertEquals(3, list.getAdapter().getCount());
        // Clicks position 2, "Large", passing id 2 as well.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
        assertEquals("[2]", picked.toString());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void doubleButtonDialogReportsTheButtonThatClosedIt() {
        SmartDialog dialog = new SmartDialog(activity);
        // Type 1 with two button labels gives the two-button dialog.
        dialog.showDialogByType(1, "Delete this page?", null, new String[]{"Delete", "Cancel"});
        final List<Integer> closedBy = new ArrayList<Integer>();
        dialog.setCloseListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onDialogClosed(int buttonId, boolean[] checkedMask) {
                closedBy.add(buttonId);
            }
        });
        dialog.show();
        assertTrue(dialog.isShowing());
        // Clicking the right-hand button is expected to report button id 1 and dismiss the dialog.
        dialog.findViewById(R.id.dialog_doublebtn_right).performClick();
        assertEquals("[1]", closedBy.toString());
        assertFalse(dialog.isShowing());
    }
}
