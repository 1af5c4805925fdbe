/*
 * Drives the running browser through the ways of leaving it and the prompts around them. Each test
 * starts its own RunningBrowser and checks the views, preferences, cookies and started activities
 * that follow. Cookies are set through the platform CookieManager on one address and expected gone
 * afterwards, and history rows are counted through the bookmarks content provider. Dialogs come
 * from RunningBrowser.shownDialog, and their boxes are found by id or by label text. After each
 * test the browser process is ended and the cookie-manager wrapper's static instance is nulled by
 * reflection.
 */
package com.drarivik.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.android.provider.BookmarksContract;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.screen.PrivatePolicyActivity;
import com.drarivik.browser.screen.WelcomeActivity;
import com.drarivik.browser.view.fivestar.FiveStarView;
import com.drarivik.toolkit.ToolkitActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Leaving the browser and the prompts around it, on the running browser: BACK on home with the
 * "press back again" toast and the exit animation, the clear-on-exit dialog and the clearing it
 * chooses, the settings' clear-user-data dialog, the tab-clean prompt, the default-browser
 * prompt, the rating prompt, the voice search result, and the privacy policy opened from the
 * welcome screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = ShadowEngineWebView.class)
public class ExitAndPromptsTest {

    /**
     * The one address that every test sets cookies and history on and reads cookies back from.
     */
    private static final String SITE = "http://www.example.com/";

    @After
    public void endProcess() throws ClassNotFoundException {
        RunningBrowser.endProcess();
        // The engine's cookie manager is kept by a static of its own: the next test gets a new one.
        ReflectionHelpers.setStaticField(
                Class.forName("com.drarivik.browser.core.kandroidwebview.CookieManagerWrapper"), "instance", null);
    }

    /** The exit animation lays out its views, runs 1.3 s, then waits 0.85 s before it ends. */
    private static void playAnimation(RunningBrowser browser) {
        // Three rounds of frames, one for each stage named above; after the loop the tests expect
        // the animation's end effects, such as the activity finishing or the page going home.
        for (int i = 0; i < 3; i++) {
            browser.frames();
        }
    }

    private static String cookie() {
        // Null once the site's cookies are cleared, which is what the tests assert.
        return CookieManager.getInstance().getCookie(SITE);
    }

