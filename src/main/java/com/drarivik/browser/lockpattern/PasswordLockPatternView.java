/*
 * Lock pattern view that sets displayMode to 0 once the base constructor has run.
 */
package com.drarivik.browser.lockpattern;

import android.content.Context;
import android.util.AttributeSet;

public class PasswordLockPatternView extends LockPatternView {
    
    public PasswordLockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        displayMode = 0;
    }
}
