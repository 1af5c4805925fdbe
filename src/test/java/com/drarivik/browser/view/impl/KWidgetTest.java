/*
 * Creates each settings row with an attribute set from attrs and then calls onFinishInflate
 * itself, as inflation would, before checking what the row shows and how it reacts. The check box
 * row is tested for its starting state, a toggle by a click on the whole row, the arguments the
 * listener gets, and no callback when it is set from code. The value rows are tested for the value
 * text from XML, a later setValue, and the new-function tip.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The settings rows (KCheckBox, KButtonItem, KActivitySpinner) built as a settings layout builds
 * them: from XML attributes, then onFinishInflate.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KWidgetTest {

    /**
     * A fresh activity per test, made in setUp, is the context for the rows.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the attributes a layout would give: the title always, the value text only when it is
     * not null, and checked only when true, so false leaves the attribute out rather than setting
     * it to "false".
     */
    private AttributeSet attrs(String title, String text, boolean checked) {
        AttributeSetBuilder b = Robolectric.buildAttributeSet().addAttribute(R.attr.kw_title, title);
        if (text != null) {
            b.addAttribute(R.attr.kw_text, text);
        }
        if (checked) {
            b.addAttribute(R.attr.kw_checked, "true");
        }
        return b.build();
    }

    @Test
    public void checkBoxRowTogglesOnARowTapAndTellsTheListenerWithTheRow() {
        KCheckBox box = new KCheckBox(activity, attrs("Block ads", null, true));
        // Called directly because a row made in code is not inflated; the title and checked state
        // from the attributes are checked only after this call.
        box.onFinishInflate();
        assertEquals("Block ads", ((TextView) box.findViewById(R.id.title)).getText().toString());
        assertTrue(box.isChecked());

        final List<Object[]> heard = new ArrayList<Object[]>();
        box.setOnCheckListener(new KSwitchButton.OnKCheckBoxOnCheckListener() {
            @Override
            public void onCheckChanged(View buttonView, boolean isChecked) {
                heard.add(new Object[]{buttonView, isChecked});
            }
        });
        // A click on the row itself, not on its inner switch, must flip the state from true to
        // false.
        box.performClick();
        assertFalse(box.isChecked());
        assertEquals(1, heard.size());
        // The listener gets the row as the view, with the new state false.
        assertSame(box, heard.get(0)[0]);
        assertEquals(false, heard.get(0)[1]);

        // Set from code: no call back.
        box.setChecked(true);
        assertTrue(box.isChecked());
        // Still one entry: setChecked from code changes the state without calling the listener.
        assertEquals(1, heard.size());
    }

    @Test
    public void valueRowsShowTheValueTextGivenInXml() {
        KButtonItem item = new KButtonItem(activity, attrs("Lock after", "30 s", false));
        item.onFinishInflate();
        TextView value = (TextView) item.findViewById(R.id.value);
        // The value view is visible because kw_text was given, and it shows "30 s" from the
        // attributes until setValue replaces it.
        assertEquals(View.VISIBLE, value.getVisibility());
        assertEquals("30 s", value.getText().toString());
        item.setValue("1 min");
        assertEquals("1 min", value.getText().toString());

        KActivitySpinner spinner = new KActivitySpinner(activity, attrs("Language", "English", false));
        spinner.onFinishInflate();
        assertEquals("English", ((TextView) spinner.findViewById(R.id.value)).getText().toString());
        // The tip starts hidden and becomes visible only after setNewFuncTip(true).
        assertEquals(View.GONE, spinner.findViewById(R.id.new_func_tip).getVisibility());
        spinner.setNewFuncTip(true);
        assertEquals(View.VISIBLE, spinner.findViewById(R.id.new_func_tip).getVisibility());
    }
}
