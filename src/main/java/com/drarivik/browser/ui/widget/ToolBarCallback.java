package com.drarivik.browser.ui.widget;

import com.drarivik.browser.MainController;

/**
 * Routes the bottom toolbar's buttons to MainController's commands: 3 back, 4 forward, 5 home,
 * 6 menu, 7 tab switcher (the order of their "types" in the browsing-page report).
 */
public class ToolBarCallback implements ToolBar.ToolBarNavigateListener {

    private MainController controller;

    public void setController(MainController controller) {
        this.controller = controller;
    }

    public void onBackward() {
        controller.dispatchCommand(3);
    }

    public void onForward() {
        controller.dispatchCommand(4);
    }

    public void onHome() {
        controller.dispatchCommand(5);
    }

    public void onMenu() {
        controller.dispatchCommand(6);
    }

    public void onMultiWindow() {
        controller.dispatchCommand(7);
    }

    /** The advanced-tools mode changes nothing in the controller. */
    public void onToolBarActive() {
    }

    public void onToolBarDeactive() {
    }

    /** The toolbar's screenshot is taken by the controller's own layout listener. */
    public void onToolBarDrawn() {
    }
}
