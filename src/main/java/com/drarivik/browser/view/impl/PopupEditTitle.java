/*
 * Runs a title bar inflated from k_popup_title: its left button toggles between select all and
 * select none, and a tap on any other view with this listener reports onEditCancelled. The
 * allSelected flag is changed only by setSelectAllBottonText, and it picks both the label and the
 * listener call a tap makes. The owner must call it after each selection change to keep the two in
 * step.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;

/**
 * Title bar of a list in edit mode: a select-all button that turns into select-none once every
 * item is selected, and a done button that leaves edit mode.
 */
public class PopupEditTitle extends RelativeLayout implements View.OnClickListener {

    public interface OnEditChangeListener {
        /** Select every item. */
        void enableDragging();

        /** Select none. */
        void disableDragging();

        void onEditCancelled();
    }

    private final Button selectAllButton;
    private boolean allSelected;
    private OnEditChangeListener listener;

    public PopupEditTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.k_popup_title, this, true);
        selectAllButton = (Button) findViewById(R.id.left_button);
        selectAllButton.setOnClickListener(this);
        findViewById(R.id.right_button).setOnClickListener(this);
        // Starts in the select-all state, so the first tap calls enableDragging.
        setSelectAllBottonText(false);
    }

    public void setOnEditChangeListener(OnEditChangeListener listener) {
        this.listener = listener;
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setSelectAllBottonText(boolean allSelected) {
        this.allSelected = allSelected;
        selectAllButton.setText(allSelected ? R.string.s_general_select_none : R.string.s_general_select_all);
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }
        if (v == selectAllButton) {
            // When allSelected is true the label reads select none, so the tap calls
            // disableDragging; the flag is not changed here.
            if (allSelected) {
                listener.disableDragging();
            } else {
                listener.enableDragging();
            }
        } else {
            listener.onEditCancelled();
        }
    }
}
