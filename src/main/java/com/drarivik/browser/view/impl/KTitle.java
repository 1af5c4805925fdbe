/*
 * Inflates the title bar layout into itself, keeps the title text view and sends back-button
 * clicks to onClick. Each action slot is found by id when its getter is called and is left to the
 * calling screen to show and wire.
 */
package com.drarivik.browser.view.impl;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

/**
 * Title bar of the toolkit and app-lock screens: a back button and the title on the left, and
 * action slots on the right that each screen shows and wires itself (all hidden at first). The
 * back button tells the listener, then goes back in the activity.
 */
public class KTitle extends RelativeLayout implements View.OnClickListener {

    public interface OnClickBackListener {
        void onClickBack();
    }

    /**
     * Looked up once in the constructor; both setTitle forms write straight to it.
     */
    private TextView titleView;
    private OnClickBackListener onClickBackListener;

    public KTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.k_title_bar, this, true);
        titleView = (TextView) findViewById(R.id.k_title_text);
        findViewById(R.id.k_title_back).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The listener cannot stop the back press: it runs first and the activity goes back
        // anyway.
        if (onClickBackListener != null) {
            onClickBackListener.onClickBack();
        }
        // When the context is not an Activity, such as a wrapper around one, only the listener
        // runs.
        if (getContext() instanceof Activity) {
            ((Activity) getContext()).onBackPressed();
        }
    }

    public void setOnClickBack(OnClickBackListener listener) {
        onClickBackListener = listener;
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public TextView getTitleLayoutView() {
        return titleView;
    }

    /**
     * Each getter searches the view tree again on every call; findViewById gives null when the
     * layout lacks the id.
     */
    public IconFontTextView getActionEdit() {
        return (IconFontTextView) findViewById(R.id.action_edit);
    }

    public LinearLayout getActionEditLayout() {
        return (LinearLayout) findViewById(R.id.action_edit_layout);
    }

    public IconFontTextView getActionLeft() {
        return (IconFontTextView) findViewById(R.id.action_left);
    }

    public LinearLayout getActionLeftLayout() {
        return (LinearLayout) findViewById(R.id.action_left_layout);
    }

    public IconFontTextView getActionRight() {
        return (IconFontTextView) findViewById(R.id.action_right);
    }

    public TextView getActionRightText() {
        return (TextView) findViewById(R.id.action_right_text);
    }

    public LinearLayout getActionRightLayout() {
        return (LinearLayout) findViewById(R.id.action_right_layout);
    }

    public RelativeLayout getMoreLayout() {
        return (RelativeLayout) findViewById(R.id.bookmark_view_more_layout);
    }

    public RelativeLayout getCustomizeUrlLayout() {
        return (RelativeLayout) findViewById(R.id.action_view_customize_layout);
    }
}
