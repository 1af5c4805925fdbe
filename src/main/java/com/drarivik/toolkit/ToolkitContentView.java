/*
 * Base class for screens hosted by ToolkitActivity: lifecycle hooks that do nothing by default, a
 * required setTitle, and a lock check. Once setRequestCode has been called, onResume asks for a
 * password when the lock controller reports locked and more than 200 ms have passed since the last
 * recorded activity. It then hides the view or makes the window transparent and starts the
 * password activity for a result. handleActivityResult restores the view on success, or records
 * time, goes back or finishes on failure.
 */
package com.drarivik.toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.armorfly.premium.R;
import com.drarivik.browser.LockController;
import com.drarivik.browser.password.AppLockCheckPasswordHostActivity;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.BrowserModeUtil;

abstract public class ToolkitContentView extends FrameLayout {
    public ToolkitContentView(Context context) {
        this(context, null);
    }

    public ToolkitContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The lock controller is looked up only when the browser activity and its main controller
     * exist; otherwise it stays null and the lock check never fires.
     */
    public ToolkitContentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (BrowserActivity.getInstance() != null && BrowserActivity.getInstance().getMainController() != null)
            lockController = (LockController) BrowserActivity.getInstance().getMainController().getService(18);
    }

    /**
     * On RESULT_OK the timestamp is refreshed, so a resume soon after does not prompt again.
     * Example: a result at t=1000 and onResume at t=1100 gives a difference of 100, which is not
     * over 200.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Only react to this view's request code or the fixed lock request codes
        if (requestCode == this.requestCode || requestCode == 0x15
                || requestCode == 0x16 || requestCode == 0x1e || requestCode == 0x1f || requestCode == 0x18 || requestCode == 0x1b) {
            if (resultCode == Activity.RESULT_OK) {
                if (lockController != null)
                    lockController.unlockIfAllowed(true);
                lastActiveTime = System.currentTimeMillis();
                if (this instanceof SecurityPrivacySettingView) {
                    setVisibility(VISIBLE);
                } else {
                    setWindowTransparent(1.0f);
                }
            } else {
                // 0x1d is not in the outer list, so this case runs only when it equals this view's
                // own request code. Other failed codes, including this view's own code, finish the
                // activity with a fade.
                switch (requestCode) {
                    case 0x15:
                    case 0x16:
                    case 0x1e:
                    case 0x1f:
                        lastActiveTime = System.currentTimeMillis();
                        break;
                    case 0x1d:
                        ((Activity) getContext()).onBackPressed();
                        break;
                    default:
                        ((Activity) getContext()).finish();
                        ((Activity) getContext()).overridePendingTransition(0, R.anim.alpha_50);
                }
            }
        }
    }

    // Set up the request code with the request code appeared in onActivityResult
    public void setRequestCode(int requestCode) {
        // Until this is called, onResume never performs the lock check.
        requestCodeSet = true;
        this.requestCode = requestCode;
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /**
     * The function will be called onBackPressed.
     * @return true if the implement class want to handle onBackPrssed itself.
     */
    public boolean handleBackPressed() {
        return false;
    }

    public void onActivated() {
    }

    /**
     * Milliseconds of the last recorded activity. It starts at 0, so the first check sees a large
     * gap.
     */
    long lastActiveTime = 0;
    private int requestCode;
    private boolean requestCodeSet;
    private LockController lockController;

    /**
     * Always moves lastActiveTime to now, even when returning false. Two calls within 200 ms,
     * therefore, make the second return false.
     */
    boolean shouldRequirePassword() {
        long lastActiveTime = this.lastActiveTime;
        this.lastActiveTime = System.currentTimeMillis();
        return (this.lastActiveTime - lastActiveTime) > 200 && lockController != null && lockController.isLocked();
    }

    public void onResume() {
        // requestCodeSet is checked first, so shouldRequirePassword and its timestamp update run
        // only for views with a request code.
        if (requestCodeSet && shouldRequirePassword()) {
            if (BrowserModeUtil.isLockAvailable()) {
                if (this instanceof SecurityPrivacySettingView) {
                    setVisibility(GONE);
                } else {
                    setWindowTransparent(0.0f);
                }
                // Started with this view's requestCode, so the result comes back through
                // ToolkitActivity to the top view and matches its code.
                Intent intent = new Intent(getContext(), AppLockCheckPasswordHostActivity.class);
                ((Activity) getContext()).startActivityForResult(intent, requestCode);
            }
        }
    }

    public void onNavigateBack() {
        Activity activity = ((Activity) getContext());
        setTitle(activity);
    }

    abstract public void setTitle(Activity activity);

    /**
     * Called by ToolkitActivity right after the view is pushed and titled.
     */
    public void setUp() {
    }

    /**
     * An alpha of 0 hides the whole activity window; the keep-screen-on flag added here is not
     * removed when alpha is restored.
     */
    protected void setWindowTransparent(float alpha) {
        Window window = ((Activity)getContext()).getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // This adds FLAG_KEEP_SCREEN_ON to the existing window flags.
        lp.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        lp.alpha = alpha;
        window.setAttributes(lp);
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }
}
