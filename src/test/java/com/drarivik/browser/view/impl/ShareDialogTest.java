/*
 * Checks the share sheet in two ways. The first test calls ShareUtils.share on a package manager
 * with two text senders added and reads the labels of both grids. The second calls sortItems on a
 * list of targets made in code. installSender registers an activity with a SEND filter for
 * text/plain, so a query for apps that take shared text finds it. labels reads each adapter item
 * as a ShareTarget and keeps its label in adapter order.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.armorfly.premium.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The share sheet ShareUtils.share opens: the preferred targets of assets/sharedata/sharedata.json
 * that are installed or highlighted, in their order, above every app that takes the shared text.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogTest {

    /**
     * Built fresh in setUp for each test; both tests use it as the context of the sheet.
     */
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void installSender(String pkg) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity name is the package plus ".ShareActivity"; only the filter added below
        // decides whether it answers a text share.
        ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            // addDataType throws a checked exception for a badly formed type; text/plain is well
            // formed, so the catch only turns that case into a test failure.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    private static List<String> labels(GridView grid) {
        ListAdapter adapter = grid.getAdapter();
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((ShareTarget) adapter.getItem(i)).label);
        }
        return out;
    }

    @Test
    public void listsTheTargetsOfSharedataJsonAndTheInstalledSenders() {
        installSender("com.android.mms");
        installSender("org.example.notes");

        ShareUtils.share(activity, "https://news.example/a", "A story");

        // The sheet is found as the most recent dialog shown.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // Facebook and Twitter are highlighted, so they stay though not installed; Email is
        // neither installed nor highlighted and goes; Messages is installed. Order 1, 2, 4.
        List<String> preferred = labels((GridView) dialog.findViewById(R.id.main_share_view));
        assertEquals("[Facebook, Twitter, Messages]", preferred.toString());
        List<String> others = labels((GridView) dialog.findViewById(R.id.other_share_view));
        // The lower grid must hold exactly two entries.
        assertEquals(2, others.size());
    }

    @Test
    public void sortItemsOrdersByTheOrderField() {
        List<ShareTarget> targets = new ArrayList<ShareTarget>();
        // The orders are given out of sequence; sortItems reorders this same list in place,
        // ascending, so 2, 3, 1, 5, 4 becomes 1, 2, 3, 4, 5.
        int[] orders = {2, 3, 1, 5, 4};
        for (int order : orders) {
            ShareTarget t = new ShareTarget();
            t.order = order;
            t.label = "t" + order;
            targets.add(t);
        }
        // The sheet is built with an empty target list; only its sortItems is used here, on the
        // separate list.
        ShareDialog dialog = new ShareDialog(activity, new Intent(Intent.ACTION_SEND).setType("text/plain"),
                new ArrayList<ShareTarget>(), "https://a.example");
        dialog.sortItems(targets);
        List<Integer> sorted = new ArrayList<Integer>();
        for (ShareTarget t : targets) {
            sorted.add(t.order);
        }
        assertEquals("[1, 2, 3, 4, 5]", sorted.toString());
    }
}
