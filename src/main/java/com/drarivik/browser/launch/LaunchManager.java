/*
 * Runs a two-step UI start-up from the first-draw callbacks of a BrowserRootView. attach registers
 * this object as the view's first-draw listener, and each callback posts a PostInitTask to the UI
 * thread. The shared state field makes the first task call onPreInit and the second call
 * onPostInit and detach; any later task does nothing.
 */
package com.drarivik.browser.launch;

import com.drarivik.browser.ui.BrowserRootView;
import com.drarivik.browser.utils.Logger;

import org.chromium.base.ThreadUtils;

public class LaunchManager implements BrowserRootView.OnDrawListener {
    
    private static final int DONE = 0;
    private static final int INIT = 0x1;
    private static final int PRE = INIT + 1;
    
    /**
     * Only moves INIT to PRE to DONE; attach does not reset it, so a finished instance stays in
     * DONE.
     */
    private int state = INIT;
    
    
    /**
     * Unregisters from the view and drops both references, so the view and callback are not held
     * after start-up.
     */
    private void reset() {
        rootView.setOnFirstDrawListener(null);
        state = DONE;
        rootView = null;
        listener = null;
    }
    
    @Override
    public void onFirstDraw() {
        ThreadUtils.postOnUiThread(new PostInitTask());
    }
    
    private class PostInitTask implements Runnable {
        
        @Override
        public void run() {
            Logger.debug("LaunchManager", "onPostInitUI::run postInit mState:" + state);
            switch (state) {
            case INIT:
                // only pre init ui
                if (listener != null) {
                    listener.onPreInit();
                }
                state = PRE;
                break;
            case PRE:
                if (listener != null) {
                    listener.onPostInit();
                }
                reset();
                break;
            default:
                break;
            }
        }
    }
    
    public interface OnInitUIListener {
        void onPreInit();
        void onPostInit();
    }
    
    private BrowserRootView rootView;
    private OnInitUIListener listener;
    
    public LaunchManager() {
    }

    /**
     * view must not be null, because it is used at once to register this listener.
     */
    public void attach(OnInitUIListener listener, BrowserRootView view) {
        this.rootView = view;
        this.listener = listener;
        rootView.setOnFirstDrawListener(this);
    }
}
