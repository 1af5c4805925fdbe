/*
 * An inflated panel with a positive and a negative button that forwards their taps to one
 * listener. Both buttons share a single click handler that switches on view id. The listener can
 * be set or replaced at any time, and taps before it is set are dropped.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.armorfly.premium.R;

public class LockProtectionDialog extends RelativeLayout {

    private Button negativeButton;
    private Button positiveButton;
    /**
     * Null until setOnButtonClickListener is called; the handler checks it on every tap.
     */
    private OnButtonClickListener buttonClickListener = null;

    public LockProtectionDialog(Context context) {
        super(context);
        initViews(context);
    }

    public LockProtectionDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LockProtectionDialog(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }


    private void initViews(Context context) {
        inflate(context, R.layout.lock_protection_dialog, this);
        negativeButton = (Button) findViewById(R.id.negative_button);
        positiveButton = (Button) findViewById(R.id.positive_button);

        // Field initializers run after super() returns and before the constructor body, so
        // buttonClickHandler is already assigned here even though it is declared below.
        negativeButton.setOnClickListener(buttonClickHandler);
        positiveButton.setOnClickListener(buttonClickHandler);
    }


    private View.OnClickListener buttonClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The ids from the inflated layout pick which callback fires; clicks from any other id
            // are ignored.
            switch (view.getId()){
                case R.id.negative_button:
                    if (buttonClickListener != null) {
                        buttonClickListener.onNegativeClick();
                    }
                    break;
                case R.id.positive_button:
                    if (buttonClickListener != null) {
                        buttonClickListener.onPositiveClick();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * A hidden button receives no taps, so hiding it also silences its callback.
     */
    public void setNegativeButtonVisibility(int visibility) {
        negativeButton.setVisibility(visibility);
    }
    public void setOnButtonClickListener(OnButtonClickListener listener) {
        buttonClickListener = listener;
    }
    public void setPositiveButtonVisibility(int visibility) {
        positiveButton.setVisibility(visibility);
    }

    /**
     * LockProtectionController closes the panel on both callbacks and runs its action only on the
     * positive one.
     */
    public interface OnButtonClickListener{
        void onPositiveClick();
        void onNegativeClick();
    }
}