    @Test
    public void secondBackOnHomeRunsTheExitAnimationClearsWhatIsSetAndQuits() {
        RunningBrowser browser = RunningBrowser.start();
        // The user has ticked "don't show again" on the clear-on-exit dialog and chose cookies.
        PrefSettingsModel.getInstance().saveNotSelectDoNotShowAgain(true);
        PrefSettingsModel.getInstance().saveClearCookieOnExit(true);
        CookieManager.getInstance().setCookie(SITE, "id=1");

        // The first BACK on home only shows the toast and leaves the activity running; the second
        // BACK, below, exits.
        browser.backAndAnswer();
        assertEquals(browser.activity.getString(R.string.quit_press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(browser.activity.isFinishing());

        // With "don't show again" already stored, the second BACK skips the dialog and goes
        // straight to the exit animation. The test expects the activity to be finishing and the
        // cookie gone at once, without playing the frames.
        browser.backAndAnswer();
        View hint = browser.activity.findViewById(R.id.exit_animation_layout);
        assertNotNull(hint);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(browser.activity.getString(R.string.pb_toast_data_cleaned_hint),
                ((TextView) browser.activity.findViewById(R.id.item_text)).getText().toString());
        assertTrue(browser.activity.isFinishing());
        assertNull(cookie());
    }

    @Test
    public void clearOnExitDialogStoresTheTickedDataClearsItAndQuits() {
        RunningBrowser browser = RunningBrowser.start();
        // History and cache are stored off, and the cookie is set so the dialog's choice has
        // something to clear.
        PrefSettingsModel.getInstance().saveClearHistoryExit(false);
        PrefSettingsModel.getInstance().saveClearCacheOnExit(false);
        CookieManager.getInstance().setCookie(SITE, "id=1");

        // Unlike the test above, the first BACK here brings up the clear-on-exit dialog.
        browser.backAndAnswer();
        Dialog dialog = RunningBrowser.shownDialog();
        assertNotNull(dialog);
        // All four kinds of data must be offered, found by their label text in the dialog's decor
        // view.
        for (int choice : new int[]{R.string.setting_clear_history, R.string.setting_clear_cache,
                R.string.setting_clear_pwd, R.string.setting_clear_cookie}) {
            assertNotNull(RunningBrowser.findText(dialog.getWindow().getDecorView(), browser.activity.getString(choice)));
        }
        CheckBox cache = (CheckBox) dialog.findViewById(R.id.checkbox2);
        CheckBox cookies = (CheckBox) dialog.findViewById(R.id.checkbox4);
        // With nothing chosen yet, the cache is offered ticked.
        assertTrue(cache.isChecked());
        assertFalse(cookies.isChecked());
        // Each click flips its box, so the cache goes off and cookies go on; the preference
        // asserts read back exactly this after the left button.
        cache.performClick();
        cookies.performClick();
        // The left button stores the ticks and starts the exit animation. Unlike the direct exit
        // above, the activity is not finishing until the animation has been played.
        dialog.findViewById(R.id.choice_dialog_left).performClick();
        assertTrue(PrefSettingsModel.getInstance().isClearCookieOnExit());
        assertFalse(PrefSettingsModel.getInstance().isClearCacheOnExit());
        assertEquals(browser.activity.getString(R.string.pb_toast_data_cleaned_hint),
                ((TextView) browser.activity.findViewById(R.id.item_text)).getText().toString());
        assertFalse(browser.activity.isFinishing());
        playAnimation(browser);
        assertTrue(browser.activity.isFinishing());
        assertNull(cookie());
    }

    /** Rows of the history and bookmarks store with this title. */
    private static int stored(String title) {
        // Counts matching rows; the cursor is closed in finally, even if getCount throws.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(BookmarksContract.CONTENT_URI, null, "title = ?", new String[]{title}, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    @Test
    public void clearUserDataInSettingsClearsTheTickedHistoryPasswordsAndCookies() {
        RunningBrowser browser = RunningBrowser.start();
        // One history entry titled Visited for the site; the settle lets it reach the store before
        // the count.
        BrowserEngine.getInstance().getManagers().getHistory().addHistoryItem("Visited", SITE, 1L, null, null, null);
        CookieManager.getInstance().setCookie(SITE, "id=1");
        browser.settle();
        assertEquals(1, stored("Visited"));
        // The menu item numbered 12 starts an activity; the test builds that started intent as a
        // ToolkitActivity and uses its clear-user-data row.
        browser.menu(12);
        ToolkitActivity security = Robolectric.buildActivity(ToolkitActivity.class,
                shadowOf(browser.activity).getNextStartedActivity()).setup().get();

        security.findViewById(R.id.clear_user_data).performClick();
        Dialog dialog = RunningBrowser.shownDialog();
        for (int choice : new int[]{R.string.setting_clear_history, R.string.setting_clear_pwd, R.string.setting_clear_cookie}) {
            // Boxes are found by label and clicked only when not ticked yet, so all three end up
            // ticked whatever they offered first.
            CheckBox box = (CheckBox) RunningBrowser.findText(dialog.getWindow().getDecorView(), security.getString(choice));
            assertNotNull(security.getString(choice), box);
            if (!box.isChecked()) {
                box.performClick();
            }
        }
        dialog.findViewById(R.id.choice_dialog_left).performClick();
        // After the left button: the password choice is stored, the cookie is gone and the history
        // row deleted.
        assertTrue(PrefSettingsModel.getInstance().isClearPwd());
        assertNull(cookie());
        assertEquals(0, stored("Visited"));
    }

    @Test
    public void tabCleanPromptResetsThePageToHome() {
        RunningBrowser browser = RunningBrowser.start();
        // Makes the confirmation appear on the command dispatched below.
        PrefSettingsModel.getInstance().saveNeedShowTabCleanConfirm(true);
        browser.open("http://www.example.com/one.html", "One");
        assertFalse(browser.onHome());

        // Sent while a page is open rather than home, so there is a page to reset.
        browser.main.dispatchCommand(24);
        Dialog dialog = RunningBrowser.shownDialog();
        assertNotNull(dialog);
        assertNotNull(RunningBrowser.findText(dialog.getWindow().getDecorView(),
                browser.activity.getString(R.string.tab_clean_desc)));
        ((CheckBox) dialog.findViewById(R.id.checkbox1)).performClick();
        dialog.findViewById(R.id.choice_dialog_left).performClick();
        // The reset waits for the animation: the page stays until the frames are played.
        assertFalse(browser.onHome());
        playAnimation(browser);
        assertTrue(browser.onHome());
        assertFalse(PrefSettingsModel.getInstance().isNeedShowTabCleanConfirm());
    }

    @Test
    public void defaultBrowserPromptOnAThirdOpenFromAnotherAppOpensTheSetting() {
        RunningBrowser browser = RunningBrowser.start();
        // The stored count is 2 before the view intent arrives; the prompt is expected on this
        // open, with its show count becoming 1.
        PrefSettingsModel.getInstance().saveThirdOpenTimes(2);
        // Delivers a link the way another app would: as a new intent to the running activity.
        browser.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/from-app.html")));
        browser.frames();

        Dialog dialog = RunningBrowser.shownDialog();
        assertNotNull(dialog);
        assertEquals(1, PrefSettingsModel.getInstance().getShowTimes());
        dialog.findViewById(R.id.btn_ok).performClick();
        // OK dismisses the dialog before the next started activity is read.
        assertFalse(dialog.isShowing());
        // The browser already takes web links here, so the default-browser settings page opens.
        Intent settings = shadowOf(browser.activity).getNextStartedActivity();
        assertEquals(ToolkitActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(R.layout.setting_default_browser_activity, settings.getIntExtra(ToolkitActivity.EXTRA_LAYOUT_ID, 0));
    }

    @Test
    public void ratingPromptGoOpensTheStoreAndStopsAsking() {
        RunningBrowser browser = RunningBrowser.start();
        // The prompt is scheduled, not shown at once; the test idles the browser before it checks.
        FiveStarView fiveStar = browser.main.ensureFiveStarView();
        fiveStar.schedulePrompt();
        browser.idle(1000);
        assertTrue(fiveStar.isPromptShowing());

        browser.activity.findViewById(R.id.five_star_go_btn_view).performClick();
        assertFalse(fiveStar.isPromptShowing());
        // The store intent is read from the application, not the activity, and its data must name
        // this package.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(market);
        assertTrue(market.getDataString(), market.getDataString().contains(browser.activity.getPackageName()));
        // The test reads a stored show count of 100 as the prompt no longer asking.
        assertEquals(100, PrefSettingsModel.getInstance().getFiveStarDialogShowTimes());
    }

    @Test
    public void voiceSearchResultIsSearched() {
        // Registers an activity for ACTION_RECOGNIZE_SPEECH before start, so the browser finds a
        // recognizer when it looks for one.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.activityInfo = new ActivityInfo();
        recognizer.activityInfo.packageName = "com.example.speech";
        recognizer.activityInfo.name = "com.example.speech.Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
        RunningBrowser browser = RunningBrowser.start();

        browser.activity.findViewById(R.id.home_address_bar).performClick();
        browser.frames();
        View voice = browser.decor().findViewById(R.id.search_voice);
        assertTrue(voice.isShown());
        voice.performClick();
        // The recognizer request is captured, not run; receiveResult below answers its intent.
        ShadowActivity.IntentForResult asked = shadowOf(browser.activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("weather today", "whether today")));
        shadowOf(browser.activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        browser.frames();
        String loaded = shadowOf(browser.webView()).getLastLoadedUrl();
        assertNotNull(loaded);
        // The best match is searched with the search engine, not loaded as an address.
        assertTrue(loaded, loaded.startsWith("http") && loaded.contains("weather"));

        // A spoken address opens over http.
        browser.activity.findViewById(R.id.address_bar_hint).performClick();
        browser.frames();
        browser.decor().findViewById(R.id.search_voice).performClick();
        asked = shadowOf(browser.activity).getNextStartedActivityForResult();
        // Putting the extra again replaces the earlier list, so the only result is news.example.
        result.putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("news.example")));
        shadowOf(browser.activity).receiveResult(asked.intent, Activity.RESULT_OK, result);
        browser.frames();
        assertEquals("http://news.example", shadowOf(browser.webView()).getLastLoadedUrl());
    }

    @Test
    public void privacyLinkOnTheWelcomeScreenShowsThePolicy() {
        // The welcome screen is set up on its own, without a running browser.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.welcome_privacy).performClick();
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PrivatePolicyActivity.class.getName(), intent.getComponent().getClassName());

        PrivatePolicyActivity policy = Robolectric.buildActivity(PrivatePolicyActivity.class, intent).setup().get();
        assertEquals(welcome.getString(R.string.user_agreement_private_policy),
                ((TextView) policy.findViewById(R.id.name)).getText().toString());
        // The policy view is a plain WebView, so its shadow records the address it was asked to
        // load.
        assertEquals("http://www.vendor.example/protocol/site/privacy.html",
                shadowOf((WebView) policy.findViewById(R.id.webview)).getLastLoadedUrl());
        // The test expects a tap on the title bar to finish the policy screen.
        policy.findViewById(R.id.action_title_layout).performClick();
        assertTrue(policy.isFinishing());
    }
}
