/*
 * Builds the tab switcher's GL view tree once work queued through glUIView.runWhenReady runs, then
 * hands control back to the UI thread. It fills the controller's package-visible view fields and
 * registers the controller as the animation, state and touch listener. It then posts a
 * PostInitRunnable, which replays whichever entry call was waiting in pendingAction.
 */
package com.drarivik.browser.tabswitch;

import android.content.Context;
import android.content.res.Resources;

import com.drarivik.browser.BrowserEngine;
import com.drarivik.browser.tabswitch.gl_draw.GLBackground;
import com.drarivik.browser.tabswitch.gl_draw.GLCardView;
import com.drarivik.browser.tabswitch.gl_draw.GLFadeView;
import com.drarivik.browser.tabswitch.gl_draw.GLGridView;
import com.drarivik.browser.tabswitch.gl_draw.GLOverlay;
import com.drarivik.browser.tabswitch.gl_draw.GLPageView;
import com.drarivik.browser.tabswitch.gl_draw.GLPreviewView;
import com.drarivik.browser.tabswitch.gl_draw.GLTabCounter;
import com.drarivik.browser.tabswitch.gl_draw.GLTabGallery;
import com.drarivik.browser.tabswitch.gl_draw.data.GLResourceManager;

import org.chromium.base.ThreadUtils;

class InitRunnable implements Runnable {
    final MultiWindowController controller;

    InitRunnable(MultiWindowController ctrl) {
        controller = ctrl;
    }

    @Override
    public void run() {
        controller.contentView = controller.glUIView.getContentView();
        GLResourceManager.getInstance().recycle();

        Context ctx = BrowserEngine.getAppContext();
        Resources res = ctx.getResources();

        // The controller's onAnimat callbacks and showTabList read these fields, so this run must
        // complete before either of them runs.
        controller.tabGallery = new GLTabGallery(ctx);

        // These two colors equal the controller's colorTop and colorBottom, so the gradient starts
        // where updateColors begins.
        controller.contentView.setGradientColors(0xFF00264C, 0xFFA4B9CF);
        controller.contentView.addChild(controller.tabGallery);

        controller.countView = new GLTabCounter(ctx);
        controller.contentView.addChild(controller.countView);

        controller.alphaView = new GLFadeView(res);
        controller.contentView.addChild(controller.alphaView);

        controller.cardView = new GLCardView(res);
        controller.contentView.addChild(controller.cardView);

        controller.previewView = new GLPreviewView();
        controller.contentView.addChild(controller.previewView);

        controller.thumbnailView = new GLGridView();
        controller.contentView.addChild(controller.thumbnailView);

        controller.leftView = new GLPageView(res);
        controller.contentView.addChild(controller.leftView);

        controller.rightView = new GLPageView(res);
        controller.contentView.addChild(controller.rightView);

        controller.bottomView = new GLBackground();
        controller.contentView.addChild(controller.bottomView);

        controller.titleView = new GLOverlay();
        controller.contentView.addChild(controller.titleView);

        // The casts are to interfaces the controller implements. Card touches go to its onTouch,
        // which opens a new tab.
        controller.stateManager.setOnAnimatListener((MultiWindowStateManager.OnAnimatListener) controller);
        controller.stateManager.setOnStateChangeListener((MultiWindowStateManager.OnStateChangeListener) controller);
        controller.toolbar.setGallery(controller.tabGallery);
        controller.cardView.setOnTouchListener(controller);

        // This is posted last, so pendingAction becomes 1 only after every field above is set.
        ThreadUtils.postOnUiThread(new PostInitRunnable(this));
    }
}
