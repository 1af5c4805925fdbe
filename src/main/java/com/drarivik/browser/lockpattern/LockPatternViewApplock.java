/*
 * Gives the lock pattern view a light colour scheme by swapping in its own colour and drawable
 * resource ids.
 */
package com.drarivik.browser.lockpattern;

import android.content.Context;
import android.util.AttributeSet;

import com.armorfly.premium.R;

public class LockPatternViewApplock extends LockPatternView {
    
    

    public LockPatternViewApplock(Context context) {
        super(context);
    }

    public LockPatternViewApplock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void initResources() {
        // super runs first so that these assignments replace whatever the base class set for the
        // same fields; each field receives an R resource id, not a resolved colour or drawable.
        super.initResources();
        applockPathColor = R.color.intl_lockpattern_applock_pattern_path_light;
        redPathColor = R.color.intl_lockpattern_pattern_path_red_light;
        defaultCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_default_holo_light;
        touchedCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_touched_holo_light;
        redPointAreaDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_point_area_red_holo;
        redCellDrawable = R.drawable.intl_lockpattern_applock_btn_code_lock_red_holo_light;
        indicatorBackgroundDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_backgorund_holo;
        greenPointAreaDrawable = R.drawable.intl_lockpattern_applock_indicator_code_lock_point_area_green_holo;
    }
}
