/*
 * Runs the real BrowserActivity under Robolectric, from launch through its lifecycle. start builds
 * and sets up the activity, then calls frames, which pumps the main looper and draws the window so
 * that work waiting on drawing can finish. Most tests accept the agreement first. Without it,
 * create finishes the activity and hands over to WelcomeActivity, as the two first-run tests show.
 * Checks read the main controller, its tab controller and the last URL the shadow WebView loaded.
 * endProcess clears the crash-log singleton after each test.
 */
package com.drarivik.browser.screen;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KApplication;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.home.view.HomeViewBase;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.CrashLogManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

    /**
     * Robolectric makes a new KApplication for every test but keeps the classes loaded, so the
     * per-process singletons of the last test are cleared as the end of its process would.
     */
    @After
    public void endProcess() throws Exception {
        ReflectionHelpers.setStaticField(CrashLogManager.class, "sInstance", null);
    }


    /**
     * Robolectric lays the window out but never draws it; the start waits for its first frames
     * (LaunchManager), so the test lets the looper run and draws the window, as the display would.
     */
    private ActivityController<BrowserActivity> start(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, so the window is attached
        // and laid out before frames draws it.
        ActivityController<BrowserActivity> controller = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        frames(controller.get());
        return controller;
    }

    /**
     * Six rounds, each advancing the main looper clock by 500 ms (three seconds in all), running
     * what became due and drawing the decor once.
     */
    private static void frames(BrowserActivity activity) {
        View decor = activity.getWindow().getDecorView();
        for (int frame = 0; frame < 6; frame++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            // idle() then runs whatever the timed idle posted for the current moment, so chained
            // posts are not left for the next round.
            shadowOf(Looper.getMainLooper()).idle();
            // Before layout the decor can measure 0 by 0, and Bitmap.createBitmap rejects a zero
            // size, hence the floor of 1.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
    }

    private static Intent launcherIntent() {
        // The explicit class makes the intent resolve to this activity in the test's application.
        return new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
    }

    @Test
    public void startShowsTheHomeScreen() {
        // Robolectric must have created the app's own application class, the same object
        // KApplication.getInstance returns.
        assertSame(RuntimeEnvironment.getApplication(), KApplication.getInstance());
        BrowserPrefs.setAgreementAccepted();

        BrowserActivity activity = start(launcherIntent()).get();

        assertFalse(activity.isFinishing());
        MainController mainController = activity.getMainController();
        assertNotNull(mainController);
        assertNotNull(mainController.getTabController().getCurrentTab());
        assertTrue(activity.findViewById(R.id.tool_bar).isShown());
        assertTrue(activity.findViewById(R.id.home_address_bar).isShown());
        HomeViewBase home = RunningBrowser.find(activity.getWindow().getDecorView(), HomeViewBase.class);
        assertNotNull(home);
        assertTrue(home.isShown());
    }

    @Test
    public void viewIntentLoadsTheUrlInTheCurrentTab() {
        BrowserPrefs.setAgreementAccepted();
        String url = "http://www.example.com/page.html";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);

        BrowserActivity activity = start(intent).get();

        WebTab tab = activity.getMainController().getTabController().getCurrentTab();
        assertNotNull(tab);
        // The shadow WebView keeps the argument of its last load call, so the intent's URL must
        // reach the current tab unchanged.
        assertEquals(url, shadowOf(tab.getCurrentWebView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void searchTextTypedInTheAddressBarOpensTheDefaultEngineSearch() {
        BrowserPrefs.setAgreementAccepted();
        BrowserActivity activity = start(launcherIntent()).get();

        // Tapping the home address bar brings up the editable bar. The frames let it appear before
        // its EditText is looked up in the whole window.
        activity.findViewById(R.id.home_address_bar).performClick();
        frames(activity);
        EditText input = (EditText) activity.getWindow().getDecorView().findViewById(R.id.address_bar_edit_text);
        input.setText("robolectric kittens");
        // IME_ACTION_GO stands for the keyboard's Go key on the typed text.
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        frames(activity);

        WebTab tab = activity.getMainController().getTabController().getCurrentTab();
        // The expected URL is built by the default search item itself, so the test holds for
        // whichever engine is the default.
        String expected = PrefSettingsModel.getInstance().getDefaultSearchItem().buildSearchUrl("robolectric kittens");
        assertEquals(expected, shadowOf(tab.getCurrentWebView().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void serviceIntentForADownloadThatCannotContinueShowsItsDialog() {
        BrowserPrefs.setAgreementAccepted();
        // As KBrowserService.openDownloadById sends it: the id travels as a Serializable long.
        Bundle extras = new Bundle();
        extras.putSerializable("download_item_id", 7L);
        // Both the id and the start type travel on the launcher intent, so this goes through the
        // normal launch path.
        Intent intent = launcherIntent().putExtras(extras).putExtra("START_INTENT_TYPE", 4);

        start(intent);

        String message = RuntimeEnvironment.getApplication().getString(R.string.download_dialog_url_cant_continue);
        boolean shown = false;
        // getShownDialogs lists every dialog shown during the test. The OR makes any one that is
        // still showing and contains the message enough.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            shown |= dialog.isShowing() && hasText(dialog.getWindow().getDecorView(), message);
        }
        assertTrue(shown);
    }

    /**
     * Depth-first search of the view tree. contentEquals compares the characters, so styled or
     * spannable text matches as well as a plain String.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void firstRunAsksForTheAgreementThenOpensTheBrowser() {
        // Only create is driven. The agreement has not been accepted, so create finishes the
        // activity and starts the welcome screen instead.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, launcherIntent()).create().get();

        assertTrue(activity.isFinishing());
        Intent welcome = shadowOf(activity).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        // Accepting must store the agreement, finish the welcome screen and start BrowserActivity
        // again.
        welcomeActivity.findViewById(R.id.welcome_accept).performClick();

        assertTrue(BrowserPrefs.isAgreementAccepted());
        assertTrue(welcomeActivity.isFinishing());
        assertEquals(BrowserActivity.class.getName(),
                shadowOf(welcomeActivity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lowMemoryWhileTheAgreementIsAskedForDoesNotCrash() {
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, launcherIntent()).create().get();
        assertTrue(activity.isFinishing());

        // The activity finished inside create, before its browser was set up. The test passes if
        // this call throws nothing.
        activity.onLowMemory();
    }

    @Test
    public void lifecycleReachesTheControllerUnderItsOwnNames() {
        BrowserPrefs.setAgreementAccepted();
        ActivityController<BrowserActivity> controller = start(launcherIntent());
        KTabController tabs = controller.get().getMainController().getTabController();

        // Resuming, pausing and resuming again must leave the controller and its tabs alive.
        assertTrue(BrowserActivity.isForeground());
        controller.pause();
        assertFalse(BrowserActivity.isForeground());
        controller.resume();
        // tabs was taken before the pause, so this checks the same controller survived.
        assertTrue(tabs.getTabCount() > 0);

        // Only destroying the activity tears the controller down.
        controller.pause().stop().destroy();
        // The reference kept from before shows destroy emptied that same controller's tabs.
        assertEquals(0, tabs.getTabCount());
    }
}
