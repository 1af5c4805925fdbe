package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.armorfly.premium.R;
import com.drarivik.browser.MainController;
import com.drarivik.browser.screen.FullScreenStatus;
import com.drarivik.browser.utils.ScreenMetrics;
import com.drarivik.safe.SafeService;

/**
 * The small floating button shown over the page in full-screen mode, while the address bar is
 * hidden: it shows the page's security icon, and a tap brings the bars back for a moment. It
 * appears when full screen is entered and goes when it is left, and is hidden while the browser
 * is paused.
 */
public class FullScreenTool implements FullScreenStatus.IFullScreenObserver, View.OnClickListener {

    private final Activity activity;
    private final MainController controller;
    private FullScreenStatus fullScreenStatus;
    private ImageView button;
    private boolean visible;
    private boolean paused;
    private int securityLevel = 2;

    public FullScreenTool(Activity activity, MainController controller) {
        this.activity = activity;
        this.controller = controller;
    }

    public void setFullScreenStatus(FullScreenStatus status) {
        fullScreenStatus = status;
        status.addObserver(this);
    }

    /**
     * Adds the button to the root view; call once the main views exist.
     */
    public void init() {
        button = new ImageView(activity);
        button.setId(R.id.full_screen_tool);
        button.setBackgroundResource(R.drawable.full_screen_tool_bg);
        button.setContentDescription(activity.getString(R.string.full_screen_tool_label));
        button.setOnClickListener(this);
        controller.getRootView().addView(button, layoutParams());
        applyVisibility();
        setSecurityIcon(securityLevel);
    }

    private FrameLayout.LayoutParams layoutParams() {
        int size = ScreenMetrics.dpToPx(40);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, Gravity.RIGHT | Gravity.BOTTOM);
        lp.rightMargin = ScreenMetrics.dpToPx(16);
        lp.bottomMargin = ScreenMetrics.dpToPx(24);
        return lp;
    }

    /** Places the button again, e.g. after the screen turned. */
    public void updateLayout() {
        if (button != null) {
            button.setLayoutParams(layoutParams());
        }
    }

    public void setSecurityLevel(int level) {
        securityLevel = level;
        setSecurityIcon(level);
    }

    /** The icon for a SafeService result code, as the address bar shows it. */
    public void setSecurityIcon(int level) {
        if (SafeService.isNormal(level)) {
            applySecurityIcon(R.drawable.web_normal);
        } else if (SafeService.isSafe(level)) {
            applySecurityIcon(R.drawable.web_safe);
        } else if (SafeService.isWarning(level)) {
            applySecurityIcon(R.drawable.web_warning);
        } else {
            applySecurityIcon(R.drawable.web_alert);
        }
    }

    public void applySecurityIcon(int iconResId) {
        if (button != null) {
            button.setImageResource(iconResId);
        }
    }

    public void setVisible(boolean show) {
        visible = show;
        applyVisibility();
    }

    public void setPaused(boolean pause) {
        paused = pause;
        applyVisibility();
    }

    /** Back to the start state: hidden, normal security. */
    public void reset() {
        visible = false;
        setSecurityLevel(2);
        applyVisibility();
    }

    private void applyVisibility() {
        if (button != null) {
            button.setVisibility(visible && !paused ? View.VISIBLE : View.GONE);
            button.bringToFront();
        }
    }

    @Override
    public void onFullScreenEntered() {
        setVisible(true);
    }

    @Override
    public void onFullScreenExited() {
        setVisible(false);
    }

    @Override
    public void onClick(View v) {
        if (fullScreenStatus != null) {
            fullScreenStatus.tempExitFullScreen(true, true);
        }
    }
}
