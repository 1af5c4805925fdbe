/*
 * A bottom download prompt that shows a file name and size with confirm and cancel buttons;
 * because it is inflated from XML, its child views are bound in onFinishInflate. Showing, hiding,
 * a click on either button and a delayed timeout each change the view's visibility and notify one
 * static visibility callback shared by all instances. A confirm click also calls the per-instance
 * confirm listener. setLayoutGoneAfterTimers arms a handler message that hides the popup only if
 * it is still visible when the message arrives.
 */
package com.drarivik.toolkit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.stats.WindowStats;
import com.drarivik.browser.utils.ScreenMetrics;

public class DownloadPopup extends FrameLayout implements View.OnClickListener{
    /**
     * Implemented by the owner to act on the confirm button; onClick calls it only after the popup
     * is hidden and onDismiss has fired.
     */
    public static interface OnConfirmClickListener {
        public void onConfirm();
    }

    /**
     * onShow and onHide come from setIsVisibility, onTimeout from the delayed handler message, and
     * onDismiss from a click on either button.
     */
    public static interface DownloadPopupVisibilityCallback {
		public void onShow();
		public void onHide();
        public void onTimeout();
        public void onDismiss();
	}

    private OnConfirmClickListener mConfirmListener;
    private TextView mNameText;
    private TextView mSizeText;
    private RelativeLayout mConfirmButton;
    private RelativeLayout mCancelButton;
    /**
     * Static, so the most recently registered callback applies to every popup instance and
     * outlives any single one.
     */
    private static DownloadPopupVisibilityCallback mCallback = null;

	public DownloadPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DownloadPopup(Context context) {
		super(context);
	}

	/**
	 * Needs the inflated children, so it runs from onFinishInflate; it also starts the view
	 * shifted 50dp down.
	 */
	private void initialViews(){
		mNameText = (TextView)findViewById(R.id.name_text);
		mSizeText = (TextView)findViewById(R.id.size_text);
		mConfirmButton = (RelativeLayout)findViewById(R.id.confirm_button);
		mCancelButton = (RelativeLayout)findViewById(R.id.cancel_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		setTranslationY(ScreenMetrics.dpToPx(50.0F));
	}

	public static void setDownloadPopupVisibilityCallback(DownloadPopupVisibilityCallback callback) {
		mCallback = callback;
	}
	
	public void onClick(View v) {
		// Any click hides the popup and fires onDismiss before the switch checks which button was
		// pressed.
		setVisibility(View.GONE);
		if (mCallback != null) {
			mCallback.onDismiss();
		}
		switch (v.getId()) {
		case R.id.confirm_button:
			if (mConfirmListener != null) {
                mConfirmListener.onConfirm();
            }
		    WindowStats.reportWindow(1, 4, 1);
			break;
		case R.id.cancel_button:
			WindowStats.reportWindow(1, 3, 1);
			break;
		}
	}
	
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialViews();
	}
	
	public void setFileName(String name) {
		mNameText.setText(name);
	}
	
	public void setFileSize(String size) {
		mSizeText.setText(size);
	}
	
	public void setIsVisibility(boolean isShow) {
		if (isShow) {
			if (mCallback != null) {
				mCallback.onShow();
			}
			setVisibility(View.VISIBLE);
            WindowStats.reportWindow(1, 1, 1);
		} else {
			if (mCallback != null) {
				mCallback.onHide();
			}
			setVisibility(View.GONE);
		}
	}
	
	public void setLayoutGoneAfterTimers(long time){
		// Removing pending message 0 restarts the countdown, so only the latest delay counts:
		// calling with 3000 and then 5000 hides the popup 5000 ms after the second call.
		mHandler.removeMessages(0);
		mHandler.sendEmptyMessageDelayed(0, time);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// If a click or setIsVisibility(false) already hid the popup, the timeout callback and
			// the report are skipped.
			if (getVisibility() == View.VISIBLE) {
				if (mCallback != null) {
                    mCallback.onTimeout();
                }
				setVisibility(View.GONE);
                WindowStats.reportWindow(1, 5, 1);
			}
		}
	};

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        mConfirmListener = listener;
    }
}
