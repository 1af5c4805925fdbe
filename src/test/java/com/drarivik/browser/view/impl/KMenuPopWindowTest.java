package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * The main menu above the toolbar: a tap on an entry closes the menu and hands its action id to
 * MainController (3 is downloads).
 */
@RunWith(RobolectricTestRunner.class)
public class KMenuPopWindowTest {

    private static View findLabel(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findLabel(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void tapOnAnEntryClosesTheMenuAndReportsItsAction() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PrefSettingsModel.init(activity.getApplicationContext());
        KMenuPopWindow menu = new KMenuPopWindow(activity, null);
        final List<String> events = new ArrayList<String>();
        menu.setOnDismissListener(new KMenuPopWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                events.add("dismiss");
            }
        });
        menu.setKMenuDialogListener(new KMenuPopWindow.KMenuDialogListener() {
            @Override
            public void onMenuAction(int action) {
                events.add("action " + action);
            }
        });
        activity.setContentView(menu);
        menu.show();
        menu.setDownloadBubble(true);

        View downloads = findLabel(menu, activity.getString(R.string.s_label_download));
        assertNotNull(downloads);
        View item = (View) downloads.getParent();
        assertEquals(View.VISIBLE, item.findViewById(R.id.menu_item_bubble).getVisibility());
        item.performClick();
        assertEquals("[dismiss, action 3]", events.toString());
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.menu_item_bubble).getVisibility());
    }
}
