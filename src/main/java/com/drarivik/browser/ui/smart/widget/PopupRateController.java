/*
 * Keeps the context, prompt type and optional click listener for a rating prompt, and builds a new
 * RateDialog from them each time showDialog is called. As written, shouldShow returns false on
 * every call.
 */
package com.drarivik.browser.ui.smart.widget;

import android.content.Context;

public class PopupRateController {
    public interface RateButtonClickListener {
        public void onRateButtonClick();
    }

    private final int threshold = 20;
    private Context context;
    private RateDialog.RatePromptType promptType;
    private RateButtonClickListener clickListener;

    /**
     * Leaves clickListener null, so RateDialog skips the listener call in its close branch.
     */
    public PopupRateController (Context context, RateDialog.RatePromptType promptType){
        this.promptType = promptType;
        this.context = context;
    }

    public PopupRateController (Context context, RateDialog.RatePromptType promptType, RateButtonClickListener clickListener) {
        this.promptType = promptType;
        this.context = context;
        this.clickListener = clickListener;
    }

    public boolean shouldShow () {
        return false;
    }

    public void showDialog () {
        RateDialog rd = new RateDialog(context, promptType, clickListener);
        rd.show();
    }
}
