/*
 * Handles Back only when the gallery is settled in Normal or Folded with no action running;
 * otherwise Back is ignored. A folded gallery unfolds, an empty incognito list slides back to
 * normal, and otherwise the card at the mode's start index opens as if clicked.
 */
package com.drarivik.browser.tabswitch;

class TabBackAction extends MultiWindowController.DeferredAction {
    final MultiWindowController controller;

    TabBackAction(MultiWindowController ctrlr) {
        // A qualified superclass constructor call, which binds this inner DeferredAction to the
        // given controller.
        ctrlr.super();
        controller = ctrlr;
    }

    @Override
    public void onReady() {
        MultiWindowStateManager.State status = controller.stateManager.getState();
        MultiWindowStateManager.Action animStatus = controller.stateManager.getAction();
        if ((status == MultiWindowStateManager.State.Normal ||
                status == MultiWindowStateManager.State.Folded) &&
                animStatus == MultiWindowStateManager.Action.None) {
            if (status == MultiWindowStateManager.State.Folded) {
                controller.tabGallery.onStateChanged(MultiWindowStateManager.State.Folded,
                        MultiWindowStateManager.Action.Unfolding);
            } else {
                if (MultiWindowController.isIncognito() && controller.incognitoTabs.isEmpty()) {
                    controller.toggleIncognito();
                } else {
                    int i = controller.getStartIndex(MultiWindowController.isIncognito());
                    controller.onCardClicked(i);
                }
            }
        }
    }
}
