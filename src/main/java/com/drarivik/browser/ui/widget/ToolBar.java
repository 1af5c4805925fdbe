/*
 * Drives the bottom browser toolbar: it wires the back, forward, home, history and menu buttons to
 * a ToolBarCallback, styles them for incognito and night mode, and runs an activate-and-collapse
 * cycle for touches in a hot area. initViews must run once the child views exist and before any
 * setter or theme call, because those methods use the views it looks up. A touch inside hitRect is
 * intercepted and marks the bar ACTIVE. onTouchEvent then collapses the bar either at once or
 * after 2 seconds, and every collapse goes through dispatchPendingAction, which runs any recorded
 * PendingAction and reports deactivation. Theme updates arrive from NotificationService while the
 * bar is attached, and from a task posted after drawing.
 */
package com.drarivik.browser.ui.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.service.NotificationService;
import com.drarivik.browser.stats.TabPageStats;
import com.drarivik.browser.style.ToolbarStyle;
import com.drarivik.browser.tabswitch.MultiWindowController;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.VideoUtils;
import com.drarivik.browser.view.IconFontTextView;
import com.balysv.materialripple.MaterialRippleLayout;

import java.util.ArrayList;

import org.chromium.base.ThreadUtils;

public class ToolBar extends LinearLayout implements View.OnClickListener,
        NotificationService.Listener {

    public static interface ToolBarNavigateListener {

    }

    // 前进，后退，主页 按钮是否可用
    private boolean forwardEnabled;
    /**
     * These flags are written by the setters below and re-applied by applyTheme, so a restyle
     * keeps each button's enabled state.
     */
    private boolean backwardEnabled;
    private boolean homeButtonEnable;

    private Context context;

    /**
     * What a collapse should do once the bar deactivates; dispatchPendingAction consumes it and
     * always resets it to NONE.
     */
    private enum PendingAction {
        NONE, HOME, WINDOW, TOOL
    }

    /**
     * When this is true, a WINDOW action cancels all three window animators before switching to
     * the tab view.
     */
    private boolean windowAnimating;
    private Animator windowAlphaAnimator;
    private Animator windowScaleAnimator;
    private Animator windowMoveAnimator;

    /**
     * While true, touches in the hot area do not activate the bar, and a pending HOME action is
     * dropped.
     */
    private boolean locked = false;

    private PendingAction pendingAction = PendingAction.NONE;

    /**
     * Time of the last click that onClick accepted; it is not updated by dropped clicks.
     */
    private long lastClickTime;

    /**
     * Zero means the height has not been loaded yet.
     */
    private int cachedHeight;

    private View backwardButton;
    private View forwardButton;
    private ImageView menuButton;
    private ImageView menuBubble;
    private View homeButton;
    private View historyButton;
    private ToolBarViewItem multiWindowView;
    private View multiWindowBg;
    private View incognitoBg;
    private View menuContainer;

    /**
     * Pixel text sizes for the tab count, chosen by the digit count in setMultiWindowCount.
     */
    private float singleDigitTextSize, doubleDigitTextSize;
    /**
     * Fixed once in initViews from the view's own padding, so repeated count updates do not keep
     * adding to it.
     */
    private int multiWindowPaddingTop, multiWindowPaddingRight;

    private ToolBarCallback toolBarListener;

    /**
     * Touches whose point lies in this rectangle are intercepted from the child buttons.
     */
    private final Rect hitRect = new Rect();
    /**
     * A press and a release both at or above this y collapse the bar at once.
     */
    private int toolbarTopLimit;
    /**
     * Set by an ACTION_DOWN at or above toolbarTopLimit during active handling, and cleared when
     * that collapse happens.
     */
    private boolean downInside;
    /**
     * True only for the touch whose ACTION_DOWN activated the bar; it is cleared at the start of
     * each intercept call and on up or cancel.
     */
    private boolean touchActive;
    /**
     * Records that the bar was already ACTIVE when the touch began, so the release collapses at
     * once instead of after the delay; the collapse task clears it.
     */
    private boolean wasActiveOnTouch;

    private ToolBarState state = ToolBarState.IDLE;

    /**
     * Message 0 carries a Boolean that is both saved as the menu reminder preference and applied
     * to the bubble; other codes are ignored. The same handler runs the delayed collapse task.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                PrefSettingsModel.getInstance().saveToolbarMenuHasRemind(
                        (Boolean) msg.obj);
                setMenuBubbleVisible((Boolean) msg.obj);
            }
        }
    };

    public ToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        cachedHeight = 0;
    }

    /**
     * Takes the background and colours from ToolbarStyle, keyed by theme and a fixed slot index.
     * The casts require these four views to be IconFontTextView instances.
     */
    private void applyTheme(boolean isMultiWindow, int theme) {
        setBackgroundResource(ToolbarStyle.getResource(theme, 0));

        forwardButton.setEnabled(forwardEnabled);
        backwardButton.setEnabled(backwardEnabled);
        homeButton.setEnabled(homeButtonEnable);

        ((IconFontTextView) forwardButton)
                .setTextColor(ToolbarStyle.getColorStateList(context, theme, 1));
        ((IconFontTextView) backwardButton)
                .setTextColor(ToolbarStyle.getColorStateList(context, theme, 2));
        ((IconFontTextView) homeButton)
                .setTextColor(ToolbarStyle.getColorStateList(context, theme, 3));
        ((IconFontTextView) multiWindowBg)
                .setTextColor(ToolbarStyle.getColorStateList(context, theme, 5));
        // INVISIBLE rather than GONE keeps the backdrop's space, so hiding it does not shift the
        // other children.
        incognitoBg.setVisibility(isMultiWindow ? View.VISIBLE : View.INVISIBLE);
        multiWindowView.setTextColor(getResources().getColor(ToolbarStyle.getResource(theme, 7)));
        historyButton.setVisibility(View.VISIBLE);
    }

    /**
     * Ends an activation: it marks the bar DEACTIVE, performs the recorded action through the
     * listener along with its usage report, clears the action and tells the listener the bar is
     * inactive. HOME is skipped while locked, and WINDOW first stops any running window animators.
     * onToolBarDeactive runs even when no action was pending.
     */
    private void dispatchPendingAction(int[] restoreAlphas, float[] trans) {
        state = ToolBarState.DEACTIVE;
        if (pendingAction != PendingAction.NONE) {
            switch (pendingAction) {
            case TOOL:
                if (toolBarListener != null) {
                    toolBarListener.onMenu();
                    UserBehaviorLogManager.report("tool", "menu");
                }
                break;
            case HOME:

                if (toolBarListener != null && !locked) {
                    toolBarListener.onHome();
                    UserBehaviorLogManager.report("tool", "home");
                }
                break;
            case WINDOW:
                if (toolBarListener != null) {
                    if (windowAnimating) {
                        if (windowAlphaAnimator != null) {
                            windowAlphaAnimator.cancel();
                        }
                        if (windowScaleAnimator != null) {
                            windowScaleAnimator.cancel();
                        }
                        if (windowMoveAnimator != null) {
                            windowMoveAnimator.cancel();
                        }
                    }
                    toolBarListener.onMultiWindow();
                    UserBehaviorLogManager.report("tool", "tab");
                }
                break;
            case NONE:
            default:
                break;
            }
        }
        // Cleared outside the switch, so an action runs at most once even when no listener is set.
        pendingAction = PendingAction.NONE;
        if (toolBarListener != null) {
            toolBarListener.onToolBarDeactive();
        }
    }

    /**
     * Each of these five buttons gets a white ripple at 20% alpha drawn over its content; the
     * tab-count views get none.
     */
    private void setupRipples() {
        View[] buttons = new View[] { backwardButton, forwardButton,
                menuButton, homeButton, historyButton };

        for (View btn : buttons) {
            MaterialRippleLayout.on(btn)
                    .rippleColor(Color.WHITE).rippleAlpha(.2f).rippleOverlay(true)
                    .create();
        }
    }

    /**
     * Removing any queued collapse first keeps an earlier delayed collapse from ending this new
     * activation.
     */
    private void activate() {
        handler.removeCallbacks(collapseRunnable);

        if (toolBarListener != null) {
            toolBarListener.onToolBarActive();
        }

        state = ToolBarState.ACTIVE;
    }

    /**
     * Restarts the 2-second timer, so a second call 1 s after the first moves the collapse to 2 s
     * after the second call.
     */
    private void scheduleCollapse() {
        handler.removeCallbacks(collapseRunnable);
        handler.postDelayed(collapseRunnable, 2000);
    }

    /**
     * Does nothing to the state unless ACTIVE, so a delayed run after collapse() has no effect
     * beyond clearing wasActiveOnTouch. It stops each running animator, keeps the value that
     * animator had reached, and then dispatches the pending action.
     */
    private Runnable collapseRunnable = new Runnable() {

        @Override
        public void run() {
            if (state == ToolBarState.ACTIVE) {

                // Indexed like animators; slots for animators that were not running stay 0.
                int[] oldAlphas = new int[animators.size()];
                boolean found = false;
                for (int i = 0; i < animators.size(); i++) {

                    ObjectAnimator animator = animators.get(i);
                    if (animator != null && animator.isRunning()) {
                        oldAlphas[i] = (Integer) animator
                                .getAnimatedValue(animator.getPropertyName());
                        animator.cancel();
                        found = true;
                    }
                }
                if (found) {
                    dispatchPendingAction(oldAlphas, null);
                } else {
                    dispatchPendingAction(null, null);
                }
            }
            wasActiveOnTouch = false;
        }
    };

    /**
     * Set when a refresh task is posted and never cleared in this class, so later draws post
     * nothing.
     */
    private boolean drawPosted = false;

    /**
     * Posts the refresh to the UI thread with zero delay, so updateTheme runs after the current
     * draw pass rather than inside onDraw; the listener then hears that the toolbar was drawn.
     */
    private void scheduleRefresh() {
        if (drawPosted)
            return;
        drawPosted = true;
        ThreadUtils.postOnUiThreadDelayed(new Runnable() {
            @Override
            public void run() {
                updateTheme(MultiWindowController.isIncognito(),
                        PrefSettingsModel.getInstance().isNightMode());
                if (toolBarListener != null) {
                    toolBarListener.onToolBarDrawn();
                }
            }
        }, 0);
    }

    private void unregisterNotification() {
        NotificationService.getInstance().removeListener(
                NotificationService.CHANNEL_ONE, this);
    }

    /**
     * Places the bubble at its drawable's intrinsic size, right of the container's centre by a
     * third of the button width. For a 120x80 container and a 60-wide button, left = 60 + 20 = 80
     * and top = 10; right and bottom add the drawable's size, and integer division truncates each
     * term.
     */
    private void layoutMenuBubble() {
        int left = menuContainer.getWidth() / 2 + menuButton.getWidth() / 3;
        int top = menuContainer.getHeight() / 8;
        Drawable drawable = getResources().getDrawable(R.drawable.new_func_tips);
        int right = left + drawable.getIntrinsicWidth();
        int bottom = top + drawable.getIntrinsicHeight();
        menuBubble.layout(left, top, right, bottom);
    }

    /**
     * Must be called once the child views exist, because every other method uses these fields. It
     * reads the tab-count text sizes and padding, adds the ripples and applies the current theme.
     */
    public void initViews() {
        homeButton = findViewById(R.id.toolbar_home);
        homeButton.setOnClickListener(this);

        historyButton = findViewById(R.id.toolbar_history);
        historyButton.setOnClickListener(this);

        backwardButton = findViewById(R.id.toolbar_backward);
        backwardButton.setOnClickListener(this);

        forwardButton = findViewById(R.id.toolbar_forward);
        forwardButton.setOnClickListener(this);

        menuContainer = findViewById(R.id.toolbar_menu_container);

        menuButton = (ImageView) findViewById(R.id.toolbar_menu);
        menuButton.setOnClickListener(this);

        menuBubble = (ImageView) findViewById(R.id.toolbar_menu_bubble);
        setMenuBubbleVisible(PrefSettingsModel.getInstance().isToolbarMenuHasRemind());

        multiWindowBg = findViewById(R.id.toolbar_multi_window_bg);

        multiWindowView = (ToolBarViewItem) findViewById(R.id.right_active);

        incognitoBg = findViewById(R.id.toolbar_multi_window_incognito_bg);

        Resources res = context.getResources();
        singleDigitTextSize = res
                .getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_single_digit);
        doubleDigitTextSize = res
                .getDimensionPixelSize(R.dimen.toolbar_multi_win_text_size_double_digit);

        // The extra 8 px at the top and 10 px at the right are added only here, so
        // setMultiWindowCount reapplies the same values on every call.
        multiWindowPaddingTop = multiWindowView.getPaddingTop() + 8;
        multiWindowPaddingRight = multiWindowView.getPaddingRight() + 10;

        setupRipples();
        updateTheme(MultiWindowController.isIncognito(),
                PrefSettingsModel.getInstance().isNightMode());

    }

    public void setMenuBubbleVisible(boolean isVisible) {
        menuBubble.setVisibility(isVisible ? VISIBLE : INVISIBLE);
    }

    /**
     * Night mode wins over multi-window: night always gives theme 256, otherwise multi-window
     * gives 1, otherwise 0. For example, night with multi-window still gives 256, while
     * isMultiWindow still decides the incognito backdrop.
     */
    public void updateTheme(boolean isMultiWindow, boolean isNightMode) {
        int theme = 0;
        if (isNightMode) {
            theme = 256;
        } else if (isMultiWindow) {
            theme = 1;
        }
        applyTheme(isMultiWindow, theme);
    }

    public boolean isActive() {
        return state == ToolBarState.ACTIVE;
    }

    /**
     * Runs the collapse task synchronously; a delayed run still queued later finds the state no
     * longer ACTIVE.
     */
    public void collapse() {
        if (state == ToolBarState.ACTIVE) {
            collapseRunnable.run();
        }
    }

    public void registerNotification() {
        NotificationService.getInstance().addListener(
                NotificationService.CHANNEL_ONE, this);
    }

    /**
     * Loads the toolbar height once and caches it; a resource value of 0 cannot be cached and is
     * read again on each call.
     */
    public int getDimensionPixelSizeOfTooBarHeight() {
        if (cachedHeight == 0) {
            cachedHeight = context.getResources().getDimensionPixelSize(
                    R.dimen.homepage_toolbar_height);
        }
        return cachedHeight;
    }

    public boolean getHomeButtonEnable() {
        return homeButtonEnable;
    }

    public View getMultiWindowView() {
        return multiWindowView;
    }

    public ToolBarCallback getToolBarListener() {
        return toolBarListener;
    }

    @Override
    public void notify(int channelId, Object arg1, Object arg2) {
        if (channelId == NotificationService.CHANNEL_ONE) {
            updateTheme(MultiWindowController.isIncognito(), (Boolean) arg1);
        }
    }

    /**
     * Registration follows window attachment and is undone in onDetachedFromWindow, so theme
     * notifications reach only an attached toolbar.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerNotification();
    }

    @Override
    public void onClick(View v) {
        // For example, if a click is accepted at t=1000, one at 1300 is dropped without moving
        // lastClickTime, and one at 1550 is accepted. A difference of 0 or less is never dropped.
        long clickTime = System.currentTimeMillis() - lastClickTime;
        if (clickTime > 0 && clickTime < 500) {
            // 两次点击的时间差处于 1ms ~ 499ms 之内视为重复点击，忽略
            return;
        }
        lastClickTime = System.currentTimeMillis();
        switch (v.getId()) {
        case R.id.toolbar_history:
            v.setPressed(false);
            if (toolBarListener != null) {
                BrowserActivity.getInstance().getMainController()
                        .dismissMenuPopWindow();
                toolBarListener.onMultiWindow();
                TabPageStats.reportTabPage(1);
            }
            break;
        case R.id.toolbar_backward:
            // Clears the stored video download info before navigating back.
            VideoUtils.saveVideoDownloadInfo(BrowserActivity.getInstance()
                    .getMainController().getContext(), "", "");
            toolBarListener.onBackward();
            UserBehaviorLogManager.report("tool", "back");
            break;
        case R.id.toolbar_forward:
            toolBarListener.onForward();
            UserBehaviorLogManager.report("tool", "forward");
            break;
        case R.id.toolbar_home:
            if (toolBarListener != null) {
                toolBarListener.onHome();
            }
            UserBehaviorLogManager.report("tool", "home");
            break;
        case R.id.toolbar_menu:
            if (toolBarListener != null) {
                // Reports label 1 when the new-function or reminder flag is set, the same
                // condition under which onLayout shows the bubble; otherwise it reports 0.
                if (PrefSettingsModel.getInstance().isNewFunctionAvailable()
                        || PrefSettingsModel.getInstance().isToolbarMenuHasRemind()) {
                    UserBehaviorLogManager.reportWithLabel("tool", "menu", "1");
                } else {
                    UserBehaviorLogManager.reportWithLabel("tool", "menu", "0");
                }
                BrowserActivity.getInstance()
                        .getMainController().dismissMenuPopWindow();
                toolBarListener.onMenu();
            }
            break;
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterNotification();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Every draw asks for a refresh, and scheduleRefresh decides whether a task is actually
        // posted.
        scheduleRefresh();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float x = ev.getX();
        final float y = ev.getY();

        touchActive = false;

        if (hitRect.contains((int) x, (int) y)) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (!locked) {
                    if (state == ToolBarState.ACTIVE) {
                        wasActiveOnTouch = true;
                    }
                    UserBehaviorLogManager.report("tool", "handle");
                    Logger.debug("ToolBarViewNew", "activeAdvanceTools");
                    activate();
                    touchActive = true;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The bubble is placed after super has laid out the children, which overrides the position
        // super gave it and uses the sizes just computed.
        super.onLayout(changed, l, t, r, b);
        if (PrefSettingsModel.getInstance().isNewFunctionAvailable()
                || PrefSettingsModel.getInstance().isToolbarMenuHasRemind()) {
            layoutMenuBubble();
            setMenuBubbleVisible(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final float y = ev.getY();

        if (touchActive || isActive()) {
            if (!touchActive && isActive()) {
                collapse();
                return true;
            }

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (y <= toolbarTopLimit) {
                        downInside = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchActive = false;
                    if (y <= toolbarTopLimit && downInside) {
                        Logger.debug("ToolBarViewNew", "invalid");
                        collapse();
                        downInside = false;
                        break;
                    }
                    if (pendingAction == PendingAction.NONE && !wasActiveOnTouch) {
                        scheduleCollapse();
                    } else {
                        collapseRunnable.run();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Stores the flag for applyTheme and sets both enabled and focusable, so a disabled button
     * cannot take focus either; the next two setters follow the same pattern.
     */
    public void setBackwardEnabled(boolean isEnabled) {
        backwardEnabled = isEnabled;
        backwardButton.setEnabled(isEnabled);
        backwardButton.setFocusable(isEnabled);
    }

    public void setForwardEnabled(boolean isEnabled) {
        forwardEnabled = isEnabled;
        forwardButton.setEnabled(isEnabled);
        forwardButton.setFocusable(isEnabled);
    }

    public void setHomeButtonEnable(boolean homeButtonEnable) {
        this.homeButtonEnable = homeButtonEnable;
        homeButton.setEnabled(homeButtonEnable);
        homeButton.setFocusable(homeButtonEnable);
    }

    /**
     * Size and padding follow the length of String.valueOf(count): 7 gives the single-digit size,
     * 12 and -5 give the double-digit size, and 100 or more leaves size and padding as they were
     * while still setting the text.
     */
    public void setMultiWindowCount(int count) {
        String text = String.valueOf(count);
        if (text == null) {
            return;
        }

        if (text.length() == 1) {
            multiWindowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, singleDigitTextSize);
            multiWindowView.setPadding(multiWindowView.getPaddingLeft(),
                    multiWindowPaddingTop, multiWindowPaddingRight,
                    multiWindowView.getPaddingBottom());
        } else if (text.length() == 2) {
            multiWindowView.setTextSize(TypedValue.COMPLEX_UNIT_PX, doubleDigitTextSize);
            multiWindowView.setPadding(multiWindowView.getPaddingLeft(),
                    multiWindowPaddingTop, multiWindowPaddingRight,
                    multiWindowView.getPaddingBottom());
        }

        multiWindowView.setText(text);
    }

    public void setToolBarNavigateListener(
            ToolBarCallback toolBarListener) {
        this.toolBarListener = toolBarListener;
    }

    /**
     * The collapse task checks these animators and cancels any that are running.
     */
    private ArrayList<ObjectAnimator> animators;

    /**
     * IDLE is the initial state, and isActive counts only ACTIVE.
     */
    private enum ToolBarState {
        ACTIVE, DEACTIVE, IDLE
    }

}
