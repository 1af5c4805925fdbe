/*
 * Builds a SmartListDialog from two string resource ids and checks two things about a rendered
 * row: it shows the resolved text, and it carries the id under tag_id, which the click listener
 * reads back. The plain Application class is configured in place of the app's own.
 */
package com.drarivik.browser.ui.smart.widget;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.armorfly.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The list menus (context menus, upload sources, history long press): each row shows a string and
 * carries its string id under tag_id, which the click handler reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmartListDialogTest {

    @Test
    public void rowsCarryTheirStringIdToTheClickHandler() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicked = new ArrayList<Integer>();
        SmartListDialog dialog = new SmartListDialog(activity);
        // Items are passed as string resource ids, and the listener takes the id from the clicked
        // row's tag, not from its position.
        dialog.setItems(new Integer[]{R.string.dialog_ok, R.string.dialog_cancel}, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clicked.add((Integer) view.getTag(R.id.tag_id));
            }
        });
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.dialog_choice_list);
        // Builds row 1 straight from the adapter; its text must be "Cancel", the value the test
        // expects for dialog_cancel.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Cancel", ((TextView) row.findViewById(R.id.dialog_list_item_text)).getText().toString());
        list.performItemClick(row, 1, 1);
        // The tag must hold the same resource id that was passed to setItems.
        assertEquals(Integer.valueOf(R.string.dialog_cancel), clicked.get(0));
    }
}
