/*
 * Checks that a self-update file opens the new-version dialog only when its version code is above
 * the installed one. A BrowserActivity is started first, with the agreement already accepted, so
 * the dialog has a window to show over. Each startUpdate is followed by idling the main looper so
 * its posted work runs. A dialog counts as opened when ShadowDialog's latest dialog differs from
 * the one seen before, and its view tree is then searched for the server's text.
 */
package com.drarivik.browser.data_manage.provider.update;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.drarivik.browser.env.AppEnvUtils;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The self-update module file (cmb_update) opens the "new version" dialog, with the server's
 * texts, only when its version code is above the installed one.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {

    /**
     * ver1 carries the version code under test and content0 the dialog message. The other fields
     * are fixed.
     */
    private static File updateFile(int versionCode) throws Exception {
        File file = File.createTempFile("cmb_update", ".json");
        FileWriter out = new FileWriter(file);
        out.write("{\"force\":false,\"ver0\":\"9.9\",\"ver1\":" + versionCode
                + ",\"url\":\"http://update.example/browser.apk\",\"size\":1000,\"md5\":\"0\","
                + "\"content0\":\"A new version is ready\",\"btn0_0\":\"Update\",\"btn0_1\":\"Later\"}");
        // The writer is closed so the text is on disk before the provider reads the path.
        out.close();
        return file;
    }

    @Test
    public void newerVersionOpensTheUpdateDialog() throws Exception {
        BrowserPrefs.setAgreementAccepted();
        Robolectric.buildActivity(BrowserActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class)).setup();
        // Three seconds of main-looper time let delayed startup work finish before the baseline
        // dialog is taken.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The version code comes back as a String. parseInt throws if it is not numeric.
        int installed = Integer.parseInt(AppEnvUtils.getVersionCode());
        UpdateProvider provider = new UpdateProvider();
        // The baseline may be null, or a dialog left from startup.
        Dialog before = ShadowDialog.getLatestDialog();

        provider.startUpdate(updateFile(installed).getPath(), null);
        // Idling once runs the posted work, and the second idle runs anything delayed up to a
        // second.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With installed code 100, a file with 100 leaves the latest dialog unchanged, while 101
        // opens one.
        assertSame("same version: no dialog", before, ShadowDialog.getLatestDialog());

        provider.startUpdate(updateFile(installed + 1).getPath(), null);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), "A new version is ready"));
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string.
     */
    private static boolean hasText(android.view.View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
