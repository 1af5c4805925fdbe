/*
 * Gives activities an optional app-lock check. Once a subclass calls requireLockCheck, each resume
 * hides the window and asks for the password, but only while the lock controller reports locked
 * and BrowserModeUtil reports the mode enabled. The controller is fetched in onCreate from the
 * running BrowserActivity; without one no prompt is shown. A successful result for the lock
 * request code shows the window and unlocks, and any other result for that code finishes the
 * activity.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;

import com.drarivik.browser.LockController;
import com.drarivik.browser.password.AppLockCheckPasswordHostActivity;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.BrowserModeUtil;

public class BaseActivity extends Activity {
    /**
     * lockRequested stays false, and lockRequestCode stays 0, until requireLockCheck is called.
     */
    private boolean lockRequested;
    private int lockRequestCode;
    private LockController lockController;

    private long lastResumeTime = 0;

    /**
     * Adds FLAG_KEEP_SCREEN_ON to the existing window flags, keeping every other window flag.
     * Alpha 0 hides the content while the lock screen is in front.
     */
    protected void setWindowAlpha(float alpha) {
        Window window = this.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        params.alpha = alpha;
        window.setAttributes(params);
    }

    public void requireLockCheck(int requestCode) {
        lockRequested = true;
        lockRequestCode = requestCode;
    }

    /**
     * Stamps the current time on every call. It returns true only when more than 200 ms have
     * passed since the previous stamp and the controller is locked. For example, two resumes 150
     * ms apart prompt at most once.
     */
    boolean shouldShowLock() {
        long lastLockTime = lastResumeTime;
        lastResumeTime = System.currentTimeMillis();
        if (lastResumeTime - lastLockTime > 200) {
            if (lockController != null) {
                if (lockController.isLocked()) {

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == lockRequestCode) {
            if (lockRequested && resultCode == Activity.RESULT_OK) {
                setWindowAlpha(1.0f);
                if (lockController != null) {
                    lockController.unlockIfAllowed(true);
                }
                // Stamping here makes an onResume that follows this result within 200 ms skip a
                // second prompt.
                lastResumeTime = System.currentTimeMillis();

            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BrowserActivity instance = BrowserActivity.getInstance();
        if ( instance != null ) {
            lockController = (LockController) instance.getMainController()
                    .getService(18);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // shouldShowLock runs only when a check was requested, so the time stamp moves only in
        // that case.
        if (lockRequested && shouldShowLock()) {
            if ( BrowserModeUtil.isModeEnabled() ) {
                setWindowAlpha(0f);
                Intent intent = new Intent(this, AppLockCheckPasswordHostActivity.class);
                startActivityForResult(intent, lockRequestCode);
            }
        }
    }
}
