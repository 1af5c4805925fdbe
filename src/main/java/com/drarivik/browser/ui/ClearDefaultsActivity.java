/*
 * Shows a full-screen demo in which a hand image taps a clear button and then a clear-back button,
 * repeating until the user taps the got-it view or presses back. launchDelayed opens the activity
 * 300 ms after it is called. onCreate sets a fade transition and calls initViews, which binds the
 * views and starts the animation loop. Two end listeners hand control back and forth between two
 * pairs of animators, and each fires a synthetic tap through moniclick. The destroyed flag, set in
 * onDestroy, stops the hand-off at the next end callback. Opening, back and got-it each report a
 * different code to SearchEngineHelper.
 */
package com.drarivik.browser.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;
import com.balysv.materialripple.MaterialRippleLayout;
import com.drarivik.toolkit.SearchEngineHelper;

public class ClearDefaultsActivity extends Activity implements View.OnClickListener {

	private View gotItButton;
	private ScrollView scrollView;
	private RelativeLayout animBackground;
	private MaterialRippleLayout clearButton;
	private MaterialRippleLayout clearBackButton;
	/**
	 * Lets the very first start of handYAnimator keep the hand's X as laid out, while later starts
	 * put X back to 0.
	 */
	private boolean firstFrame = true;
	/**
	 * Read by both end listeners, so once onDestroy sets it the loop starts no further animators.
	 */
	private boolean destroyed;
	private ImageView handImage;

	private void initViews() {
		setContentView(R.layout.clear_defaults_layout);
		scrollView = (ScrollView) findViewById(R.id.clear_scroll);
		// Swallow all touches so the user cannot scroll the demo
		scrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		gotItButton = findViewById(R.id.got_it);
		gotItButton.setOnClickListener(this);

		animBackground = (RelativeLayout) findViewById(R.id.clear_anim_bg);
		handImage = (ImageView) findViewById(R.id.iv_hand);
		clearButton = (MaterialRippleLayout) findViewById(R.id.clear_btn);
		clearBackButton = (MaterialRippleLayout) findViewById(R.id.clear_back);

		// Raises the hand above its siblings so it is drawn over the buttons it taps.
		animBackground.bringChildToFront(handImage);

		startAnimations();
	}

	/**
	 * The Handler binds to the calling thread's Looper, so this must run on a thread that has one,
	 * such as the main thread.
	 */
	public static void launchDelayed(final Context context) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent newPopup = new Intent(context,
						ClearDefaultsActivity.class);
				context.startActivity(newPopup);
			}
		}, 300);
	}

	// Two animation pairs that restart each other in an endless loop
	private void startAnimations() {
		// The repeated end value spreads three keyframes evenly, so each animator reaches its
		// target halfway through and holds there. For example, bgAnimator rises 122dp and then
		// rests for the remainder of its 2000 ms.
		final ObjectAnimator bgAnimator = ObjectAnimator.ofFloat(
				animBackground,
				"translationY",
				0,
				-ScreenMetrics.dpToPx(122),
				-ScreenMetrics.dpToPx(122)).setDuration(2000);
		final ObjectAnimator handYAnimator = ObjectAnimator.ofFloat(handImage,
				"translationY", 0, ScreenMetrics.dpToPx(80),
				ScreenMetrics.dpToPx(80)).setDuration(2000);
		final ObjectAnimator handXAnimator = ObjectAnimator.ofFloat(handImage,
				"translationX", 0, -ScreenMetrics.dpToPx(88),
				-ScreenMetrics.dpToPx(88)).setDuration(1500);
		// Starts at 80dp, where handYAnimator left the hand, so the hand does not jump.
		final ObjectAnimator handYLateAnimator = ObjectAnimator.ofFloat(
				handImage, "translationY", ScreenMetrics.dpToPx(80),
				ScreenMetrics.dpToPx(135), ScreenMetrics.dpToPx(135))
				.setDuration(1500);
		// Both second-phase animators wait one second after the clear tap before moving.
		handXAnimator.setStartDelay(1000);
		handYLateAnimator.setStartDelay(1000);

		handYAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (destroyed) {
					return;
				}
				// The hand has just reached the clear button, so the tap plays its ripple there.
				moniclick(clearButton);
				handXAnimator.start();
				handYLateAnimator.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// Later loops undo the -88dp X that handXAnimator left behind. Y needs no reset
				// because handYAnimator starts from 0.
				if (!firstFrame) {
					handImage.setTranslationX(0);
				} else {
					firstFrame = false;
				}
			}

		});

		handYLateAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (destroyed) {
					return;
				}
				moniclick(clearBackButton);
				// The delays are only set from the second loop on, so the first run at
				// startAnimations has no pause. Once set they persist, and every later loop waits
				// one second.
				bgAnimator.setStartDelay(1000);
				handYAnimator.setStartDelay(1000);
				bgAnimator.start();
				handYAnimator.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

		});

		bgAnimator.start();
		handYAnimator.start();
	}

	// Simulates a tap at the center of the view so its touch feedback plays
	public static void moniclick(View v) {
		// This is integer division before conversion to float, so a width of 101 gives x = 50.0.
		final float x = v.getWidth() / 2;
		final float y = v.getHeight() / 2;
		// Both events share down time u, and the up event takes a fresh, later event time.
		final long u = SystemClock.uptimeMillis();
		MotionEvent down = MotionEvent.obtain(u, u, MotionEvent.ACTION_DOWN, x,
				y, 0);
		MotionEvent up = MotionEvent.obtain(u, SystemClock.uptimeMillis(),
				MotionEvent.ACTION_UP, x, y, 0);
		// Calling onTouchEvent directly skips dispatch and any OnTouchListener, so only the view's
		// own press handling runs.
		v.onTouchEvent(down);
		v.onTouchEvent(up);
		down.recycle();
		up.recycle();
	}

	@Override
	public void onBackPressed() {
		// Each way of leaving reports a distinct second argument: 105 for back, 103 for got-it,
		// and 101 when the screen opens.
		SearchEngineHelper.reportSetting(4, 105, 0);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Only the got-it view is registered with this listener.
		switch (v.getId()) {
		case R.id.got_it:
			SearchEngineHelper.reportSetting(4, 103, 0);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.privatealbum_loading_fade_in,
				R.anim.privatealbum_loading_fade_out);
		initViews();
		SearchEngineHelper.reportSetting(4, 101, 0);
	}

	@Override
	protected void onDestroy() {
		// Set before super so that any end callback arriving later sees it.
		destroyed = true;
		super.onDestroy();
	}
}
