/*
 * Returns the color resource id for the lock screen background.
 */
package com.drarivik.browser.utils;

import com.armorfly.premium.R;

/**
 * 锁屏背景色
 */
public class LockScreenColors {
    
    public static int getLockBgColor() {
        return R.color.setting_security_lock_bg;
    }
 
}
