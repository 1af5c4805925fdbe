/*
 * Shows a strip of shortcut keys just above the soft keyboard for an AddressInputEditText. Text
 * keys insert their label at the cursor or over the selection, and two keys move the cursor left
 * or right. The edit text reports keyboard changes through onKeyboardShown and onKeyboardHidden,
 * which set two flags. A global layout listener added on attach calls layoutSelf and
 * updateLayoutIfNeeded, which place the strip from the window's visible frame and fade it with a
 * show or a hide animator; each animator's end callback clears its flag. setTargetEditText must
 * run before the first layout pass, because the listener reads the target directly.
 */
package com.drarivik.browser.view;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.stats.SearchPageStats;
import com.drarivik.browser.utils.Logger;
import com.drarivik.browser.utils.OrientationHelper;

import org.chromium.base.ApiCompatibilityUtils;

public class AddressInputHelper extends LinearLayout implements
		Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, View.OnClickListener,
		AddressInputEditText.OnKeyBoardVisibleListener {
	/**
	 * Set by onKeyboardHidden, by onGlobalLayout and after a hide animation is started; cleared by
	 * onKeyboardShown and when showAnimator ends.
	 */
	boolean keyboardShowing = false;
	/**
	 * Set by onKeyboardShown and cleared by onKeyboardHidden or when hideAnimator ends; while this
	 * or keyboardShowing is set, updateLayoutIfNeeded positions the strip.
	 */
	boolean keyboardHidden = false;
	/**
	 * True when the last layoutSelf call gave a positive width and height, and false after a
	 * collapse to zero size.
	 */
	boolean fitsLayout = true;
	/**
	 * Gap in pixels between the visible frame bottom and the strip; the same value is used in the
	 * collapse test in layoutSelf, so both stay consistent.
	 */
	public int bottomOffset = 0;
	private TextView helper1TextView, helper2TextView, helper3TextView,
			helper5TextView, helper8TextView;
	private RelativeLayout helper6Layout, helper7Layout;
	/**
	 * Milliseconds for both animators; it is read only in onFinishInflate, so changing it
	 * afterwards has no effect.
	 */
	int animationDuration = 500;
	ObjectAnimator showAnimator;
	ObjectAnimator hideAnimator;
	/**
	 * Created in onFinishInflate and refilled on every layout pass, so layout code must not run
	 * before inflation.
	 */
	Rect windowVisibleFrame;
	/**
	 * Screen position of the parent; index 1 turns screen y values into parent-relative y values
	 * for layout().
	 */
	int[] parentLocation = new int[2];

	public AddressInputHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Direction 1 moves one character left and 2 one character right; other values and moves past
	 * either end do nothing. Only the selection start is used, so a range collapses, e.g. a
	 * selection 3..6 moved left becomes the cursor at 2.
	 */
	private void moveCursor(int direction) {
		int selectionStart = targetEditText.getSelectionStart();
		if (direction == 1 && selectionStart > 0) {
			targetEditText.setSelection(selectionStart - 1);
		} else if (direction == 2 && selectionStart < targetEditText.length()) {
			targetEditText.setSelection(selectionStart + 1);
		}
	}

	/**
	 * A label ending in "." is treated as a prefix and one starting with "." as a suffix, and the
	 * dot is dropped when the text beside the cursor already has one. For example, "abc." with the
	 * cursor at the end plus ".com" inserts only "com", giving "abc.com". Nothing happens without
	 * a target.
	 */
	private void insertHelperText(TextView helperTextView) {
		if (targetEditText == null) {
			return;
		}
		String insertText = helperTextView.getText().toString();
		boolean prefix = insertText.endsWith(".");
		boolean suffix = insertText.startsWith(".");
		int action = 0;
		// A label that both starts and ends with "." counts as a prefix, because this test comes
		// first.
		if (prefix) {
			action = 1;
		} else if (suffix) {
			action = 2;
		}
		int inputCursorStart = targetEditText.getSelectionStart();
		int inputCursorEnd = targetEditText.getSelectionEnd();
		String text = targetEditText.getText().toString();
		String pre = text.substring(0, inputCursorStart);
		String post = text.substring(inputCursorEnd);

		// avoid doubling the dot next to the cursor
		if (pre.endsWith(".") && action == 2) {
			insertText = insertText.substring(1);
		} else if (post.startsWith(".") && action == 1) {
			insertText = insertText.substring(0, insertText.length() - 1);
		}
		if (inputCursorStart == inputCursorEnd) {
			targetEditText.getText().insert(inputCursorStart, insertText);
		} else if (inputCursorStart < inputCursorEnd) {
			synchronized (this) {
				targetEditText.getText().replace(inputCursorStart,
						inputCursorEnd, insertText);
				int start = targetEditText.getSelectionStart();
				int last = targetEditText.getText().length();
				// If text remains after the inserted label, everything from the end of the label
				// to the end of the text is selected; otherwise the cursor goes right after the
				// label.
				if (start < last) {
					targetEditText.setSelection(inputCursorStart
							+ insertText.length(), last);
				} else {
					targetEditText.setSelection(inputCursorStart
							+ insertText.length());
				}
			}
		}
	}

	/**
	 * Landscape always collapses the strip. With neither flag set it only collapses an already
	 * empty layout. With a flag set but focus elsewhere it collapses. Otherwise the bottom edge is
	 * aligned to the visible frame, e.g. visible bottom 1200, height 100, offset 0, parent at y 0
	 * gives top 1100 and bottom 1200.
	 */
	public void updateLayoutIfNeeded() {

		if (OrientationHelper.getInstance().isLandscape(mContext)) {
			layoutSelf(0, 0, 0, 0);
			return;
		}
		Logger.log("keyboard", "updateLayoutIfNeeded");
		if (keyboardHidden || keyboardShowing) {
            if(((Activity)getContext()).getCurrentFocus() != targetEditText) {
                layoutSelf(0, 0, 0, 0);
                return;
            }
		} else {
			Logger.log("keyboard", "\u65e0\u6548updateLayoutIfNeeded");
			if (!fitsLayout) {
				layoutSelf(0, 0, 0, 0);
			}
			return;
		}

		// The visible frame excludes the area covered by the soft keyboard, so its bottom is where
		// the keyboard begins.
		getWindowVisibleDisplayFrame(windowVisibleFrame);
		((View) getParent()).getLocationOnScreen(parentLocation);

		int screenHeight = getRootView().getHeight();

		int height = getMeasuredHeight();

		// place the helper right above the visible window bottom (the keyboard)
		int left = windowVisibleFrame.left;
		// Subtracting the parent's screen y converts the screen coordinate into the
		// parent-relative one that layout() expects.
		int top = windowVisibleFrame.bottom - height - bottomOffset
				- parentLocation[1];
		int right = windowVisibleFrame.right;
		int bottom = top + height;

		setVisibility(View.VISIBLE);

		Logger.log("keyboard", "rect.bottom=" + windowVisibleFrame.bottom
				+ "screenHeight" + screenHeight);

		// A visible bottom equal to the root height means nothing covers the bottom of the window.
		if (keyboardHidden && windowVisibleFrame.bottom == screenHeight) {
			if (hideAnimator.isRunning()) {
				hideAnimator.cancel();
				// cancel() also calls onAnimationEnd, which clears keyboardHidden, so the flag is
				// set again here.
				keyboardHidden = true;
			}
			hideAnimator.start();
			keyboardShowing = true;
		} else {
			if (keyboardShowing && !showAnimator.isRunning()) {
				showAnimator.start();
			}
		}

		// layoutSelf may still collapse these bounds when they touch the bottom of the root view.
		layoutSelf(left, top, right, bottom);

		Logger.log("keyboard", "left" + left + "top" + top + "right" + right
				+ "bottom" + bottom);

	}

	/**
	 * Calls layout() directly instead of going through the parent. Bounds whose bottom equals the
	 * root height minus offset and parent y become zero, e.g. root 1920, offset 0, parent at 0 and
	 * b 1920. fitsLayout then records whether the result has any area.
	 */
	public void layoutSelf(int l, int t, int r, int b) {

		Logger.log("keyboard", "layoutSelfleft" + l + "top" + t + "right" + r
				+ "bottom" + b);

		int screenHeight = getRootView().getHeight();

		((View) getParent()).getLocationOnScreen(parentLocation);

		// a bottom edge at the very bottom of the parent means no keyboard: collapse
		if (b == screenHeight - bottomOffset - parentLocation[1]) {
			l = r = t = b = 0;

			Logger.log("keyboard", "layoutSelf" + " bottom=" + b
					+ "\u88ab\u5f3a\u5236\u8bbe\u7f6e\u62100");
		}

		layout(l, t, r, b);

		if (r - l > 0 && b - t > 0) {
			fitsLayout = true;
		} else {
			fitsLayout = false;
		}
	}

	@Override
	public void onKeyboardShown(View editText) {
		// The next updateLayoutIfNeeded with a full-height visible frame runs hideAnimator because
		// of this flag.
		keyboardHidden = true;
		keyboardShowing = false;

		Logger.log("keyboard", "onHide");
	}

	@Override
	public void onKeyboardHidden(View editText) {
		// With this flag set, the next positioned layout pass starts showAnimator if it is not
		// already running.
		keyboardShowing = true;
		keyboardHidden = false;
		Logger.log("keyboard", "onShow");
	}

	public void setNightModeStyle(int theme) {
	}

	private AddressInputEditText targetEditText;

	/**
	 * The argument must be non-null, since it is dereferenced to register this view as its
	 * keyboard listener.
	 */
	public void setTargetEditText(AddressInputEditText targetEditText) {
		this.targetEditText = targetEditText;
		targetEditText.setOnKeyBoardVisibleListener(this);
	}

	public AddressInputEditText getTargetEditText() {
		return targetEditText;
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// Clearing the flag stops later passes from starting the animation again until the next
		// keyboard callback.
		if (animation == hideAnimator) {
			keyboardHidden = false;
			Logger.log("keyboard", "onAnimationEnd-hide");
		}
		if (animation == showAnimator) {
			keyboardShowing = false;

			Logger.log("keyboard", "onAnimationEnd-show");
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {
		if (animation == hideAnimator) {
			Logger.log("keyboard", "animation-start-hide");
		}
		if (animation == showAnimator) {
			Logger.log("keyboard", "animation-start-show");
		}
	}

	/**
	 * Each animator cancels the other while it runs, so only one drives alpha. The animated value
	 * is read through its string form.
	 */
	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		if (animation == showAnimator) {
			if (hideAnimator.isRunning()) {
				hideAnimator.cancel();
			}
			setAlpha(Float.valueOf(animation.getAnimatedValue().toString()));
		} else if (animation == hideAnimator) {
			if (showAnimator.isRunning()) {
				showAnimator.cancel();
			}
			setAlpha(Float.valueOf(animation.getAnimatedValue().toString()));
		}
	}

	private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

	/**
	 * The listener is created once and added on every attach; onDetachedFromWindow removes it.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (globalLayoutListener == null) {
			globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					Logger.log("keyboard", "onGlobalLayout");
					if (OrientationHelper.getInstance().isLandscape(mContext)) {
						layoutSelf(0, 0, 0, 0);
						return;
					}
					// The keyboard is up but the strip has no size, so the flag lets
					// updateLayoutIfNeeded below lay it out and fade it in.
					if (targetEditText.keyBoardShowing && !fitsLayout) {
						keyboardShowing = true;
					}
					// The same formula as updateLayoutIfNeeded moves the strip with the new
					// keyboard edge.
					if (targetEditText.keyBoardShowing && fitsLayout) {
						getWindowVisibleDisplayFrame(windowVisibleFrame);
						((View) getParent())
								.getLocationOnScreen(parentLocation);
						int height = getMeasuredHeight();
						int left = windowVisibleFrame.left;
						int top = windowVisibleFrame.bottom - height
								- bottomOffset - parentLocation[1];
						int right = windowVisibleFrame.right;
						int bottom = top + height;
						layoutSelf(left, top, right, bottom);
					}

					if (!targetEditText.keyBoardShowing && fitsLayout) {

						Logger.log("keyboard",
								"onGlobalLayout- layoutSelf(0, 0, 0, 0)");
						layoutSelf(0, 0, 0, 0);
					}

					// This runs after every branch, so it can override the layout made just above.
					updateLayoutIfNeeded();
				}
			};
		}
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@Override
	public void onClick(View v) {
		// The ids for keys 6 and 7 belong to RelativeLayouts and move the cursor; the other ids
		// insert text. Every click is reported with code 12, including ids that match no case.
		switch (v.getId()) {
		case R.id.input_helper1_tv:
			insertHelperText(helper1TextView);
			break;
		case R.id.input_helper2_tv:
			insertHelperText(helper2TextView);
			break;
		case R.id.input_helper3_tv:
			insertHelperText(helper3TextView);
			break;
		case R.id.input_helper5_tv:
			insertHelperText(helper5TextView);
			break;
		case R.id.input_helper8_tv:
			insertHelperText(helper8TextView);
			break;
		case R.id.input_helper6_tv:
			moveCursor(1);
			break;
		case R.id.input_helper7_tv:
			moveCursor(2);
			break;
		}
		SearchPageStats.reportSearchPage(getContext(), 12);
	}

	@Override
	protected void onDetachedFromWindow() {
		ApiCompatibilityUtils.removeOnGlobalLayoutListener(this,
				globalLayoutListener);
		super.onDetachedFromWindow();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		helper1TextView = (TextView) findViewById(R.id.input_helper1_tv);
		helper2TextView = (TextView) findViewById(R.id.input_helper2_tv);
		helper3TextView = (TextView) findViewById(R.id.input_helper3_tv);
		helper5TextView = (TextView) findViewById(R.id.input_helper5_tv);
		helper8TextView = (TextView) findViewById(R.id.input_helper8_tv);
		helper6Layout = (RelativeLayout) findViewById(R.id.input_helper6_tv);
		helper7Layout = (RelativeLayout) findViewById(R.id.input_helper7_tv);

		helper1TextView.setOnClickListener(this);
		helper2TextView.setOnClickListener(this);
		helper3TextView.setOnClickListener(this);
		helper5TextView.setOnClickListener(this);
		helper8TextView.setOnClickListener(this);
		helper6Layout.setOnClickListener(this);
		helper7Layout.setOnClickListener(this);

		// Both animators share these keyframes in opposite order: hide fades alpha from 1 to 0 and
		// show from 0 to 1, each with a decelerate curve.
		Keyframe frame1 = Keyframe.ofFloat(0f, 1f);
		Keyframe frame2 = Keyframe.ofFloat(1f, 0f);

		hideAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofKeyframe("alpha", frame1, frame2));

		hideAnimator.addUpdateListener(this);
		hideAnimator.setDuration(animationDuration);
		hideAnimator.setInterpolator(new DecelerateInterpolator());

		showAnimator = ObjectAnimator.ofPropertyValuesHolder(this,
				PropertyValuesHolder.ofKeyframe("alpha", frame2, frame1));
		showAnimator.addUpdateListener(this);
		showAnimator.setDuration(animationDuration);
		showAnimator.setInterpolator(new DecelerateInterpolator());
		showAnimator.addListener(this);
		hideAnimator.addListener(this);

		windowVisibleFrame = new Rect();
	}
}
