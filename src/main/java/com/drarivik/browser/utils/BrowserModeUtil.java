package com.drarivik.browser.utils;

import android.content.res.Resources;

import com.drarivik.browser.lockpattern.LockPatternUtils;
import com.drarivik.browser.model.impl.PrefSettingsModel;

/**
 * The browser's two modes, read where the callers need them.
 * <p>The lock: the user has set an app-lock password (a pattern or a passcode). While it is set,
 * the files, album and downloads are kept hidden (private/vault) and the screens ask for it; the
 * "protect with a lock" tips and lock icons are hidden, and the set-password entries show instead
 * of change/remove.
 * <p>Private browsing: the incognito setting. It keeps history, most-visited and bookmark
 * suggestions out of sight.
 */
public class BrowserModeUtil {

    private static boolean isLockSet() {
        return LockPatternUtils.hasSavedPattern() || PrefSettingsModel.getInstance().isApplockPasscodeEnabled();
    }

    private static boolean isIncognito() {
        return PrefSettingsModel.getInstance().isIncognitoMode();
    }

    public static boolean isAppLockEnabled() {
        return isLockSet();
    }

    public static boolean isLockPasswordSet() {
        return isLockSet();
    }

    public static boolean hasAppLockPassword() {
        return isLockSet();
    }

    public static boolean isLocked() {
        return isLockSet();
    }

    public static boolean isLockEnabled() {
        return isLockSet();
    }

    public static boolean isLockAvailable() {
        return isLockSet();
    }

    public static boolean isModeEnabled() {
        return isLockSet();
    }

    public static boolean isCurrentMode() {
        return isLockSet();
    }

    /** True while a lock is set: the lock tip and the "set a lock" icon are not offered then. */
    public static boolean isLockDisabled() {
        return isLockSet();
    }

    public static boolean shouldHideLock() {
        return isLockSet();
    }

    public static boolean isLimitedMode() {
        return isLockSet();
    }

    /** With a lock set, the lock-protection tips are removed (LockProtectionController). */
    public static boolean isIncognitoMode() {
        return isLockSet();
    }

    /** Files and album folders take their hidden form while a lock is set. */
    public static boolean isPrivateMode() {
        return isLockSet();
    }

    public static boolean isVaultMode() {
        return isLockSet();
    }

    public static boolean isPrivateBrowsingMode() {
        return isIncognito();
    }

    public static boolean shouldHideSuggestions() {
        return isIncognito();
    }

    public static boolean hidesBookmarks() {
        return isIncognito();
    }

    public static boolean isNormalMode() {
        return !isIncognito();
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
