/*
 * Drives the GL tab switcher: it shows the tab gallery, slides between normal and incognito tabs,
 * opens and closes tabs from cards, and tears everything down. Entry calls build the GL view
 * lazily and are replayed after InitRunnable and PostInitRunnable, gated by pendingAction. Work
 * moves between the UI thread (tab controller, layers) and GLUIView.runOnGLThread (view setup)
 * through posted runnables. MultiWindowStateManager holds the current State and Action, and its
 * onAnimat callbacks move the views and choose the next step. Exit paths end in closeGallery and
 * then releaseGallery. The gallery reads tabs through the Adapter methods over normalTabs and
 * incognitoTabs.
 */
package com.drarivik.browser.tabswitch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.armorfly.premium.R;
import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;
import com.drarivik.browser.WebTab;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.stats.TabPageStats;
import com.drarivik.browser.tabswitch.gl_draw.GLBackground;
import com.drarivik.browser.tabswitch.gl_draw.GLCardView;
import com.drarivik.browser.tabswitch.gl_draw.GLFadeView;
import com.drarivik.browser.tabswitch.gl_draw.GLGridView;
import com.drarivik.browser.tabswitch.gl_draw.GLOverlay;
import com.drarivik.browser.tabswitch.gl_draw.GLPageView;
import com.drarivik.browser.tabswitch.gl_draw.GLPreviewView;
import com.drarivik.browser.tabswitch.gl_draw.GLTabCounter;
import com.drarivik.browser.tabswitch.gl_draw.GLTabGallery;
import com.drarivik.browser.tabswitch.gl_draw.GLUIView;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapCache;
import com.drarivik.browser.tabswitch.gl_draw.data.GLBitmapData;
import com.drarivik.browser.tabswitch.gl_draw.data.GLResourceManager;
import com.drarivik.browser.tabswitch.gl_draw.data.GLTabDataManager;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLDebugConfig;
import com.drarivik.browser.tabswitch.gl_draw.gl_base.GLRender;
import com.drarivik.browser.tabswitch.gl_draw.glview.GLView;
import com.drarivik.browser.tabswitch.gl_draw.util.ColorUtils;
import com.drarivik.browser.ui.widget.ToastHelper;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import org.chromium.base.ThreadUtils;

