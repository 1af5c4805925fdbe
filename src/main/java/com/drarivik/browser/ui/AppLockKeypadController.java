/*
 * Drives a ten-key PIN pad. Each key view is bound to a digit, in a shuffled order when a
 * preference asks for it, and typed digits collect in an inner display of up to ten indicator
 * dots. After every key the input is compared with the set password. Outcomes go through a
 * Handler: a mismatch or overflow shows error dots and posts a reset one second later, and a match
 * shows success dots and posts a clear 100 ms later that notifies the listener. Messages 3 and 4
 * form a replay loop that moves a marker over the key for each character of a KeyPress text, then
 * presses and clicks that key.
 */
package com.drarivik.browser.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.armorfly.premium.R;
import com.drarivik.browser.LockScreenTheme;
import com.drarivik.browser.model.impl.PrefSettingsModel;
import ks.cm.antivirus.common.utils.FontUtils;
import com.drarivik.debug.DebugLog;

import java.util.ArrayList;
import java.util.Random;

public class AppLockKeypadController {
	public enum KeypadStyle {
		LockScreen, Setting,
	}

	private View rootView;
	private KeypadDisplay display;
	private OnNumberInputListener listener = null;
	private boolean resetPending = false;
	private boolean inputEnabled = true;
	private String password;
	private boolean keepDisplayed = false;
	private View displayHost;

	private ArrayList<Integer> digitOrder = new ArrayList<Integer>();
	private KeypadStyle style;

	private String emptyHint = null;
	private TextView hintView;

	private int[] keyLocation;

	private ObjectAnimator showAnimator;
	private ObjectAnimator hideAnimator;

	private Drawable background;

