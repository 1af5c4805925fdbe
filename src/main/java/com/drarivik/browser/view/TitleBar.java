/*
 * Builds a title bar by inflating a shared layout into this RelativeLayout and keeping references
 * to its title, action text, icon action items, back area and center frame. Styled attributes set
 * the back label, the title, the right action text (hidden when empty) and an optional layout for
 * the center frame. Callers reach the child views through the getters to attach listeners or
 * change them, and they toggle the red badge points by id.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.view.IconFontTextView;

public class TitleBar extends RelativeLayout {
	private TextView titleView;
	private IconFontTextView firstActionItem;
	private IconFontTextView secondActionItem;
	private TextView actionView;
	private LinearLayout backActionView;
	private FrameLayout centerView;

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	private void initView(Context context, AttributeSet attrs) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the layout and returns this view, so the lookups
		// that follow search the title bar itself.
		View titleBarView = inflater.inflate(R.layout.common_title_bar, this);
		View firstActionPoint = titleBarView
				.findViewById(R.id.common_title_bar_right_first_action_point);
		if (firstActionPoint != null) {
			// A failure to apply the badge drawable is ignored, and the point keeps what the
			// layout gave it.
			try {
				firstActionPoint.setBackgroundResource(R.drawable.red_point);
			} catch (Exception e) {
			}
		}
		titleView = (TextView) titleBarView
				.findViewById(R.id.common_title_bar_left_title);
		firstActionItem = (IconFontTextView) titleBarView
				.findViewById(R.id.common_title_bar_right_first_action_item);
		secondActionItem = (IconFontTextView) titleBarView
				.findViewById(R.id.common_title_bar_right_second_action_item);
		actionView = (TextView) titleBarView
				.findViewById(R.id.common_title_bar_right_action_text);
		backActionView = (LinearLayout) titleBarView
				.findViewById(R.id.common_title_bar_left_action);
		centerView = (FrameLayout) titleBarView
				.findViewById(R.id.common_title_bar_center_root);
		
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TitleBar);
		// The finally block recycles the TypedArray even when applying an attribute throws.
		try {
			String back_text = a.getString(4);
			// The back label keeps its layout text unless the attribute is non-empty.
			if (!TextUtils.isEmpty(back_text)) {
				((TextView) titleBarView
						.findViewById(R.id.common_title_bar_left_back))
						.setText(back_text);
			}

			String title_text = a.getString(1);
			// Set even when the attribute is absent, which leaves the title empty.
			titleView.setText(title_text);
			String action_text = a.getString(2);
			// An empty or missing action text hides the view, so it takes no room in the bar.
			if (TextUtils.isEmpty(action_text)) {
				actionView.setVisibility(View.GONE);
			} else {
				actionView.setVisibility(View.VISIBLE);
				actionView.setText(action_text);
			}
			// 0 means no center layout was given, and the frame is then hidden.
			int centerId = a.getResourceId(3, 0);
			if (centerId == 0) {
				centerView.setVisibility(View.GONE);
			} else {
				// Inflation errors are logged and the frame is hidden; otherwise it is made visible.
				try {
					inflater.inflate(centerId, centerView);
					centerView.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Log.e("TitleBar", "Failed to inflate center layout", e);
					centerView.setVisibility(View.GONE);
				}
			}
		} finally {
			a.recycle();
		}
	}

	public TextView getActionView() {
		return this.actionView;
	}

	public View getBackActionView() {
		return this.backActionView;
	}

	public FrameLayout getCenterView() {
		return this.centerView;
	}

	public View getFirstActionView() {
		return firstActionItem;
	}

	public View getSecondActionView() {
		return secondActionItem;
	}

	public View getTitleView() {
		return this.titleView;
	}

	public void setActionRedPointVisibility(int visibility) {
		// Badge points are not cached; each setter looks its view up by id and takes View.VISIBLE,
		// INVISIBLE or GONE.
		View rightActionPointView = findViewById(R.id.common_title_bar_right_action_point);
		rightActionPointView.setVisibility(visibility);
	}

	public void setFirstActionItemVisibility(int visibility) {
		firstActionItem.setVisibility(visibility);
	}
	
	public void setFirstActionRedPointVisibility(int visibility) {
		View rightActionPointView = findViewById(R.id.common_title_bar_right_first_action_point);
		rightActionPointView.setVisibility(visibility);
	}
	
	public void setSecondActionRedPointVisibility(int visibility) {
		View rightActionPointView = findViewById(R.id.common_title_bar_right_second_action_point);
		rightActionPointView.setVisibility(visibility);
	}

}
