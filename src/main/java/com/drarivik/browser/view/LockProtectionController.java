/*
 * Coordinates a lock icon in a title bar with an inline tip panel about lock protection. Tapping
 * the icon, or the panel's positive button, runs the caller's action; the negative button only
 * closes the panel. refreshTip decides from preferences whether to open the panel: the per-key
 * flag, the global hints switch, and a gap of more than 24 hours since the last showing. Opening
 * the panel sets the key's flag, which blocks later showings while it stays set. The icon's arrow
 * is shown only while the panel is open.
 */
package com.drarivik.browser.view;

import android.view.View;

import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.utils.BrowserModeUtil;

public class LockProtectionController{
    /**
     * Callback for the protected action, run on an icon tap or on a positive answer in the panel.
     */
    public interface OnClickListener{
        void onAction();
    }

    private LockTitleIcon titleIcon;
    private LockProtectionDialog protectionDialog;
    private OnClickListener clickListener;
    private String lockKey;

    /**
     * The icon and dialog must be non-null because setupListeners uses them at once; a null
     * clickListener is simply skipped.
     */
    public LockProtectionController(String key, LockTitleIcon titleIcon, LockProtectionDialog dialog, OnClickListener clickListener) {
        this.titleIcon = titleIcon;
        this.protectionDialog = dialog;
        this.clickListener = clickListener;
        this.lockKey = key;
        setupListeners();
    }

    private void setupListeners() {
        // After construction the icon is visible with its arrow hidden, the state used whenever no
        // panel is open.
        titleIcon.setVisibility(View.VISIBLE);
        titleIcon.setArrowVisibility(View.INVISIBLE);
        titleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    clickListener.onAction();
                }
            }
        });

        protectionDialog.setOnButtonClickListener(new LockProtectionDialog.OnButtonClickListener() {
            @Override
            public void onPositiveClick() {
                // The arrow is hidden before the panel closes, so it never points at a closed
                // panel.
                titleIcon.setArrowVisibility(View.INVISIBLE);
                hideDialog();
                if (clickListener != null) {
                    clickListener.onAction();
                }
            }

            @Override
            public void onNegativeClick() {
                titleIcon.setArrowVisibility(View.INVISIBLE);
                hideDialog();
            }
        });
    }
    private void showDialog(){
        protectionDialog.setVisibility(View.VISIBLE);
    }
    private void hideDialog(){
        if (protectionDialog.getVisibility() == View.VISIBLE) {
            protectionDialog.setVisibility(View.GONE);
        }
    }
    /**
     * Returns true only when this key's tip has not been shown, hints are enabled, and more than
     * 86,400,000 ms (24 hours) have passed since the stored time. For example, a time stored 23
     * hours ago yields false. The stored time has no key, so showing one key's tip also delays the
     * others.
     */
    private boolean shouldShowTip() {
        if (!PrefSettingsModel.getInstance().getPrefBool(lockKey, false) && PrefSettingsModel.getInstance().isShowLockModeHints()) {
            long lastShowTime = PrefSettingsModel.getInstance().getLockProtectionWizardTime();
            if (System.currentTimeMillis() - lastShowTime > 24 * 60 * 60 * 1000) {
                return true;
            }
        }
        return false;
    }

    public void hideAll() {
        titleIcon.setVisibility(View.GONE);
        protectionDialog.setVisibility(View.GONE);
    }
    /**
     * While the panel is closed, any visibility change on the icon also hides its arrow.
     */
    public void setTitleVisibility(int visibility) {
        titleIcon.setVisibility(visibility);
        if (protectionDialog.getVisibility() != View.VISIBLE) {
            titleIcon.setArrowVisibility(View.INVISIBLE);
        }
    }
    /**
     * Does nothing when the panel is already closed.
     */
    public void hideTip() {
        if (protectionDialog.getVisibility() == View.VISIBLE) {
            titleIcon.setArrowVisibility(View.INVISIBLE);
            hideDialog();
        }
    }

    public void refreshTip() {
        if (BrowserModeUtil.isIncognitoMode()) {
            // In incognito mode the icon and panel are both hidden, and no preference is read or
            // written.
            hideAll();
        } else {
            if (shouldShowTip() && protectionDialog.getVisibility() != View.VISIBLE) {
                titleIcon.setArrowVisibility(View.VISIBLE);
                showDialog();
                // The flag and time are recorded when the tip is shown, not when it is answered,
                // so an unanswered tip still counts as seen.
                PrefSettingsModel.getInstance().setPrefBool(lockKey, true);
                PrefSettingsModel.getInstance().saveLockProtectionWizardTime(System.currentTimeMillis());
            } else if (protectionDialog.getVisibility() != View.VISIBLE) {
                // hide tip balloon when we want to show the tip balloon but
                // should not
                titleIcon.setArrowVisibility(View.INVISIBLE);
            }
        }
    }

}
