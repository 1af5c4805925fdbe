/*
 * Drives the tab switcher through the running browser with helpers that act as the user and the
 * display. Each test starts the browser in normal mode and takes the private switcher controller
 * by reflection. openPage adds tabs, and openGallery presses the tabs button, taking over the GL
 * renderer on first use and rendering until the gallery rests. touch and its tap, flingUp and
 * longPress forms send motion events to the GL view and then render 90 frames. Positions come from
 * the content rect, since cards are half its size. frames needs renderer, which only openGallery
 * or the incognito menu test sets, so those must run first.
 */
package com.drarivik.browser.tabswitch;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.RunningBrowser;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.entity.UrlEntity;
import com.drarivik.browser.env.BrowserPrefs;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.tabswitch.gl_draw.GLUIView;
import com.drarivik.browser.view.impl.KMenuPopWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tab switcher as the toolbar's tabs button opens it, on the running browser. Robolectric has
 * no GL surface, so the test plays the display: it hands the switcher's renderer a surface size
 * and renders frames with a GL that does nothing, while the main looper and the clock run on.
 * Touches go to the switcher's view as motion events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MultiWindowControllerTest {

    /**
     * Every GL10 call returns false, 0, 0f, "" or null by its return type, so the renderer can
     * draw without a context. Returning null for a primitive type would throw NullPointerException
     * when the proxy's result is unboxed.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    } else if (type == int.class) {
                        return 0;
                    } else if (type == float.class) {
                        return 0f;
                    } else if (type == String.class) {
                        return "";
                    }
                    return null;
                }
            });

    private BrowserActivity activity;
    private MainController main;
    private KTabController tabs;
    private MultiWindowController switcher;
    private GLSurfaceView.Renderer renderer;
    private int width;
    private int height;
    /**
     * Wall-clock time of the last toolbar press. The initial 0 means the first press never waits.
     */
    private long lastButtonTime = 0;

    @Before
    public void startBrowser() {
        BrowserPrefs.setAgreementAccepted();
        // The mode is a stored setting; every test starts in normal mode.
        MultiWindowController.setIncognito(false);
        Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), BrowserActivity.class);
        activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The same six rounds of 500 ms looper time and a drawn window as the activity tests use,
        // so the start finishes before the switcher is used.
        for (int frame = 0; frame < 6; frame++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
        }
        main = activity.getMainController();
        tabs = main.getTabController();
        // The field is private, so it is read by reflection. Package-visible members such as
        // stateManager, tabGallery and cardView are read directly.
        switcher = ReflectionHelpers.getField(main, "tabSwitchController");
    }

    // ---- the program's own moves ----

    private WebTab openPage(String url) {
        // The new tab becomes the current one, as the tests that compare tabs after openPage rely
        // on. The looper then runs 100 ms.
        WebTab tab = main.openTabWithEntry(new UrlEntity(url), 0x80000020, 0);
        idle(100);
        return tab;
    }

    private void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Renders frames, about 60 a second, while the looper and clock run. */
    private void frames(int count) {
        // Each frame draws and then advances the looper and clock by 16 ms, so 90 frames cover
        // about 1.44 s.
        for (int i = 0; i < count; i++) {
            renderer.onDrawFrame(GL);
            idle(16);
        }
    }

    /** The toolbar's tabs button, then frames until the gallery rests. */
    private void openGallery() {
        idle(600);
        pressToolbarButton(R.id.toolbar_history);
        idle(20);
        // Robolectric never creates the GL surface, so the renderer is taken from the view once
        // and given a surface. A view not yet sized falls back to 360 by 640, the size set in
        // @Config.
        if (renderer == null) {
            GLUIView view = RunningBrowser.find(activity.getWindow().getDecorView(), GLUIView.class);
            assertNotNull("the switcher puts its GL view in the window", view);
            renderer = ReflectionHelpers.getField(view, "mRenderer");
            width = view.getWidth() > 0 ? view.getWidth() : 360;
            height = view.getHeight() > 0 ? view.getHeight() : 640;
            renderer.onSurfaceCreated(GL, null);
            renderer.onSurfaceChanged(GL, width, height);
        }
        frames(90);
        assertTrue(main.isTabSwitchShowing());
        // Normal is the state the gallery rests in after opening, with no fold or mode switch
        // under way.
        assertSame(MultiWindowStateManager.State.Normal, switcher.stateManager.getState());
    }

    /** The toolbar drops a tap within 500 ms (wall clock) of the one before. */
    private void pressToolbarButton(int id) {
        // Example: a last press at 1000 ms and now at 1200 ms gives a 400 ms sleep. The wall clock
        // is used because the toolbar's check reads it, not the looper clock, and 600 clears its
        // 500 ms window with 100 ms to spare.
        long wait = lastButtonTime + 600 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // Rethrown unchecked so the helpers and tests need no throws clause.
                throw new RuntimeException(e);
            }
        }
        activity.findViewById(id).performClick();
        lastButtonTime = System.currentTimeMillis();
    }

    private GLUIView glView() {
        return RunningBrowser.find(activity.getWindow().getDecorView(), GLUIView.class);
    }

    private void touch(long stepMs, float[]... points) {
        // One down time is shared by every event of the gesture. The first point is DOWN, the last
        // UP and any between them MOVE, so two points make a plain press and release.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action,
                    points[i][0], points[i][1], 0);
            glView().dispatchTouchEvent(event);
            event.recycle();
            // Waits between events only, so the gap sets the gesture's speed and the 90 frames
            // after it let the result settle.
            if (i < points.length - 1) {
                idle(stepMs);
            }
        }
        frames(90);
    }

    private void tap(float x, float y) {
        touch(40, new float[] {x, y}, new float[] {x, y});
    }

    private void flingUp(float x, float y) {
        // Rises 400 px in four 10 ms steps of 60, 100, 120 and 120 px, fast enough to count as a
        // fling rather than a drag.
        touch(10, new float[] {x, y}, new float[] {x, y - 60}, new float[] {x, y - 160},
                new float[] {x, y - 280}, new float[] {x, y - 400});
    }

    private void longPress(float x, float y) {
        // Holds still for 800 ms between down and up.
        touch(800, new float[] {x, y}, new float[] {x, y});
    }

    /** Card sizes follow the page: half its width and height. */
    private Rect content() {
        Rect r = new Rect();
        main.getContentRect(r);
        return r;
    }

    private float cardWidth() {
        // Integer division before the float conversion: a width of 359 gives 179.
        return content().width() / 2;
    }

    private void back() {
        // A full press, down then up, then frames so the switcher finishes reacting.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(90);
    }

    // ---- the jobs ----

    @Test
    public void tabsButtonShowsEveryTabAsACardWithItsTitle() {
        openPage("http://www.example.com/one.html");
        openGallery();

        assertEquals(2, switcher.tabGallery.getCardCount());
        // The start tab plus the opened page make two, and the switcher's count for normal tabs
        // matches the controller's.
        assertEquals(tabs.getTabCount(), switcher.getCount(false));
        assertEquals("http://www.example.com/one.html", switcher.getTitle(1, false));
        // The page on screen when the button was pressed is the card in front.
        assertEquals(1, switcher.getStartIndex(false));
        // The front card must have a rendered thumbnail, not an empty one.
        assertFalse(switcher.getThumbnail(1, false).isEmpty());
    }

    @Test
    public void tappingACardSwitchesToItsTab() {
        WebTab first = tabs.getCurrentTab();
        openPage("http://www.example.com/one.html");
        openGallery();

        // The card left of the one in front shows its right part beside it.
        tap(width / 2f - cardWidth() / 2f - 10, height / 2f);

        assertSame(first, tabs.getCurrentTab());
        assertFalse(main.isTabSwitchShowing());
    }

    @Test
    public void swipingBringsTheNextCardToTheFrontAndSelectsItsTab() {
        WebTab first = tabs.getCurrentTab();
        openPage("http://www.example.com/one.html");
        openGallery();

        float y = height / 2f;
        float x = width / 2f;
        // Twelve points move from the centre to one card width right in eleven equal steps, then
        // two more points hold still at the end.
        float[][] drag = new float[14][];
        for (int i = 0; i < 12; i++) {
            drag[i] = new float[] {x + i * cardWidth() / 11f, y};
        }
        // The finger rests before it lifts, so the drag ends without a fling.
        drag[12] = new float[] {x + cardWidth(), y};
        drag[13] = new float[] {x + cardWidth(), y};
        touch(30, drag);
        idle(200);
        frames(30);

        // Dragging right by a card width brings the left card, index 0, to the front and makes its
        // tab current, while the gallery stays open.
        assertEquals(0, switcher.getStartIndex(false));
        assertSame(first, tabs.getCurrentTab());
        assertTrue(main.isTabSwitchShowing());
    }

    @Test
    public void flingingACardUpClosesItsTab() {
        openPage("http://www.example.com/one.html");
        WebTab page = tabs.getCurrentTab();
        openGallery();

        // The fling starts on the front card, which holds the page just opened.
        flingUp(width / 2f, height / 2f);

        assertEquals(1, tabs.getTabCount());
        assertEquals(-1, tabs.indexOfTab(page));
        assertEquals(1, switcher.tabGallery.getCardCount());
        // right_active is the toolbar's tab counter, so it must show the one tab left.
        assertEquals("1", ((TextView) activity.findViewById(R.id.right_active)).getText().toString());
    }

    @Test
    public void theCloseMarkOfACardClosesItsTab() {
        openPage("http://www.example.com/one.html");
        WebTab page = tabs.getCurrentTab();
        openGallery();

        // The close mark is the right end of the title bar over the card in front.
        float cardTop = height / 2f - content().height() / 4f;
        tap(width / 2f + cardWidth() / 2f - 4, cardTop - 4);

        assertEquals(1, tabs.getTabCount());
        assertEquals(-1, tabs.indexOfTab(page));
    }

    @Test
    public void closeAllClosesEveryTabAndOpensAFreshOne() {
        openPage("http://www.example.com/1.html");
        openPage("http://www.example.com/2.html");
        openPage("http://www.example.com/3.html");
        openPage("http://www.example.com/4.html");
        // Keeps all five tabs, the start tab and four pages, to check later that none of them
        // survives.
        WebTab[] old = new WebTab[tabs.getTabCount()];
        for (int i = 0; i < old.length; i++) {
            old[i] = tabs.getTab(i);
        }
        openGallery();
        // The toolbar offers "Close all" once two tabs were closed and two remain.
        flingUp(width / 2f, height / 2f);
        flingUp(width / 2f, height / 2f);
        // Five tabs minus two flung away leaves three.
        assertEquals(3, tabs.getTabCount());

        float margin = activity.getResources().getDimension(R.dimen.tabgallery_button_margin);
        float button = activity.getResources().getDimension(R.dimen.tabgallery_button_height);
        // The button's centre is one margin plus half a button height above the gallery's
        // indicator.
        tap(width / 2f, switcher.tabGallery.getIndicatorTop() - margin - button / 2f);

        // Close all leaves exactly one tab, which is not any of the old ones.
        assertEquals(1, tabs.getTabCount());
        for (WebTab tab : old) {
            assertEquals(-1, tabs.indexOfTab(tab));
        }
        assertFalse(main.isTabSwitchShowing());
    }

    @Test
    public void longPressFoldsTheStackAndATapUnfoldsIt() {
        openPage("http://www.example.com/one.html");
        openGallery();

        longPress(width / 2f, height / 2f);
        assertSame(MultiWindowStateManager.State.Folded, switcher.stateManager.getState());

        // The tap only unfolds the stack; it closes no tab, so both tabs remain.
        tap(width / 2f, height / 2f);
        assertSame(MultiWindowStateManager.State.Normal, switcher.stateManager.getState());
        assertEquals(2, tabs.getTabCount());
    }

    @Test
    public void theModeButtonSlidesTheGalleryToIncognito() {
        openGallery();
        RectF card = switcher.cardView.getRect();
        float margin = activity.getResources().getDimension(R.dimen.tabgallery_button_margin);
        float button = activity.getResources().getDimension(R.dimen.tabgallery_button_width);

        // The mode button sits one margin plus half its width in from the right edge, level with
        // the centre of the new-tab card.
        tap(width - margin - button / 2f, card.centerY());

        assertTrue(MultiWindowController.isIncognito());
        assertSame(MultiWindowStateManager.State.Normal, switcher.stateManager.getState());
        assertEquals(0, switcher.tabGallery.getCardCount());
        // An empty incognito gallery, with the alpha view fully opaque.
        assertEquals(1f, switcher.alphaView.getAlpha(), 0f);

        // BACK in an empty incognito gallery slides back to the normal tabs.
        back();
        assertFalse(MultiWindowController.isIncognito());
        assertEquals(1, switcher.tabGallery.getCardCount());
        assertTrue(main.isTabSwitchShowing());
    }

    @Test
    public void theMenuSwitchIntoIncognitoAnimatesAndTellsTheUser() {
        openPage("http://www.example.com/one.html");
        idle(600);
        pressToolbarButton(R.id.toolbar_menu);
        idle(600);
        // The menu item is looked up by its tag inside the menu popup.
        View item = RunningBrowser.find(activity.getWindow().getDecorView(), KMenuPopWindow.class).findViewWithTag(8);
        assertNotNull(item);
        item.performClick();
        idle(20);
        if (renderer == null) {
            GLUIView view = glView();
            renderer = ReflectionHelpers.getField(view, "mRenderer");
            renderer.onSurfaceCreated(GL, null);
            // Here the surface is always 360 by 640; the view's own size is not read.
            renderer.onSurfaceChanged(GL, 360, 640);
        }
        frames(30);
        // After 30 frames the switch animation is still running.
        assertSame(MultiWindowStateManager.State.IncognitoModeSwitch, switcher.stateManager.getState());
        frames(120);

        assertTrue(MultiWindowController.isIncognito());
        // Once the switch ends, incognito is on, the tip toast is shown and the gallery is closed.
        assertEquals(activity.getString(R.string.switch_into_incognito_mode_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isTabSwitchShowing());
    }

    @Test
    public void theNewTabCardOpensATab() {
        WebTab first = tabs.getCurrentTab();
        openGallery();
        RectF card = switcher.cardView.getRect();

        // The centre of cardView's rect is the new-tab card.
        tap(card.centerX(), card.centerY());

        assertEquals(2, tabs.getTabCount());
        assertNotSame(first, tabs.getCurrentTab());
        assertFalse(main.isTabSwitchShowing());
        assertEquals("2", ((TextView) activity.findViewById(R.id.right_active)).getText().toString());
    }

    @Test
    public void backInTheGalleryReturnsToTheCurrentTab() {
        WebTab first = tabs.getCurrentTab();
        openPage("http://www.example.com/one.html");
        WebTab page = tabs.getCurrentTab();
        assertNotSame(first, page);
        openGallery();

        back();

        assertFalse(main.isTabSwitchShowing());
        // BACK closes the gallery without changing the tab that was current when it opened.
        assertSame(page, tabs.getCurrentTab());
    }

    @Test
    public void backUnfoldsAFoldedStackFirst() {
        openPage("http://www.example.com/one.html");
        openGallery();
        longPress(width / 2f, height / 2f);
        assertSame(MultiWindowStateManager.State.Folded, switcher.stateManager.getState());

        // The first BACK only unfolds the stack; the gallery stays open.
        back();

        assertSame(MultiWindowStateManager.State.Normal, switcher.stateManager.getState());
        assertTrue(main.isTabSwitchShowing());
    }

    @Test
    public void theToolbarCountsTheTabs() {
        TextView count = (TextView) activity.findViewById(R.id.right_active);
        openPage("http://www.example.com/one.html");
        openPage("http://www.example.com/two.html");
        // The start tab plus two pages.
        assertEquals("3", count.getText().toString());

        openGallery();
        flingUp(width / 2f, height / 2f);

        assertEquals("2", count.getText().toString());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void closingTheLastNormalTabOpensANewOneAndLeavesTheGallery() {
        WebTab only = tabs.getCurrentTab();
        openGallery();

        // The only card is flung away. A fresh tab replaces it and the gallery closes.
        flingUp(width / 2f, height / 2f);

        assertEquals(1, tabs.getTabCount());
        assertNotSame(only, tabs.getTab(0));
        assertFalse(main.isTabSwitchShowing());
    }

    @Test
    public void incognitoTabsHaveTheirOwnCards() {
        openGallery();
        RectF card = switcher.cardView.getRect();
        float margin = activity.getResources().getDimension(R.dimen.tabgallery_button_margin);
        float button = activity.getResources().getDimension(R.dimen.tabgallery_button_width);
        // This tap switches the gallery to incognito; the next tap on the new-tab card opens a
        // private tab.
        tap(width - margin - button / 2f, card.centerY());
        // An incognito tab from the new-tab card, then the gallery again.
        tap(card.centerX(), card.centerY());
        assertTrue(tabs.getCurrentTab().isPrivateBrowsing());
        openGallery();

        assertEquals(1, switcher.getCount(true));
        assertEquals(1, switcher.getCount(false));
        // Each mode counts only its own tabs, and the gallery shows just the incognito card.
        assertEquals(1, switcher.tabGallery.getCardCount());
    }
}
