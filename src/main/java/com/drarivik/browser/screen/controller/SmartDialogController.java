/*
 * Adapts BaseDownloadDialog as dialog type 18, whose only reaction is to forward the index from
 * onChecked to a SmartDialogControllerListener; prepare, onResult and onDialogCanceled do nothing.
 */
package com.drarivik.browser.screen.controller;

import android.content.Context;
import android.content.DialogInterface;

import com.drarivik.download_refactor.dialog.BaseDownloadDialog;

public class SmartDialogController extends BaseDownloadDialog {

    private SmartDialogControllerListener listener = null;

    public interface SmartDialogControllerListener {
        void onItemSelected(int index);
    }

    public SmartDialogController(Context ctx, SmartDialogControllerListener l) {
        listener = l;
        context = ctx;
        dialogType = 18;
    }

    @Override
    public void prepare() {}

    @Override
    public void onResult(int which, String result) {}

    @Override
    public void onChecked(int which, boolean[] checked) {
        // The checked array is ignored, and a null listener drops the event.
        if(listener != null){
            listener.onItemSelected(which);
        }
    }

    @Override
    public void onDialogCanceled(DialogInterface dialog) {}

}
