/*
 * Shows a bar, hidden at first, whose two child views from the popup_edit_foot layout pass taps to
 * an OnEditChangeListener: the move view calls startSelectFolder and the delete view calls
 * deleteSelected. The owner shows or hides the bar and sets each view's enabled state as the
 * selection changes.
 */
package com.drarivik.browser.view.impl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.armorfly.premium.R;

/**
 * Bar at the foot of a list in edit mode, with a move button and a delete button; each is enabled
 * only while something is selected.
 */
public class PopupEditFoot extends LinearLayout implements View.OnClickListener {

    public interface OnEditChangeListener {
        void startSelectFolder();

        void deleteSelected();
    }

    private final View moveLayout;
    private final View clearLayout;
    private OnEditChangeListener listener;

    public PopupEditFoot(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.popup_edit_foot, this, true);
        moveLayout = findViewById(R.id.popup_edit_move);
        clearLayout = findViewById(R.id.popup_edit_delete);
        moveLayout.setOnClickListener(this);
        clearLayout.setOnClickListener(this);
        // Starts hidden, so show must be called before the bar appears.
        setVisibility(GONE);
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

    public void setMoveLayoutEnable(boolean enabled) {
        moveLayout.setEnabled(enabled);
    }

    public void setClearnLayoutEnable(boolean enabled) {
        clearLayout.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Taps that come before a listener is set are ignored.
        if (listener == null) {
            return;
        }
        // An identity check against the two stored views picks the action, and a view that is
        // neither of them does nothing.
        if (v == moveLayout) {
            listener.startSelectFolder();
        } else if (v == clearLayout) {
            listener.deleteSelected();
        }
    }
}
