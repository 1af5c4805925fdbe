/*
 * A bottom-anchored overlay window that shows a copied URL with an open area and a close area. The
 * constructor inflates the layout, adds the view to the WindowManager, starts the auto-hide timer
 * and registers a home-key receiver; setData then supplies the URL and marks the view as showing.
 * hide is the single teardown path: it removes the window and unregisters the receiver. It is
 * reached from the timer, outside touches, the home key, any key event and both click areas. Each
 * path except opening reports its own label after hiding.
 */
package com.drarivik.browser.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import com.drarivik.browser.model.impl.manager.UserBehaviorLogManager;
import com.drarivik.browser.screen.BrowserActivity;
import com.drarivik.browser.utils.DeviceUtils;

/**
 * 复制链接后显示在底部的浮窗,用于打开该链接的view
 *
 */
public class QuickOpenView extends FrameLayout implements View.OnClickListener {

	private WindowManager windowManager;
	private View rootView;
	private ImageView leftIcon, closeIcon;
	private TextView clipText;
	private RelativeLayout clipLayout, leftLayout, rightLayout, centralLayout;
	private String url;
	private boolean showing;

	private int bottomPadding = 0; // closeIcon的顶部留白,只计算一次

	public QuickOpenView(Context context) {
		super(context);
		initViews();
	}

	/**
	 * 控件添加到WM,并监听HOME键,更新UI等
	 */
	private void initViews() {
		windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();
		// An overlay window type, which is why ClipboardWatcher checks overlay permission before
		// building this view.
		wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		// Touches outside the window pass through to whatever is behind it and are also reported
		// here as ACTION_OUTSIDE, which the touch listener uses to dismiss the overlay.
		wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		wmParams.format = PixelFormat.RGBA_8888;
		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wmParams.gravity = Gravity.BOTTOM;
		// Inflating with this as the root attaches the layout and returns this view, so rootView
		// is the view added to the window manager.
		rootView = LayoutInflater.from(mContext).inflate(
				R.layout.layout_quick_open, this);
		// If adding the window fails with SecurityException, the view is never attached. hide then
		// throws IllegalArgumentException when it removes the view, and catches it.
		try {
		    windowManager.addView(this, wmParams);
		}
		catch(SecurityException e){
		    e.printStackTrace();
        }
		rootView.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View p_v, MotionEvent p_event) {
                switch (p_event.getAction()) {
                    case MotionEvent.ACTION_UP :
                        resetTimeout();
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        hide();
                        reportDismiss();
                        break;
                }
                // Returning false leaves the event for the click listeners, so a tap on either
                // area still counts as a click.
                return false;
            }
        });
		rootView.setFocusable(true);
		leftIcon = (ImageView) rootView.findViewById(R.id.img_left);
		clipText = (TextView) rootView.findViewById(R.id.clip_content);
		closeIcon = (ImageView) rootView.findViewById(R.id.img_close);
		clipLayout = (RelativeLayout) rootView
				.findViewById(R.id.layout_clip_board);
		// The timer starts at construction; its delay is the stored copy-to-open duration, which
		// sendMessageDelayed takes in milliseconds.
		timeoutHandler = new TimeoutHandler();
		Message msg = timeoutHandler.obtainMessage(1);
		int duration = PrefSettingsModel.getInstance().getCopyToOpenDuration();
		timeoutHandler.sendMessageDelayed(msg, duration);

		// home key
        IntentFilter homeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        mContext.registerReceiver(homeKeyReceiver, homeFilter);

        leftLayout = (RelativeLayout) rootView.findViewById(R.id.layout_left_child);
        leftLayout.setOnClickListener(this);
        rightLayout = (RelativeLayout) rootView.findViewById(R.id.layout_right_child);
        rightLayout.setOnClickListener(this);
        centralLayout = (RelativeLayout) rootView.findViewById(R.id.layout_central_child);
	}

	private void openUrl() {
		Intent intent = new Intent(mContext, BrowserActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("key_open_url_from", 10);
		mContext.startActivity(intent);
		DeviceUtils.notifyUrlOpened(mContext);
		UserBehaviorLogManager.reportWithLabel("110", "0", "0"); // 点击打开
	}

	public void hide() {
		// The showing guard makes a second call do nothing; otherwise unregisterReceiver would be
		// called twice and throw.
		if (rootView != null && windowManager != null && showing) {
            try {
                windowManager.removeView(rootView);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
			showing = false;
			mContext.unregisterReceiver(homeKeyReceiver);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public void resetTimeout() {
		// Drops the pending timer before posting a new one, so at most one hide is scheduled and
		// each touch release restarts the full duration.
		timeoutHandler.removeMessages(1);
		Message msg = timeoutHandler.obtainMessage(1);
		int duration = PrefSettingsModel.getInstance().getCopyToOpenDuration();
		timeoutHandler.sendMessageDelayed(msg, duration);
	}

	private final BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {

		final String SYSTEM_DIALOG_REASON_KEY = "reason";
		final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

		@Override
		public void onReceive(Context p_context, Intent p_intent) {
			String action = p_intent.getAction();
			// Only the home-key reason hides the overlay; other reasons for closing system dialogs
			// are ignored.
			if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
				String reason = p_intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
				if (reason != null) {
					if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
						hide();
						reportDismiss();
					}
				}
			}
		}
	};

	private TimeoutHandler timeoutHandler;

	protected void reportDismiss() {
		UserBehaviorLogManager.reportWithLabel("110", "0", "2");
    }

	class TimeoutHandler extends Handler {
		@Override
		public void handleMessage(Message p_msg) {
			switch (p_msg.what) {
			case 1: // 打开URL计时器
				if (showing) {
					hide();
					UserBehaviorLogManager.reportWithLabel("110", "0", "3"); // 超时隐藏复制到打开浮窗
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Any key, including back, dismisses the overlay before the event continues to the
		// superclass.
		hide();
		reportDismiss();
		return super.dispatchKeyEvent(event);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.layout_right_child:
            hide();
            UserBehaviorLogManager.reportWithLabel("110", "0", "1"); //点击close关闭
            break;
        case R.id.layout_left_child:
            // The URL is opened before hiding, and this path logs its own open label instead of a
            // dismiss label.
            openUrl();
            hide();
            break;
        default:
            break;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Once nonzero, the value is kept. For example, a central top of 10, a left icon of 48 and
        // a close icon of 24 give a top padding of 34.
        if (bottomPadding == 0) {
            bottomPadding = centralLayout.getTop() + leftIcon.getHeight() - closeIcon.getHeight();
        }
        closeIcon.setPadding(closeIcon.getPaddingLeft(), bottomPadding, closeIcon.getPaddingRight(), 0);
        // Re-ellipsized on every layout so that the URL fits the text view's current width, cut at
        // the end.
        CharSequence ellipsizeText = TextUtils.ellipsize(url, clipText.getPaint(), clipText.getWidth(), TextUtils.TruncateAt.END);
        clipText.setText(ellipsizeText.toString());
    }

    public void setData(String p_url) {
        url = p_url;
        // requestLayout makes onLayout run again and fit the new URL into the text view.
        requestLayout();
        clipLayout.setVisibility(View.VISIBLE);
        showing = true;
    }
}