public class MultiWindowController implements MultiWindowStateManager.OnAnimatListener,
        MultiWindowStateManager.OnStateChangeListener,
        GLTabGallery.Adapter, GLTabGallery.Listener,
        GLView.OnTouchListener {

    private GLView mainView;
    /**
     * Created by ensureGLView. Null means no entry call has run yet, and most public methods check
     * for that first.
     */
    GLUIView glUIView;
    private KTabController tabController;
    private MainController mainController;

    GLBackground bottomView;
    GLOverlay titleView;
    GLGridView thumbnailView;
    GLTabGallery tabGallery;
    GLPreviewView previewView;
    GLPageView leftView;
    GLPageView rightView;
    GLFadeView alphaView;
    GLCardView cardView;
    GLTabCounter countView;
    GLView contentView;

    /**
     * Per-mode tab snapshots, rebuilt by loadTabLists when the gallery opens and emptied by
     * releaseGallery. Card indices from the gallery index into these lists.
     */
    private ArrayList<WebTab> normalTabs;
    ArrayList<WebTab> incognitoTabs;
    /**
     * Gradient endpoints for updateColors; both blend toward colorAccent as a mode animation runs.
     */
    private int colorTop = 0xFF00264C;
    private int colorBottom = 0xFFA4B9CF;
    private int colorAccent = 0xFF2F2F2F;

    private Resources resources;
    TabToolbar toolbar;
    MultiWindowStateManager stateManager;
    private ViewGroup overlay;
    private ViewGroup container;

    private int[] tabCounts = new int[2]; // closed tab counts: normal, incognito
    /**
     * Gallery start position per mode. getStartIndex returns it, and it is updated when a card is
     * selected or clicked.
     */
    private int normalIndex = 0;
    private int incognitoIndex = 0;
    // 0 before the GL view exists, 1 once it is ready, otherwise the action to run when ready
    int pendingAction = 0;
    /**
     * Set once the enter animation is actually starting, and cleared at the very end of
     * releaseGallery.
     */
    private boolean switchingIn = false;
    /**
     * Set when showTabList or startModeSwitch goes ahead. Cleared when the Entering or mode-switch
     * animation ends. Together with switchingIn it makes up isActive.
     */
    private boolean switchActive = false;
    /**
     * System.nanoTime of the last open or close, read only by the timing toasts.
     */
    private long animStartTime = 0;

    /**
     * Work queued through glUIView.queueAction. At the moment it runs, run chooses onReady or
     * onNotReady from glUIView.isReady(); onNotReady does nothing unless overridden.
     */
    abstract class DeferredAction implements Runnable {
        public abstract void onReady();
        public void onNotReady() {
        }

        @Override
        public void run() {
            if (glUIView.isReady()) {
                onReady();
            } else {
                onNotReady();
            }
        }
    }

    /**
     * Must run before any entry call. It keeps the controllers, overlay and container that
     * ensureGLView and the tab callbacks use; nothing GL-related is created here.
     */
    public void init(MainController mainController, ViewGroup container, ViewGroup overlay) {
        GLTabDataManager.getInstance().init(mainController);
        this.mainController = mainController;
        resources = this.mainController.getContext().getResources();
        this.overlay = overlay;
        tabController = mainController.getTabController();
        this.container = container;
    }

    /**
     * Builds the GL view once. If the view already exists this returns at once and newAction is
     * dropped, so a repeated entry call made while init is pending does nothing. Otherwise
     * newAction (2 for showTabList, 3 or 4 for startModeSwitch) waits in pendingAction until
     * PostInitRunnable replays it.
     */
    private void ensureGLView(final int newAction) {
        if (glUIView != null) {
            return;
        }
        this.pendingAction = newAction;

        glUIView = new GLUIView(container.getContext(), null);
        // Index 0 puts the GL view beneath the container's other children until showLayer(true)
        // raises it.
        container.addView(glUIView, 0);

        toolbar = new TabToolbar();
        toolbar.init(this, mainView, resources);

        // The state manager must exist before InitRunnable runs, because InitRunnable registers
        // the controller on it.
        stateManager = new MultiWindowStateManager();
        glUIView.runWhenReady(new InitRunnable(this));
        glUIView.setVisibility(View.VISIBLE);
    }

    private void setGLEnabled(boolean enabled) {
        glUIView.setEnabled(enabled);
    }

    /**
     * Raises the GL view when forGL is true and the overlay otherwise, so the raised layer covers
     * the other one.
     */
    private void showLayer(boolean forGL) {
        View view;
        if (forGL) {
            view = glUIView;
        } else {
            view = overlay;
        }
        view.invalidate();
        view.bringToFront();
        view.requestLayout();
    }

    /**
     * Starts closing. On the UI thread the overlay is raised and tab switching disabled right
     * away. The GL teardown in releaseGallery is posted 80 ms later, so it runs after that layer
     * swap.
     */
    private void closeGallery() {
        GLRender.requestRender();
        animStartTime = System.nanoTime();
        toolbar.setState(TabToolbar.ToolbarState.none);
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                showLayer(false);
                TabSwitchManager.getInstance().setEnabled(false);
            }
        });
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                releaseGallery();
            }
        }, 80);
    }

    /**
     * Releases in two stages. First, on the GL thread: the lists, state manager, gallery, bitmap
     * cache and resources, with rendering turned off before the caches are cleared. Then, on the
     * UI thread: the tab data, the GL pause and the view-state reset.
     */
    private void releaseGallery() {
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (normalTabs != null) {
                    normalTabs.clear();
                }
                if (incognitoTabs != null) {
                    incognitoTabs.clear();
                }
                stateManager.release();
                tabGallery.setListener((GLTabGallery.Listener) null);
                tabGallery.release();
                GLRender.setRenderEnabled(false);
                GLBitmapCache.getInstance().clear();
                GLResourceManager.getInstance().recycle();
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GLTabDataManager.getInstance().clear();
                        // switchingIn is cleared only here, so isActive stays true until teardown
                        // is nearly done.
                        switchingIn = false;
                        pauseGLView();
                        mainController.resetViewState();
                        if (GLDebugConfig.getInstance().isTimingEnabled()) {
                            // Dividing the nanoTime difference by 1E06 gives milliseconds;
                            // 250,000,000 ns shows as 250.0.
                            float timeused = (System.nanoTime() - animStartTime) / 1E06F;
                            ToastHelper.showText(BrowserEngine.getAppContext(),
                                    "Time Used to Close: " + timeused);
                        }
                    }
                });
            }
        });
    }

    /**
     * Chooses the next step when an animation finishes, by State and then by Action. Steps that
     * change the state manager are queued with postAction, and steps that touch the tab controller
     * are posted to the UI thread.
     */
    @Override
    public void onAnimatEnd(float progress) {
        if (mainController != null) {
            mainController.setSwitching(false);
        }

        switch (stateManager.getState()) {
            case Sliding:
                // After a slide between modes, several views settle. The fade view covers the
                // gallery only when the new mode is incognito with no incognito tabs. The card
                // returns to incognito progress 0, and the gradient is pinned at its end color.
                stateManager.postAction(new Runnable() {
                    @Override
                    public void run() {
                        alphaView.setAlpha(isIncognito() && getCount(isIncognito()) == 0 ? 1.0f : 0.0f);
                        cardView.setIncognitoProgress(isIncognito(), 0);
                        updateColors(1.0f);
                        // An empty normal list is not shown. The new-tab animation starts instead
                        // of settling in Normal, and the UI-thread block below opens the matching
                        // blank tab.
                        if (!isIncognito() && normalTabs.isEmpty()) {
                            startCreating();
                        } else {
                            stateManager.setState(MultiWindowStateManager.State.Normal);
                        }

                        thumbnailView.setData(GLTabDataManager.getInstance().getGridItems(isIncognito()),
                                GLTabDataManager.getInstance().getGridExtras(isIncognito()));
                    }
                });
                // This part runs on the UI thread because it opens tabs and reloads tab data;
                // refreshGallery then pushes that data to the thumbnail view on the GL thread.
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isIncognito() && normalTabs.isEmpty()) {
                            mainController.openBlankTab(false);
                        }
                        refreshGallery();
                    }
                });
                break;

            // A mode switch runs as three steps of 300 ms each: SwitchModeIn, then ModeSwitching
            // animated 0 to 1, then SwitchModeOut animated 1 to 0. After the last step the gallery
            // closes.
            case IncognitoModeSwitch:
                switchActive = false;
                // The step that ended is read here: by the time the UI thread runs the check, the
                // next step may have begun.
                final MultiWindowStateManager.Action ended = stateManager.getAction();
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The toast and the mode notification are skipped when the step that ended
                        // is SwitchModeIn or ModeSwitching.
                        if (MultiWindowStateManager.Action.SwitchModeIn
                                != ended && MultiWindowStateManager.Action.ModeSwitching
                                != ended) {
                            ToastHelper.showMessage(mainController.getContext(),
                                    isIncognito() ? R.string.switch_into_incognito_mode_tips
                                            : R.string.exit_incognito_mode_tips);
                            mainController.pauseWebCore(isIncognito());
                        }
                    }
                });
                stateManager.postAction(new Runnable() {
                    @Override
                    public void run() {
                        if (MultiWindowStateManager.Action.SwitchModeIn == stateManager.getAction()) {
                            stateManager.setAction(MultiWindowStateManager.Action.ModeSwitching);
                            stateManager.animate(0, 1, 300);
                        } else if (MultiWindowStateManager.Action.ModeSwitching == stateManager.getAction()) {
                            // The thumbnail grid switches to the new mode's data between the two
                            // halves of the switch.
                            thumbnailView.setData(GLTabDataManager.getInstance().getGridItems(isIncognito()),
                                    GLTabDataManager.getInstance().getGridExtras(isIncognito()));
                            stateManager.setAction(MultiWindowStateManager.Action.SwitchModeOut);
                            stateManager.animate(1, 0, 300);
                        } else {
                            closeGallery();
                        }
                    }
                });
                break;

            // The new-tab preview has reached full size, so the gallery closes and the state
            // resets to Normal.
            case Createing:
                closeGallery();
                stateManager.setState(MultiWindowStateManager.State.Normal);
                break;

            case Init:
                switch (stateManager.getAction()) {
                    case Entering:
                        // Pins the card at its resting place, the same formula onAnimatUpdate uses
                        // at spring 1. With surface height 1000, content height 600 and card
                        // height 200: y = 750 + 150 - 100 = 800.
                        float[] size = cardView.getSize();
                        float x = (GLView.surfaceWidth - size[0]) / 2.0F;
                        float y = GLView.surfaceHeight * 0.75F + tabGallery.getContentHeight() * 0.25F
                                - size[1] * 0.5F;
                        cardView.setBounds(x, y, size[0], size[1]);
                        cardView.setRotation(0);
                        cardView.setAlpha(1.0f);
                        switchActive = false;
                        break;

                    case Exiting:
                        closeGallery();
                        break;
                    default:
                        break;
                }
                break;

            case Folded:
                // The top offset is snapped to its end value: 0 after folding, and two thirds of
                // the count view height after unfolding. A count view 90 px high leaves an offset
                // of 60.
                switch (stateManager.getAction()) {
                    case Folding:
                        tabGallery.setTopOffset(0);
                        break;
                    case Unfolding:
                        tabGallery.setTopOffset((int) (countView.getViewHeight() * 2.0F / 3.0F));
                        break;
                    default:
                        break;

                }
                break;
            // Any other state returns to Normal through the state manager's queue.
            default:
                stateManager.postAction(new Runnable() {
                    @Override
                    public void run() {
                        stateManager.setState(MultiWindowStateManager.State.Normal);
                    }
                });
                break;
        }

    }

    /**
     * Requests a frame and marks the browser as switching until onAnimatEnd clears the flag.
     */
    @Override
    public void onAnimatStart(float progress) {
        GLRender.requestRender();
        if (mainController != null) {
            mainController.setSwitching(true);
        }

        // The toolbar is hidden only when a slide starts; in the Sliding state the
        // IncognitoModeSwitch test always passes.
        if ((stateManager.getState() != MultiWindowStateManager.State.IncognitoModeSwitch
                || stateManager.getAction() != MultiWindowStateManager.Action.SwitchModeIn)
                && stateManager.getState() == MultiWindowStateManager.State.Sliding) {
            toolbar.setState(TabToolbar.ToolbarState.none);
        }
    }

    /**
     * Sets view properties as functions of spring, so the same code serves both directions of an
     * animation.
     */
    @Override
    public void onAnimatUpdate(float progress, float spring) {
        switch (stateManager.getState()) {

            case Sliding:
                // Sliding into an empty incognito list fades the cover in over the last 30% of
                // spring. For example, spring 0.85 gives alpha (0.85 - 0.7) / 0.3 = 0.5.
                if (isIncognito()) {
                    if (getCount(isIncognito()) <= 0) {
                        if (spring > 0.7f) {
                            alphaView.setAlpha((spring - 0.7f) / (1 - 0.7f));
                        } else {
                            alphaView.setAlpha(0);
                        }
                    }
                } else if (getCount(!isIncognito()) <= 0) {
                    // In normal mode, getCount(!isIncognito()) is the incognito count. An empty
                    // incognito cover therefore fades out as (1 - spring) cubed, so spring 0.5
                    // gives 0.125.
                    alphaView.setAlpha((float) Math.pow(1 - spring, 3));
                }

                // Card incognito progress runs from 1 to 0 as spring goes from 0 to 1.
                cardView.setIncognitoProgress(isIncognito(), 1 - spring);
                updateColors(spring);
                break;

            case IncognitoModeSwitch:
                switch (stateManager.getAction()) {
                    case ModeSwitching:
                        // Only the ModeSwitching step moves the gradient; SwitchModeIn and
                        // SwitchModeOut leave the colors alone.
                        updateColors(spring);
                        break;
                    default:
                        break;
                }
                break;

            case Folded:
                switch (stateManager.getAction()) {
                    case Folding:
                    case Unfolding:
                        // The gallery offset scales with spring toward two thirds of the count
                        // view height, and onAnimatEnd snaps it to the final value.
                        tabGallery.setTopOffset((int) (countView.getViewHeight() * 2.0F / 3.0F * spring));
                        break;
                    default:
                        break;

                }
                break;

            case Init:
                switch (stateManager.getAction()) {
                    case Entering:
                    case Exiting:
                        // Entering and Exiting share one path. Spring carries the card from
                        // off-screen, turned 90 degrees and transparent, to upright and opaque;
                        // spring 0.5 gives 45 degrees and alpha 0.5.
                        tabGallery.setTopOffset((int) (countView.getViewHeight() * 2.0F / 3.0F * spring));
                        float[] size = cardView.getSize();
                        float x = (GLView.surfaceWidth - size[0]) / 2.0F;
                        // moves the card from the bottom edge up to its resting place
                        float y = GLView.surfaceHeight * (1.0F - spring)
                                + (GLView.surfaceHeight * 0.75F + tabGallery.getContentHeight() * 0.25F
                                - size[1] * 0.5F) * spring;
                        cardView.setBounds(x, y, size[0], size[1]);
                        cardView.setRotation(90 * (1 - spring));
                        cardView.setAlpha(spring);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The mode sets the blend direction. In incognito the weight is 1 - percent, so percent 1
     * there gives the same weight 0 that percent 0 gives in normal mode.
     */
    private void updateColors(float percent) {
        int tpp = ColorUtils.blend(colorTop, colorAccent, isIncognito() ? 1 - percent : percent);
        int bpp = ColorUtils.blend(colorBottom, colorAccent, isIncognito() ? 1 - percent : percent);
        contentView.setGradientColors(tpp, bpp);
    }

    /**
     * Opens the gallery. The first call only builds the GL view and returns. PostInitRunnable
     * calls it again once pendingAction is 1, and that second call does the work.
     */
    public void showTabList() {
        ensureGLView(2);

        if (1 == pendingAction) {
            glUIView.onResume();
            // Setting switchActive here makes isActive true before the enter animation, so
            // resumeGLView inside animateEnter is not skipped.
            switchActive = true;
            this.animStartTime = System.nanoTime();
            // The tab lists and mode must be loaded before the GL block below, which reads counts,
            // indices and grid data from them.
            loadTabLists();
            GLTabDataManager.getInstance().load(isIncognito());

            final Rect bounds = new Rect();
            mainController.getContentRect(bounds);
            GLUIView.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    glUIView.prepare();
                    updateColors(1.0f);
                    tabGallery.setVisible(true);
                    alphaView.setVisible(true);
                    cardView.setVisible(true);
                    tabGallery.setStateManager(stateManager);
                    tabGallery.setBounds(0, 0, GLView.surfaceWidth, GLView.surfaceHeight);
                    // Gallery cards are half the content size; a 1080 by 1920 content rect gives
                    // 540 by 960.
                    tabGallery.setViewSize(bounds.width() / 2, bounds.height() / 2);
                    tabGallery.setAdapter(MultiWindowController.this, isIncognito());
                    tabGallery.setListener((GLTabGallery.Listener) MultiWindowController.this);
                    tabGallery.setOnTouchListener(MultiWindowController.this);

                    float[] size = cardView.getSize();
                    float x = (GLView.surfaceWidth - size[0]) / 2.0F;
                    // The card starts at the bottom edge, just off-screen, and onAnimatUpdate raises
                    // it to its resting place.
                    float y = GLView.surfaceHeight;
                    cardView.setBounds(x, y, size[0], size[1]);
                    cardView.setIncognitoProgress(isIncognito(), 1.0f);

                    previewView.setStateManager(stateManager);
                    previewView.setBounds(0.0f, 0.0f, 0.0f, 0.0f);
                    countView.setOnTouchListener(MultiWindowController.this);
                    countView.setStateManager(stateManager);
                    countView.setNormalCount(getCount(false));
                    countView.setIncognitoCount(getCount(true));
                    // The count view spans a top strip whose height comes from the
                    // incognito_switchview_height dimension.
                    countView.setBounds(0, 0, GLView.surfaceWidth,
                            resources.getDimension(R.dimen.incognito_switchview_height));
                    alphaView.reset();
                    // This is the same cover rule as after a slide: opaque only for an empty
                    // incognito list.
                    alphaView.setAlpha(isIncognito() && getCount(isIncognito()) == 0 ? 1.0f : 0.0f);
                    thumbnailView.setBounds(0, 0, GLView.surfaceWidth, GLView.surfaceHeight);
                    thumbnailView.setData(GLTabDataManager.getInstance().getGridItems(isIncognito()),
                            GLTabDataManager.getInstance().getGridExtras(isIncognito()));
                    thumbnailView.setStateManager(stateManager);
                    // The incognito toolbar entry is offered only when the gallery opens in normal
                    // mode.
                    if (!isIncognito()) {
                        toolbar.setState(TabToolbar.ToolbarState.incognito);
                    }
                    // Rendering is enabled only after every view is configured; then the gallery
                    // entry and the animation begin.
                    GLRender.setRenderEnabled(true);

                    tabGallery.enterFrom(getTabBounds());
                    animateEnter(false, 0, 1);
                }
            });
        }
    }

    /**
     * Starts an animation only after a few frames have drawn. The frame callback lets frames 1 to
     * 5 pass and fires on the 6th, because delay-- < 0 first holds when delay has reached -1. It
     * then removes itself, raises the GL layer on the UI thread, and starts the 300 ms animation
     * from start to end on the GL thread.
     */
    private void animateEnter(final boolean switchMode, final float start, final float end) {
        resumeGLView();
        GLRender.addFrameCallback(new GLRender.IRenderFrame() {

            private int delay = 4;

            @Override
            public void onFrame(GL10 gl) {
                if (delay-- < 0) {
                    GLRender.removeFrameCallback(this);
                    ThreadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (GLDebugConfig.getInstance().isTimingEnabled()) {
                                float timeused = (System.nanoTime() - animStartTime) / 1E06F;
                                ToastHelper.showText(BrowserEngine.getAppContext(),
                                        "Time Used to Enter: " + timeused);
                            }

                            setGLEnabled(true);
                            showLayer(true);
                            switchingIn = true;
                            // For a mode switch, the browser's private mode and visible tab follow
                            // the new mode, and the tab data is reloaded for it.
                            if (switchMode) {
                                mainController.setPrivateBrowsing(isIncognito());
                                syncTabMode();
                                GLTabDataManager.getInstance().load(isIncognito());
                            }
                            GLUIView.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    stateManager.animate(start, end, 300);
                                }
                            });

                        }

                    });

                }
            }
        });
        // Progress is set and rendering unpaused right away, so the waiting frames are drawn at
        // the start value.
        stateManager.setProgress(start);
        GLRender.setPaused(false);
    }

    /**
     * Opens the switcher straight into a mode-switch animation instead of the gallery, using the
     * current tab's thumbnail as a preview. As with showTabList, the first call only builds the GL
     * view (pendingAction 3 or 4), and PostInitRunnable replays it.
     */
    public void startModeSwitch(boolean switchMode) {
        if (switchMode) {
            ensureGLView(3);
        } else {
            ensureGLView(4);
        }

        if (1 == pendingAction) {
            WebTab currentTab = tabController.getCurrentTab();
            // With no current tab there is nothing to preview, so nothing starts and switchActive
            // keeps its value.
            if (currentTab == null) {
                return;
            }

            this.animStartTime = System.nanoTime();

            glUIView.onResume();
            switchActive = true;
            // Data is loaded for the mode being left, before setIncognito flips the mode to the
            // opposite of the current tab's. animateEnter reloads it for the new mode.
            GLTabDataManager.getInstance().load(isIncognito());
            setIncognito(!currentTab.isIncognito());
            TabSwitchManager.getInstance().refresh();
            TabSwitchManager.getInstance().setEnabled(true);

            final Rect bounds = new Rect();
            mainController.getContentRect(bounds);
            final boolean switchMode0 = switchMode;
            GLUIView.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    updateColors(0);
                    tabGallery.setVisible(false);
                    alphaView.setVisible(false);
                    cardView.setVisible(false);
                    previewView.setVisible(true);
                    tabGallery.setStateManager(stateManager);
                    tabGallery.setOnTouchListener(MultiWindowController.this);
                    previewView.setStateManager(stateManager);

                    RectF src = new RectF(bounds);
                    RectF dst = new RectF(bounds);
                    // The preview target is the middle half in each direction; a 1000 by 2000 rect
                    // is inset by 250 and 500, leaving 500 by 1000.
                    dst.inset(src.width() / 4, src.height() / 4);
                    Bitmap bmp = TabSwitchManager.getInstance().getThumbnail(tabController.getCurrentIndex());
                    previewView.setSourceRect(src);
                    previewView.setTransition(src, dst);
                    previewView.setBitmap(new GLBitmapData(bmp));
                    previewView.setSwitchMode(switchMode0);
                    previewView.setIndices(new int[] {0});
                    countView.setOnTouchListener(MultiWindowController.this);
                    countView.setStateManager(stateManager);
                    // The counts stay at zero on this path because the tab lists are not loaded
                    // here.
                    countView.setNormalCount(0);
                    countView.setIncognitoCount(0);
                    countView.setBounds(0, 0, GLView.surfaceWidth,
                            resources.getDimension(R.dimen.incognito_switchview_height));
                    thumbnailView.setBounds(0, 0, GLView.surfaceWidth, GLView.surfaceHeight);
                    thumbnailView.setData(GLTabDataManager.getInstance().getGridItems(isIncognito()),
                            GLTabDataManager.getInstance().getGridExtras(isIncognito()));
                    thumbnailView.setStateManager(stateManager);

                    GLRender.setRenderEnabled(true);
                    // State and action must be set before animateEnter, because onAnimatEnd steps
                    // through the switch starting from SwitchModeIn.
                    stateManager.setState(MultiWindowStateManager.State.IncognitoModeSwitch);
                    stateManager.setAction(MultiWindowStateManager.Action.SwitchModeIn);
                    animateEnter(true, 0, 1);
                }
            });
        }
    }

    /**
     * Does nothing until the GL view and gallery exist and the GL view is visible; resumeGallery
     * applies the same checks.
     */
    public void pauseGallery() {
        if (glUIView == null) {
            return;
        }
        if (tabGallery == null) {
            return;
        }
        if (glUIView.getVisibility() != View.VISIBLE) {
            return;
        }
        tabGallery.pause();
    }

    public void resumeGallery() {
        if (glUIView == null) {
            return;
        }
        if (tabGallery == null) {
            return;
        }
        if (glUIView.getVisibility() != View.VISIBLE) {
            return;
        }
        tabGallery.resume();
    }

    /**
     * Only a settled Normal gallery with no running action can slide; a request at any other
     * moment is dropped.
     */
    public void toggleIncognito() {
        if (stateManager.getState() != MultiWindowStateManager.State.Normal
                || stateManager.getAction() != MultiWindowStateManager.Action.None) {
            return;
        }
        // The animation length is the duration of the gallery's own switch animation, which
        // startSliding starts.
        stateManager.animate(0, 1, startSliding());
        boolean adv = false;
        if (mainView != null && mainView.isVisible() && mainView instanceof GLPageView) {
            adv = true;
        }

        // The reported labels reflect the mode after startSliding has flipped it.
        UserBehaviorLogManager.reportWithLabel("65", isIncognito() ? "1" : "0", adv ? "1" : "0");

        // After leaving incognito, the toolbar returns to its normal state.
        if (!isIncognito()) {
            toolbar.setState(TabToolbar.ToolbarState.normal);
        }
    }

    /**
     * Sets Sliding, flips the stored mode, then starts the gallery's switch toward the new mode
     * and returns its duration for stateManager.animate.
     */
    public long startSliding() {
        stateManager.setState(MultiWindowStateManager.State.Sliding);
        setIncognito(!isIncognito());
        return tabGallery.startSwitchAnimation(isIncognito());
    }

    @Override
    public void onAnimatChange(MultiWindowStateManager.Action orig, MultiWindowStateManager.Action next) {
        // An exit that finishes into None closes the gallery.
        if (orig == MultiWindowStateManager.Action.Exiting
                && next == MultiWindowStateManager.Action.None) {
            closeGallery();

        } else if (orig == MultiWindowStateManager.Action.Entering
                && next == MultiWindowStateManager.Action.None) {

        }
    }

    /**
     * Folding shows the close arrow and turns off the fold hint from then on. Returning from
     * Folded to Normal hides the toolbar. Other transitions leave the toolbar as it is.
     */
    @Override
    public void onStateChanged(MultiWindowStateManager.State orig,
                               MultiWindowStateManager.State current) {
        switch (current) {
            case Folded:
                toolbar.setState(TabToolbar.ToolbarState.close_arrow);
                PrefSettingsModel.getInstance().setFoldHintEnabled(false);
                break;

            case Normal:
                if (orig == MultiWindowStateManager.State.Folded) {
                    toolbar.setState(TabToolbar.ToolbarState.none);
                }
                break;

            default:
                break;

        }
    }

    /**
     * Pausing waits until init has finished (pendingAction 1); resuming depends on isActive
     * instead.
     */
    public void pauseGLView() {
        if (glUIView != null && 1 == pendingAction) {
            glUIView.onPause();
        }
    }

    public void resumeGLView() {
        if (glUIView != null && isActive()) {
            glUIView.onResume();
        }
    }

    /**
     * Back is queued on the GL view only after init, and TabBackAction decides what to do from the
     * state.
     */
    public void handleBack() {
        if (glUIView == null) {
            return;
        }
        if (1 == pendingAction) {
            glUIView.queueAction(new TabBackAction(this));
        }
    }

    /**
     * The mode lives in the PrefSettingsModel singleton, so every caller reads the same stored
     * value.
     */
    public static boolean isIncognito() {
        return PrefSettingsModel.getInstance().isIncognitoMode();
    }

    public static void setIncognito(boolean switchTo) {
        PrefSettingsModel.getInstance().saveIncognitoMode(switchTo);
        // Entering incognito turns off the incognito tips if they are still enabled.
        if (switchTo && PrefSettingsModel.getInstance().isShowIncognitoTips()) {
            PrefSettingsModel.getInstance().hideIncognitoTips();
        }
    }

    public GLBackground getBackgroundView() {
        return bottomView;
    }

    public GLOverlay getOverlayView() {
        return titleView;
    }

    public GLPageView getLeftView() {
        return leftView;
    }

    public GLPageView getRightView() {
        return rightView;
    }

    /**
     * switchActive covers the time before the enter animation starts, and switchingIn covers the
     * rest until releaseGallery.
     */
    public boolean isActive() {
        return switchingIn || switchActive;
    }

    /**
     * INVISIBLE rather than GONE keeps the GL view in layout; visibility is set only when it
     * changes.
     */
    public void setGLVisible(boolean show) {
        if (glUIView != null) {
            int targetVisibility = show ? View.VISIBLE : View.INVISIBLE;
            if (targetVisibility != glUIView.getVisibility()) {
                glUIView.setVisibility(targetVisibility);
            }
        }
    }

    /**
     * Touch-driven actions are allowed only in Normal or Folded. A GL view that was never built
     * counts as not interactive.
     */
    public boolean isInteractive() {
        boolean ret = false;
        if (glUIView != null) {
            MultiWindowStateManager.State status = stateManager.getState();
            if (status != MultiWindowStateManager.State.IncognitoModeSwitch
                    && (status == MultiWindowStateManager.State.Normal
                    || status == MultiWindowStateManager.State.Folded)) {
                ret = true;
            }
        }

        return ret;

    }

    /**
     * Closing waits for init, because before then there is no gallery to close.
     */
    public void closeTabList() {
        if (glUIView == null || 1 != pendingAction) {
            return;
        }
        closeGallery();
    }

    /**
     * Reads the tabs' titles again into the cards of a showing gallery.
     */
    public void refresh() {
        // Skips unless init has finished and the gallery is active. TabSwitchManager is refreshed
        // on the calling thread, and the cards are rebuilt on the GL thread.
        if (glUIView == null || 1 != pendingAction || !isActive()) {
            return;
        }
        TabSwitchManager.getInstance().refresh();
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                tabGallery.resetCards();
            }
        });
    }

    /**
     * Turns card events into TabPageStats reports by category and action. For category 1, action
     * 1, an index at or before normalIndex reports 11 instead of 10.
     */
    @Override
    public void onCardEvent(int category, int action, int data0) {
        switch (category) {
            case 1:
                if (action == 1) {
                    int stats = 10;
                    if (data0 <= normalIndex) {
                        stats = 11;
                    }
                    TabPageStats.reportTabPage(stats);
                }
                break;

            case 2:
                if (action == 3) {
                    TabPageStats.reportTabPage(15);
                }
                break;

            case 3:
                if (action == 2) {
                    TabPageStats.reportTabPage(12);
                } else if (action == 1) {
                    TabPageStats.reportTabPage(13);
                }
                break;

            case 4:
                if (action == 1) {
                    TabPageStats.reportTabPage(16);
                }
                break;

            default:
                break;
        }

    }

    /**
     * The mode is read once, so the loaded data and the grid use the same mode even if it changes
     * before the GL block runs.
     */
    private void refreshGallery() {
        final boolean incognito = isIncognito();
        syncTabMode();
        GLTabDataManager.getInstance().load(incognito);
        GLUIView.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                thumbnailView.setData(GLTabDataManager.getInstance().getGridItems(incognito),
                        GLTabDataManager.getInstance().getGridExtras(incognito));
            }
        });
    }

    /**
     * Adapter count for either mode, taken from the snapshot lists; loadTabLists must already have
     * built them.
     */
    @Override
    public int getCount(boolean incognito) {
        return incognito ? incognitoTabs.size() : normalTabs.size();
    }

    /**
     * Maps a gallery index to a tab in the mode's list, then to its tab controller index, and
     * returns null if either lookup fails. The thumbnail comes from TabSwitchManager at that
     * controller index.
     */
    @Override
    public GLBitmapData getThumbnail(int index, boolean incognito) {
        WebTab webTab = null;
        if (incognito) {
            if (index < 0 || index >= incognitoTabs.size()) {
                return null;
            }
            webTab = incognitoTabs.get(index);
        } else {
            if (index < 0 || index >= normalTabs.size()) {
                return null;
            }
            webTab = normalTabs.get(index);
        }

        int i = tabController.indexOfTab(webTab);
        if (i < 0) {
            return null;
        }

        Bitmap bmp = TabSwitchManager.getInstance().getThumbnail(i);
        return new GLBitmapData(bmp);
    }

    /**
     * Uses the same lookup as getThumbnail. Native pages get mainController's new-tab title
     * instead of the stored title.
     */
    @Override
    public String getTitle(int index, boolean incognito) {
        WebTab webTab = null;
        if (incognito) {
            if (index < 0 || index >= incognitoTabs.size()) {
                return null;
            }
            webTab = incognitoTabs.get(index);
        } else {
            if (index < 0 || index >= normalTabs.size()) {
                return null;
            }
            webTab = normalTabs.get(index);
        }

        int i = tabController.indexOfTab(webTab);
        if (i < 0) {
            return null;
        }
        if (webTab.isNativePage()) {
            return mainController.getNewTabTitle(webTab);
        }
        return TabSwitchManager.getInstance().getTitle(i);
    }

    @Override
    public int getStartIndex(boolean incognito) {
        return incognito ? incognitoIndex : normalIndex;
    }

    /**
     * Placeholder images from GLTabDataManager, wrapped in new GLBitmapData on each call.
     */
    @Override
    public GLBitmapData getEmptyThumbnail() {
        return new GLBitmapData(GLTabDataManager.getInstance().getPrimaryImage());
    }

    @Override
    public GLBitmapData getFoldedThumbnail() {
        return new GLBitmapData(GLTabDataManager.getInstance().getSecondaryImage());
    }

    /**
     * Records the index for the current mode even when it is out of range. The tab is selected on
     * the UI thread only when the index names a listed tab.
     */
    @Override
    public void onIndexChanged(int index) {
        GLRender.requestRender();

        WebTab webTab = null;
        if (isIncognito()) {
            incognitoIndex = index;
            if (incognitoTabs.size() > index) {
                webTab = incognitoTabs.get(index);
            }
        } else {
            normalIndex = index;
            if (normalTabs.size() > index) {
                webTab = normalTabs.get(index);
            }
        }
        if (webTab != null) {
            final WebTab selectedTab = webTab;
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tabController.selectTab(selectedTab);
                    TabSwitchManager.getInstance().setCurrentTab(tabController.indexOfTab(selectedTab));
                }
            });
        }
    }

    /**
     * Opens the clicked card's tab. The gallery's 300 ms exit animation starts now, and after 50
     * ms the UI thread disables GL input and switches to the tab. In normal mode with an empty
     * list, the current tab is used instead.
     */
    @Override
    public void onCardClicked(int i) {
        GLRender.requestRender();

        final WebTab webTab;
        if (isIncognito()) {
            incognitoIndex = i;
            webTab = incognitoTabs.get(i);
        } else {
            normalIndex = i;
            if (normalTabs.size() == 0) {
                webTab = tabController.getCurrentTab();
            } else {
                webTab = normalTabs.get(i);
            }
        }
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                int tabIndex = tabController.indexOfTab(webTab);
                setGLEnabled(false);
                mainController.switchToTab(tabIndex);
            }
        }, 50);
        tabGallery.animateExit(300);
    }

    /**
     * Removes the card's tab from the mode list at once, so the counts update before the tab
     * controller closes it on the UI thread.
     */
    @Override
    public void onCardRemoved(int i) {
        GLRender.requestRender();
        boolean incognito = isIncognito();

        final WebTab webTab;
        if (incognito) {
            if (i < incognitoTabs.size()) {
                webTab = incognitoTabs.get(i);
                incognitoTabs.remove(i);
            } else {
                webTab = null;
            }
        } else {
            if (i < normalTabs.size()) {
                webTab = normalTabs.get(i);
                normalTabs.remove(i);
            } else {
                webTab = null;
            }
        }

        // Removing the last normal tab starts the new-tab animation, and the UI-thread block opens
        // a blank tab before closing the removed one.
        if (!incognito && normalTabs.isEmpty()) {
            startCreating();
        }
        updateCounts();

        // Counts closures per mode. Only this line changes tabCounts, so the counts accumulate
        // across gallery sessions.
        tabCounts[incognito ? 1 : 0]++;

        final boolean incognito0 = incognito;
        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!incognito0 && normalTabs.isEmpty()) {
                    mainController.openBlankTab(false);
                }
                mainController.closeTab(webTab, -1);
            }
        });

        ArrayList<WebTab> currentList = incognito ? incognitoTabs : normalTabs;
        // Toolbar rule. With the close-all hint off, the toolbar hides once fewer than two tabs
        // remain. With it on, close_all_window shows after at least two closures in this mode
        // while two or more tabs remain, for example two closures and three tabs left. Otherwise
        // it hides only below two tabs.
        if (!PrefSettingsModel.getInstance().isCloseAllHintEnabled()) {
            if (currentList.size() < 2) {
                toolbar.setState(TabToolbar.ToolbarState.none);
            }
        } else if (tabCounts[isIncognito() ? 1 : 0] < 2 || currentList.size() < 2) {
            if (currentList.size() < 2) {
                toolbar.setState(TabToolbar.ToolbarState.none);
            }
        } else {
            toolbar.setState(TabToolbar.ToolbarState.close_all_window);
        }
    }

    /**
     * Closes every tab of the current mode. UI-thread posts run in order, so in normal mode the
     * blank tab opens before the closes, and the list is refilled after them.
     */
    @Override
    public void onAllCardsRemoved() {
        GLRender.requestRender();
        boolean incognito = isIncognito();
        alphaView.setAlpha(incognito ? 1.0f : 0.0f);
        if (!incognito) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mainController.openBlankTab(false);
                }
            });
            for (final WebTab webTab : normalTabs) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The index is looked up when the close runs, because earlier closes shift
                        // the indices.
                        tabController.closeTab(tabController.indexOfTab(webTab));
                    }
                });
            }
            normalTabs.clear();
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // keep the first normal tab in the list
                    for (int i = 0; i < tabController.getTabCount(); i++) {
                        WebTab tempWebTab = tabController.getTab(i);
                        if (!tempWebTab.isIncognito()) {
                            normalTabs.add(tempWebTab);
                            break;
                        }
                    }
                    GLUIView.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCounts();
                        }
                    });
                }
            });
        } else {
            for (final WebTab webTab : incognitoTabs) {
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tabController.closeTab(tabController.indexOfTab(webTab));
                    }
                });
            }
            incognitoTabs.clear();
            alphaView.setAlpha(1.0f);
        }
        // The counts drop to zero now; on the normal path they are corrected once the list is
        // refilled.
        updateCounts();
        if (!incognito) {
            // In normal mode the new-tab animation follows, since an empty normal gallery is not
            // shown.
            startCreating();
        }
        toolbar.setState(TabToolbar.ToolbarState.none);
    }

    /**
     * Updates only the current mode's count. An empty incognito list also raises the cover.
     */
    private void updateCounts() {
        if (isIncognito()) {
            if (incognitoTabs.isEmpty()) {
                alphaView.setAlpha(1.0f);
            }
            countView.setIncognitoCount(incognitoTabs.size());
        } else {
            countView.setNormalCount(normalTabs.size());
        }
    }

    /**
     * The preview grows from the card to the full content rect over 300 ms with input disabled.
     * onAnimatEnd for Createing then closes the gallery.
     */
    private void startCreating() {
        GLRender.requestRender();
        // Touches in progress are cancelled now, while GL input is disabled on the UI thread
        // shortly after.
        glUIView.cancelTouch();

        ThreadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                setGLEnabled(false);
                UserBehaviorLogManager.report("65", isIncognito() ? "3" : "2");
            }
        });

        stateManager.setState(MultiWindowStateManager.State.Createing);

        // The preview travels from the card's rect to the full content rect.
        previewView.setTransition(cardView.getRect(), getTabBounds());
        previewView.setVisible(true);
        previewView.start();

        stateManager.animate(0, 1, 300);
    }

    /**
     * Refreshes TabSwitchManager, sets the mode from the current tab (normal when there is none),
     * and splits the controller's tabs into mode lists in controller order. The current mode's
     * index points at the current tab and the other mode's at its last tab. For example, tabs N0,
     * I0, N1, I1 with N1 current give normalIndex 1 and incognitoIndex 1.
     */
    private void loadTabLists() {
        TabSwitchManager.getInstance().refresh();
        TabSwitchManager.getInstance().setEnabled(true);

        final WebTab currentWebTab = tabController.getCurrentTab();
        boolean incognito = currentWebTab != null ? currentWebTab.isIncognito() : false;
        setIncognito(incognito);
        int tabSize = tabController.getTabCount();
        normalTabs = new ArrayList<WebTab>();
        for (int i = 0; i < tabSize; i++) {
            WebTab tempWebTab = tabController.getTab(i);
            if (!tempWebTab.isIncognito()) {
                normalTabs.add(tempWebTab);
            }
        }

        incognitoTabs = new ArrayList<WebTab>();
        for (int i = 0; i < tabSize; i++) {
            WebTab tempWebTab = tabController.getTab(i);
            if (tempWebTab.isIncognito()) {
                incognitoTabs.add(tempWebTab);
            }
        }

        if (isIncognito()) {
            // If the current tab is not found, the current mode's index keeps its earlier value;
            // an empty list for the other mode gives -1.
            normalIndex = normalTabs.size() - 1;
            for (int i = 0, len = incognitoTabs.size(); i < len; i++) {
                if (currentWebTab == incognitoTabs.get(i)) {
                    incognitoIndex = i;
                    break;
                }
            }
        } else {
            incognitoIndex = incognitoTabs.size() - 1;
            for (int i = 0, len = normalTabs.size(); i < len; i++) {
                if (currentWebTab == normalTabs.get(i)) {
                    normalIndex = i;
                    break;
                }
            }
        }
    }

    /**
     * Read fresh on each call, so it always follows the current content rect.
     */
    private RectF getTabBounds() {
        Rect bounds = new Rect();
        mainController.getContentRect(bounds);
        return new RectF(bounds);
    }

    /**
     * Only a touch on the card view, in a settled Normal or Folded state, creates a new tab: the
     * animation starts at once and the blank tab opens 50 ms later. Every touch is reported as
     * handled.
     */
    @Override
    public boolean onTouch(GLView view) {
        if (view == cardView) {
            if (stateManager.getState() == MultiWindowStateManager.State.Normal
                    && stateManager.getAction() == MultiWindowStateManager.Action.None
                    || stateManager.getState() == MultiWindowStateManager.State.Folded
                    && stateManager.getAction() == MultiWindowStateManager.Action.None) {
                ThreadUtils.postOnUiThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mainController.openBlankTab(isIncognito());
                        TabPageStats.reportTabPage(14);
                    }
                }, 50);

                toolbar.setState(TabToolbar.ToolbarState.none);
                startCreating();

            }
        }
        return true;
    }

    /**
     * Shows the last tab of the stored mode and sets private browsing to match it.
     */
    public void syncTabMode() {
        if (tabController != null) {
            mainController.showTab(tabController.getLastTab(isIncognito()));
            boolean switchTo = PrefSettingsModel.getInstance().isIncognitoMode();
            mainController.setPrivateBrowsing(switchTo);
        }
    }
}
