/*
 * Handles a back-button click by running the question controller's back hook and then finishing
 * the activity.
 */
package com.drarivik.browser.ui;

import android.view.View;

class SafeQuestionBackClickListener implements View.OnClickListener {
    AppLockSafeQuestionActivity activity;

    @Override
    public void onClick(View v) {
        // The activity field must be assigned before a click arrives.
        if (activity.questionController != null)
            activity.questionController.onBackKey();
        activity.finish();
    }
}
