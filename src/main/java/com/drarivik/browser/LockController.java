/*
 * Tracks whether the browser is locked, following the lock mode stored in preferences. It starts
 * locked, a screen-off broadcast locks it again while the mode is NULL_MODE, and refreshlockState
 * and unlockIfAllowed change the flag according to the current mode.
 */
package com.drarivik.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.drarivik.browser.model.impl.PrefSettingsModel;

public class LockController {
    private MainController mainController;

    private boolean locked;

    private int lockMode;
    private static final int NULL_MODE = 0;
    private static final int WHEN_BOOT_MODE = 1;
    private BroadcastReceiver screenReceiver;

    /**
     * Registered in the constructor for screen on and off. Only screen-off has an effect, and only
     * in NULL_MODE.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                if(lockMode == NULL_MODE){
                    locked = true;
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            }
        }

    }

    public LockController(MainController mMainController) {
        mainController = mMainController;
        lockMode = PrefSettingsModel.getInstance().getLockMode();
        screenReceiver = new MyBroadCastReceiver();
        locked = true;
        IntentFilter mFilter=new IntentFilter();
        mFilter.addAction(Intent.ACTION_SCREEN_ON);
        mFilter.addAction(Intent.ACTION_SCREEN_OFF);
        mMainController.getContext().registerReceiver(screenReceiver, mFilter);
    }

    /**
     * Rereads the mode: WHEN_BOOT_MODE locks and NULL_MODE unlocks, while any other value leaves
     * locked as it was.
     */
    public void refreshlockState(){
        lockMode = PrefSettingsModel.getInstance().getLockMode();
        if(lockMode == WHEN_BOOT_MODE){
            locked = true;
        }else if(lockMode == NULL_MODE){
            locked = false;
        }
    }

    /**
     * Unlocks only when btn_state is true and the mode is NULL_MODE; in WHEN_BOOT_MODE this call
     * never unlocks.
     */
    public void unlockIfAllowed(boolean btn_state) {
        if(btn_state){
            if(lockMode ==NULL_MODE){
                locked = false;
            }
        }
    }

    public boolean isLocked(){
        return locked;
    }

}
