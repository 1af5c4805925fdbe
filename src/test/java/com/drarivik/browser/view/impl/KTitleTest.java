/*
 * Puts a title bar as the only content of a plain activity, sets its title from a string resource
 * and checks the shown text. It then clicks the back button and checks that the listener heard one
 * back and that the activity started finishing.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.app.Application;

import com.armorfly.premium.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Title bar of the toolkit and app-lock screens: the title, the action slots the screens show,
 * and the back button that tells its listener and then goes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KTitleTest {

    @Test
    public void backTellsTheListenerAndLeavesTheScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        KTitle title = new KTitle(activity, null);
        activity.setContentView(title);
        // The title is set by resource id, so the shown text must equal that string as the
        // activity resolves it.
        title.setTitle(R.string.intl_applock_ktitlebar_name);
        assertEquals(activity.getString(R.string.intl_applock_ktitlebar_name),
                title.getTitleLayoutView().getText().toString());

        final List<String> heard = new ArrayList<String>();
        title.setOnClickBack(new KTitle.OnClickBackListener() {
            @Override
            public void onClickBack() {
                heard.add("back");
            }
        });
        // Both the listener call and the finish come from this one click on the view with id
        // k_title_back.
        title.findViewById(R.id.k_title_back).performClick();
        assertEquals("[back]", heard.toString());
        // isFinishing becomes true once finish has been called on the activity.
        assertTrue(activity.isFinishing());
    }
}
