/*
 * AlertDialog subclass that ignores the back key and search requests. When registered as a
 * listener, it stores the checked state of checkbox1 in a one-element array.
 */
package com.drarivik.browser.ui.smart.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CompoundButton;

import com.armorfly.premium.R;

public class SmartAlertDialog extends AlertDialog implements CompoundButton.OnCheckedChangeListener {

    private boolean[] checkedStates = new boolean[1];

    public interface KSmartBlackDialogListener {

    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.checkbox1:
                checkedStates[0] = isChecked;
                break;
        }
    }

    /**
     * Protected, so instances come only from subclasses or this package.
     */
    protected SmartAlertDialog(Context context) {
        super(context);
    }
}