	// 1: reset after error, 2: reset after success, 3: highlight next key, 4: release key
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Error reset: clearing resetPending and re-enabling input makes the next key start a
			// fresh entry, and updateHint may swap the dots back for the empty hint.
			case 1:
				display.reset();
				resetPending = false;
				inputEnabled = true;
				updateHint();
				break;
			// Success clear: input was disabled when the match happened and is re-enabled only
			// here, so keys tapped during the 100 ms pause are ignored.
			case 2:
				display.reset();
				resetPending = false;
				inputEnabled = true;
				if (listener != null) {
					listener.onInputCleared();
				}
				break;
			case 3: {
				KeyPress kp = (KeyPress) msg.obj;
				int nNumber;
				// The current character becomes a digit by subtracting '0', so '7' gives 7; an
				// empty text gives -1 and nothing is highlighted.
				if (!TextUtils.isEmpty(kp.text)) {
					char c = kp.text.charAt(kp.charIndex);
					nNumber = c - '0';
				} else {
					nNumber = -1;
				}
				if (nNumber != -1) {
					highlightKey(nNumber, kp);
				}
				break;
			}
			case 4: {

				// Ends the press started by scheduleRelease and sends the key through the same
				// click listener as a real tap, so it enters whatever digit that key slot carries.
				KeyPress kp = (KeyPress) msg.obj;
				final View keyView = rootView.findViewById(kp.keyId);
				if (keyView != null) {
					keyView.setPressed(false);
					clickListener.onClick(keyView);
				}

				if (kp.keyView != null) {
					kp.keyView.setAlpha(0);
				}

				// Advances only while the next index stays inside both the text and the password
				// length. For example, text "1234" with a four-digit password replays indices 0 to
				// 3 and then stops. fadeOutKey then posts message 3 for the next character.
				if (!TextUtils.isEmpty(kp.text)
						&& kp.charIndex < kp.text.length() - 1
						&& kp.charIndex < password.length() - 1) {
					kp.charIndex++;
					fadeOutKey(kp);
				}

				break;
			}
			}

			super.handleMessage(msg);
		}
	};

	/**
	 * State of one replayed sequence passed through messages 3 and 4: the text and current
	 * character index, the key id last resolved, an optional marker view, and offsets subtracted
	 * from the key's screen position to place that marker.
	 */
	static class KeyPress {
		int keyId;
		String text;
		int charIndex;
		View keyView;
		int offsetX;
		int offsetY;
	}

	/**
	 * Adds the ripple on ACTION_DOWN only; returning false leaves the event to the view, so click
	 * and long-click handling still run.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				final RelativeLayout rlcontainer = (RelativeLayout) v;
				showRipple(rlcontainer);
			}
			return false;
		}
	};

	/**
	 * Key slot n enters digitOrder.get(n), which is the same digit setupKey printed on that slot,
	 * so a shuffled layout still enters the digit the user sees.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.applock_keypad_1:
				onDigitPressed(String.valueOf(digitOrder.get(1)));
				break;
			case R.id.applock_keypad_2:
				onDigitPressed(String.valueOf(digitOrder.get(2)));
				break;
			case R.id.applock_keypad_3:
				onDigitPressed(String.valueOf(digitOrder.get(3)));
				break;
			case R.id.applock_keypad_4:
				onDigitPressed(String.valueOf(digitOrder.get(4)));
				break;
			case R.id.applock_keypad_5:
				onDigitPressed(String.valueOf(digitOrder.get(5)));
				break;
			case R.id.applock_keypad_6:
				onDigitPressed(String.valueOf(digitOrder.get(6)));
				break;
			case R.id.applock_keypad_7:
				onDigitPressed(String.valueOf(digitOrder.get(7)));
				break;
			case R.id.applock_keypad_8:
				onDigitPressed(String.valueOf(digitOrder.get(8)));
				break;
			case R.id.applock_keypad_9:
				onDigitPressed(String.valueOf(digitOrder.get(9)));
				break;
			case R.id.applock_keypad_0:
				onDigitPressed(String.valueOf(digitOrder.get(0)));
				break;
			case R.id.applock_keypad_delete_layout:
				onDeletePressed();
				break;
			}
		}
	};

	/**
	 * Clears the whole entry; returning false lets the view still deliver a click on release,
	 * which reaches onDeletePressed with empty input, where deleteDigit does nothing.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			final int id = v.getId();
			if (id == R.id.applock_keypad_delete_layout) {
				clearInput();
			}
			return false;
		}
	};

	/**
	 * Passes the standard display view as the host, so updateHint later toggles that view, while
	 * the surrounding host container is made visible here.
	 */
	public AppLockKeypadController(View root, KeypadStyle style) {
		this(root, root.findViewById(R.id.applock_keypad_display), style);

		root.findViewById(R.id.applock_keypad_display_host).setVisibility(
				View.VISIBLE);
	}

	public AppLockKeypadController(View root, View displayHost, KeypadStyle style) {
		this.rootView = root;
		this.displayHost = displayHost;
		this.style = style;

		// The hint view is optional; when it is absent, updateHint does nothing.
		final View hint = rootView.findViewById(R.id.hint_text);
		if (hint == null) {
			this.hintView = null;
		} else {
			this.hintView = (TextView) hint;
		}

		// Must run before any input method, since it creates the display that they all
		// dereference.
		refreshKeys();

		if (style == KeypadStyle.Setting) {
			// setBackgroundColor keeps only the low 24 bits of this value and forces the alpha to
			// 0x33.
			this.setBackgroundColor(0x338CBFFF);
		}
	}

	/**
	 * Expects a RelativeLayout whose child 0 is the digit text and child 1 the letter line; a
	 * theme color, when present, overrides the style color for both.
	 */
	private void setupKey(int viewId, int digit) {
		RelativeLayout key = (RelativeLayout) rootView.findViewById(viewId);
		key.setClickable(true);
		key.setOnClickListener(clickListener);
		key.setOnTouchListener(touchListener);

		TextView number = (TextView) (key.getChildAt(0));
		number.setText(String.valueOf(digit));
		int keyColor = getKeyTextColor();
		if(theme != null){
			keyColor = theme.getColor();
		}
		Typeface tf = FontUtils.getTypeface(0);
		number.setTypeface(tf);
		number.setTextColor(keyColor);

		TextView letter = (TextView) (key.getChildAt(1));
		letter.setText(getLettersFor(digit));
		letter.setTextColor(keyColor);
	}

	/**
	 * Resolves the key whose id carries the digit and records it in kp. With a marker view it
	 * slides the marker onto the key before pressing; without one it presses at once.
	 */
	private void highlightKey(int val, final KeyPress kp) {
		int id = R.id.applock_keypad_0;

		switch (val) {
		case 0:
			id = R.id.applock_keypad_0;
			break;
		case 1:
			id = R.id.applock_keypad_1;
			break;
		case 2:
			id = R.id.applock_keypad_2;
			break;
		case 3:
			id = R.id.applock_keypad_3;
			break;
		case 4:
			id = R.id.applock_keypad_4;
			break;
		case 5:
			id = R.id.applock_keypad_5;
			break;
		case 6:
			id = R.id.applock_keypad_6;
			break;
		case 7:
			id = R.id.applock_keypad_7;
			break;
		case 8:
			id = R.id.applock_keypad_8;
			break;
		case 9:
			id = R.id.applock_keypad_9;
			break;
		}

		final int keyId = id;
		kp.keyId = id;
		final View keyView = rootView.findViewById(keyId);

		if (keyView != null) {

			if (kp.keyView != null) {
				if (keyLocation == null) {
					keyLocation = new int[2];
				}

				if (kp.charIndex == 0) {
					kp.keyView.setAlpha(1);
				}

				keyView.getLocationOnScreen(keyLocation);

				// The marker is centred horizontally and starts half a key height below the key
				// centre, then slides up to the centre. For example, a key at screen y 500, height
				// 120, with offsetY 100 gives y = 500 - 100 + 60 + 60 = 520, animated to 460.
				int keyHalfHeight = keyView.getHeight() / 2;
				int x = keyLocation[0] - kp.offsetX + keyView.getWidth() / 2;
				int y = keyLocation[1] - kp.offsetY + keyView.getHeight() / 2
						+ keyHalfHeight;
				kp.keyView.setTranslationX(x);
				kp.keyView.setTranslationY(y);
				kp.keyView.setAlpha(1);
				showAnimator = ObjectAnimator.ofFloat(kp.keyView,
						"translationY", y - keyHalfHeight);

				// The press is scheduled only once the slide ends, so the key reacts after the
				// marker arrives.
				showAnimator.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						scheduleRelease(keyView, kp);
						showAnimator.removeAllListeners();
						showAnimator = null;
					}
				});
				showAnimator.setDuration(150);
				showAnimator.start();
			} else {
				scheduleRelease(keyView, kp);
			}
		}
	}

	/**
	 * Holds the pressed look for 200 ms before message 4 releases and clicks the key.
	 */
	private void scheduleRelease(View key, final KeyPress kp) {
		key.setPressed(true);

		handler.sendMessageDelayed(handler.obtainMessage(4, kp), 200);
	}

	/**
	 * Overlays a full-size image on the touched key and fades it to transparent over 250 ms,
	 * removing the overlay when the animation ends.
	 */
	private void showRipple(final RelativeLayout rlcontainer) {
		final ImageView imgRipple = new ImageView(rootView.getContext());
		final Drawable ripple = rootView.getContext().getResources()
				.getDrawable(R.drawable.blue_hexgon);
		imgRipple.setImageDrawable(ripple);
		imgRipple.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		rlcontainer.addView(imgRipple, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));

		ObjectAnimator anim = ObjectAnimator.ofFloat(imgRipple, "alpha", 0.0f);
		anim.setDuration(250);
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				rlcontainer.removeView(imgRipple);
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});
		anim.start();
	}

	/**
	 * Fades the marker out over 200 ms, then posts message 3 so the key for the already advanced
	 * character index is highlighted.
	 */
	private void fadeOutKey(final KeyPress kp) {
		hideAnimator = ObjectAnimator.ofFloat(kp.keyView, "alpha", 1, 0);
		hideAnimator.addListener(new AnimatorListenerAdapter() {

			@Override
			public void onAnimationEnd(android.animation.Animator animation) {
				handler.sendMessageDelayed(handler.obtainMessage(3, kp), 0);
				hideAnimator.removeAllListeners();
				hideAnimator = null;
			}
		});
		hideAnimator.setDuration(200);
		hideAnimator.start();
	}

	/**
	 * Builds a permutation of 0 to 9 by rejection sampling: each draw repeats until it hits an
	 * unused digit, so the last slot needs ten draws on average.
	 */
	private void shuffleDigits(boolean enable) {
		digitOrder.clear();
		if (enable) {
			Random random = new Random();
			for (int idx = 0; idx < 10; ++idx) {
				int index = 0;
				do {
					index = random.nextInt(10);
				} while (digitOrder.contains(index));

				digitOrder.add(index);
			}
		} else {
			for (int idx = 0; idx < 10; ++idx) {
				digitOrder.add(idx);
			}
		}
	}

	/**
	 * Returns phone-keypad letters; 0, 1 and any other value get a single space.
	 */
	private String getLettersFor(int digit) {
		switch (digit) {
		case 0:
			return " ";
		case 1:
			return " ";
		case 2:
			return "A B C";
		case 3:
			return "D E F";
		case 4:
			return "G H I";
		case 5:
			return "J K L";
		case 6:
			return "M N O";
		case 7:
			return "P Q R S";
		case 8:
			return "T U V";
		case 9:
			return "W X Y Z";
		default:
			return " ";
		}
	}

	private void onDigitPressed(String digit) {
		if (inputEnabled) {
			// A key tapped during the error pause cancels the pending reset and starts a fresh
			// entry with this key.
			if (resetPending) {
				handler.removeMessages(1);

				display.reset();
				resetPending = false;
			}

			// With ten digits already typed, the new digit is dropped and an error is shown. This
			// is reached only when the password is null or longer than ten, since otherwise a
			// mismatch at the password's length sets resetPending first.
			if (display.getInput().length() >= 10) {
				display.showError();

				handler.sendEmptyMessageDelayed(1, 1000);

				if (listener != null) {
					listener.onInputFull();
				}
				resetPending = true;
				return;
			}

			display.appendDigit(digit);

			if (DebugLog.enabled)
				DebugLog.log("AppLock.Keypad", "NUMBER=" + display.getInput());

			// Exact match: success dots are shown and input is disabled until message 2 clears it.
			if (display.getInput().equals(password)) {
				display.showSuccess();
				handler.sendEmptyMessageDelayed(2, 100);
				inputEnabled = false;
			} else {

				// Input as long as the password but different counts as a mismatch; for example,
				// password 1234 and input 1235. Unless keepDisplayed is set, message 1 resets it
				// after one second.
				if (password != null
						&& password.length() <= display.getInput().length()) {
					display.showError();
					if (!keepDisplayed) {
						handler.sendEmptyMessageDelayed(1, 1000);
					}
					resetPending = true;

					if (listener != null) {
						listener.onPasswordMismatch(password, display.getInput());
					}

					if (password.length() == 1) {
						updateHint();
					}
				} else {
					// Still a prefix: the listener receives the partial input.
					if (listener != null) {
						listener.onInputChanged(display.getInput());
					}

					updateHint();
				}
			}
		}
	}

	/**
	 * Key slot i is labelled with digitOrder.get(i), and a new KeypadDisplay replaces any earlier
	 * one, so typed input starts empty.
	 */
	private void refreshKeys() {
		if (PrefSettingsModel.getInstance().isApplockUseRandomKeypad()) {
			shuffleDigits(true);
		} else {
			shuffleDigits(false);
		}

		setupKey(R.id.applock_keypad_0, digitOrder.get(0));
		setupKey(R.id.applock_keypad_1, digitOrder.get(1));
		setupKey(R.id.applock_keypad_2, digitOrder.get(2));
		setupKey(R.id.applock_keypad_3, digitOrder.get(3));
		setupKey(R.id.applock_keypad_4, digitOrder.get(4));
		setupKey(R.id.applock_keypad_5, digitOrder.get(5));
		setupKey(R.id.applock_keypad_6, digitOrder.get(6));
		setupKey(R.id.applock_keypad_7, digitOrder.get(7));
		setupKey(R.id.applock_keypad_8, digitOrder.get(8));
		setupKey(R.id.applock_keypad_9, digitOrder.get(9));
		setupDeleteKey(R.id.applock_keypad_delete_layout);

		display = new KeypadDisplay(displayHost, style);

		if(hintView != null && theme != null) hintView.setTextColor(theme.color);
	}

	/**
	 * Like the digit keys, but also long-clickable so a long press can clear the entry.
	 */
	private void setupDeleteKey(int viewId) {
		RelativeLayout key = (RelativeLayout) rootView.findViewById(viewId);
		key.setClickable(true);
		key.setOnClickListener(clickListener);
		key.setOnTouchListener(touchListener);
		key.setLongClickable(true);
		key.setOnLongClickListener(longClickListener);

		int textColor = getDeleteTextColor();
		if (theme != null)
			textColor = theme.getColor();
		TextView deleteView = ((TextView) rootView
				.findViewById(R.id.applock_keypad_delete_number));
		deleteView.setTextColor(textColor);
	}

	/**
	 * Holds the typed string and one indicator dot per character: dot k becomes visible when digit
	 * k+1 arrives and hides again when that digit is deleted.
	 */
	private class KeypadDisplay {
		final static int maxCapacity = 10;
		private ArrayList<ImageView> indicators = new ArrayList<ImageView>();
		private String input = "";
		private View view;
		private KeypadStyle style;

		public KeypadDisplay(View view, KeypadStyle style) {
			this.view = view;
			this.style = style;

			addIndicators();
		}

		/**
		 * Each indicator starts hidden with the normal image, or the theme's normal drawable when
		 * a theme is set.
		 */
		private void addIndicator(int id) {
			final ImageView indicator = (ImageView) view.findViewById(id);
			if (indicator != null) {
				if(theme == null){
					indicator.setImageResource(defaultIndicatorRes());
				}else{
					indicator.setImageDrawable(theme.normalBackground);
				}
				indicator.setVisibility(View.GONE);
				indicators.add(indicator);
			}
		}

		private void addIndicators() {
			addIndicator(R.id.applock_keypad_display_1);
			addIndicator(R.id.applock_keypad_display_2);
			addIndicator(R.id.applock_keypad_display_3);
			addIndicator(R.id.applock_keypad_display_4);
			addIndicator(R.id.applock_keypad_display_5);
			addIndicator(R.id.applock_keypad_display_6);
			addIndicator(R.id.applock_keypad_display_7);
			addIndicator(R.id.applock_keypad_display_8);
			addIndicator(R.id.applock_keypad_display_9);
			addIndicator(R.id.applock_keypad_display_10);
		}

		private int defaultIndicatorRes() {
			return R.drawable.intl_applock_keypad_indicator_ok;
		}

		private int errorIndicatorRes() {
			return R.drawable.intl_applock_keypad_indicator_error;
		}

		private int successIndicatorRes() {
			return R.drawable.intl_applock_keypad_indicator_ok;
		}

		/**
		 * Reveals the dot for the newest digit; for example, an input of length 3 shows index 2.
		 */
		private void showLastIndicator() {
			if (input.length() > 0 && input.length() <= maxCapacity) {
				indicators.get(input.length() - 1).setVisibility(View.VISIBLE);
			}
		}

		/**
		 * After trimming, the new length equals the old last index, which is the dot to hide.
		 */
		public synchronized void deleteDigit() {
			if (input.length() == 0) {
				return;
			}

			input = input.substring(0, input.length() - 1);
			indicators.get(input.length()).setVisibility(View.GONE);
		}

		/**
		 * At capacity the digit is dropped and the dots stay as they are.
		 */
		public synchronized void appendDigit(String digit) {
			if (input.length() < maxCapacity) {
				input = input.concat(digit);
			} else {
				return;
			}

			showLastIndicator();
		}

		public String getInput() {
			return input;
		}

		/**
		 * Hides every dot and restores the normal image, undoing showError or showSuccess.
		 */
		public void reset() {
			input = "";
			for (View view : indicators) {
				view.setVisibility(View.GONE);
			}
			for (ImageView imageView : indicators) {
				if (theme == null) {
					imageView.setImageResource(defaultIndicatorRes());
					imageView.clearColorFilter();
				}else{
					imageView.setImageDrawable(theme.normalBackground);
				}

			}
		}

		/**
		 * Swaps the image on every dot, hidden ones too, which is why reset restores them all.
		 */
		public void showError() {
			for (ImageView imageView : indicators) {
				if (theme == null) {
					imageView.setImageResource(errorIndicatorRes());
					imageView.clearColorFilter();
				} else {
					imageView.setImageDrawable(theme.errorBackground);
				}

			}
		}

		public void showSuccess() {
			for (ImageView imageView : indicators) {

				if (theme == null) {
					imageView.setImageResource(successIndicatorRes());
				} else {
					imageView.setImageDrawable(theme.pressedBackground);
				}

			}
		}
	}

	/**
	 * During an error pause, delete clears the whole entry instead of one digit; otherwise it
	 * drops the last digit and reports the shorter input.
	 */
	private void onDeletePressed() {
		if (inputEnabled) {
			if (resetPending) {
				handler.removeMessages(1);

				display.reset();
				resetPending = false;

				updateHint();
			} else {
				display.deleteDigit();

				if (DebugLog.enabled)
					DebugLog.log("AppLock.Keypad", "NUMBER=" + display.getInput());

				if (listener != null) {
					listener.onInputChanged(display.getInput());
				}

				updateHint();
			}
		}
	}

	private int getKeyTextColor() {
		switch (style) {
		case LockScreen:
			return 0xFFFFFFFF;
		default:
			return 0xFF999999;
		}
	}

	private int getDeleteTextColor() {
		switch (style) {
		case LockScreen:
			return 0xb3ffffff;
		default:
			return 0xb3999999;
		}
	}

	/**
	 * With an empty entry and a non-null emptyHint the hint replaces the dots; in every other case
	 * the dots are shown and the hint hidden.
	 */
	private void updateHint() {
		if (hintView != null) {
			if (display.getInput().length() == 0 && emptyHint != null) {
				hintView.setText(emptyHint);
				hintView.setVisibility(View.VISIBLE);
				displayHost.setVisibility(View.GONE);
			} else {
				hintView.setVisibility(View.GONE);
				displayHost.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Clears without touching resetPending, pending messages or the listener, so a queued message
	 * 1 still fires later and resets again.
	 */
	public void clearInput() {
		display.reset();
		updateHint();
	}

	/**
	 * When the theme is enabled, its padding value replaces the given color. Because & binds
	 * tighter than |, the low 24 bits are kept and the alpha is forced to 0x33; for example,
	 * 0xFF123456 becomes 0x33123456.
	 */
	public void setBackgroundColor(int color) {
		int thColor = color;
		if (theme != null && theme.isEnabled())
			thColor = theme.getPadding();

		GradientDrawable drawable = new GradientDrawable();
		drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
		drawable.setColor(0x33000000 | thColor & 0xFFFFFF);
		drawable.setSize(400, 400);
		background = drawable;
	}

	/**
	 * onInputCleared follows a successful match, onInputChanged follows partial edits and deletes,
	 * onPasswordMismatch receives the expected and typed values, and onInputFull fires when a
	 * digit comes after ten are typed.
	 */
	public static interface OnNumberInputListener {
		void onInputCleared();

		void onInputChanged(String input);

		void onPasswordMismatch(String password, String input);

		void onInputFull();
	}

	public void setInputListener(OnNumberInputListener l) {
		listener = l;
	}

	/**
	 * Checked on every digit; with a null password no match or mismatch is ever signalled, and the
	 * entry grows until it is full.
	 */
	public void setPassword(String pass) {
		password = pass;
	}

	public String getInput() {
		return display.getInput();
	}

	/**
	 * Read at call time by the display's reset, error and success methods, so setting it later
	 * changes those dot images, while key colors are fixed when the keys are set up.
	 */
	LockScreenTheme.ThemeStyle theme = null;
}
