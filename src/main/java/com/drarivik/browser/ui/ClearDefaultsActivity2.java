/*
 * Shows a longer looping demo of the same screen. In it a hand taps a set-as-default button, two
 * left frames slide away, then the hand taps clear and clear-back before the chain starts again.
 * launchDelayed opens it after 300 ms, and onCreate binds the views and starts the chain through
 * initViews. Each step's end listener starts the next step, with a 500 ms delay and a synthetic
 * tap from ClearDefaultsActivity.moniclick. All seven animators are kept in demoAnimators so that
 * onDestroy can detach and cancel them. The open, got-it and back paths report codes 100, 102 and
 * 104.
 */
package com.drarivik.browser.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.ScreenMetrics;
import com.balysv.materialripple.MaterialRippleLayout;
import com.drarivik.toolkit.SearchEngineHelper;

public class ClearDefaultsActivity2 extends Activity implements View.OnClickListener {

	private View gotItButton;
	private ScrollView scrollView;
	private RelativeLayout animBackground;
	private MaterialRippleLayout clearButton;
	private MaterialRippleLayout clearBackButton;
	private MaterialRippleLayout setDefaultButton;
	private View leftFrameOne;
	private View leftFrameTwo;
	/**
	 * Skips the reset on the first start of holAnimFirst, when every view is still at its laid-out
	 * position.
	 */
	private boolean firstFrame = true;
	private ImageView handImage;
	/**
	 * Filled at the end of startAnimations and read only by onDestroy.
	 */
	private ObjectAnimator[] demoAnimators;

	private void initViews() {
		setContentView(R.layout.clear_defaults_layout2);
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
		setDefaultButton = (MaterialRippleLayout) findViewById(R.id.set_as_default_btn);
		leftFrameOne = findViewById(R.id.lf1);
		leftFrameTwo = findViewById(R.id.lf2);

		animBackground.bringChildToFront(handImage);

		startAnimations();
	}

	public static void launchDelayed(final Context context) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Intent newPopup = new Intent(context,
						ClearDefaultsActivity2.class);
				context.startActivity(newPopup);
			}
		}, 300);
	}

	// Chain of animations whose last step restarts the first one
	private void startAnimations() {

		// Two PropertyValuesHolders move the hand diagonally in one animator, 60dp left and 30dp
		// up over 1500 ms.
		PropertyValuesHolder propertyTransX = PropertyValuesHolder.ofFloat("translationX",
				0f, -ScreenMetrics.dpToPx(60));
		PropertyValuesHolder propertyTransY = PropertyValuesHolder.ofFloat("translationY",
				0f, -ScreenMetrics.dpToPx(30));
		ObjectAnimator holAnimFirst = ObjectAnimator.ofPropertyValuesHolder(
				handImage, propertyTransX, propertyTransY).setDuration(1500);

		// This is the exact reverse of holAnimFirst, returning the hand to (0, 0) over 1000 ms.
		PropertyValuesHolder propertyTransX2 = PropertyValuesHolder.ofFloat("translationX",
				-ScreenMetrics.dpToPx(60), 0f);
		PropertyValuesHolder propertyTransY2 = PropertyValuesHolder.ofFloat("translationY",
				-ScreenMetrics.dpToPx(30), 0f);
		final ObjectAnimator holAnimSecond = ObjectAnimator.ofPropertyValuesHolder(
				handImage, propertyTransX2, propertyTransY2).setDuration(1000);

		// Each frame slides left, 200dp and 220dp, within the first half of its run, then holds
		// for the rest.
		final ObjectAnimator lfO = ObjectAnimator
				.ofFloat(leftFrameOne, "translationX", 0,
						-ScreenMetrics.dpToPx(200), -ScreenMetrics.dpToPx(200))
				.setDuration(1000);
		final ObjectAnimator lfT = ObjectAnimator
				.ofFloat(leftFrameTwo, "translationX", 0,
						-ScreenMetrics.dpToPx(220), -ScreenMetrics.dpToPx(220))
				.setDuration(1000);

		// Starts Y from 0, where holAnimSecond just left the hand, and lifts it 30dp.
		final ObjectAnimator handDropAnim = ObjectAnimator.ofFloat(handImage, "translationY",
				0, -ScreenMetrics.dpToPx(30), -ScreenMetrics.dpToPx(30))
				.setDuration(1000);

		final ObjectAnimator bgAnimator = ObjectAnimator.ofFloat(
				animBackground,
				"translationY",
				0,
				-ScreenMetrics.dpToPx(122),
				-ScreenMetrics.dpToPx(122)).setDuration(2000);

		// Y runs from -30dp, where handDropAnim ended, down to 125dp, a 155dp drop. X moves 80dp
		// left while bgAnimator raises the background 122dp over the same 2000 ms.
		PropertyValuesHolder propertyTransX3 = PropertyValuesHolder.ofFloat("translationX",
				0f, -ScreenMetrics.dpToPx(80));
		PropertyValuesHolder propertyTransY3 = PropertyValuesHolder.ofFloat("translationY",
				-ScreenMetrics.dpToPx(30), ScreenMetrics.dpToPx(125));
		final ObjectAnimator handMoveAnimator = ObjectAnimator
				.ofPropertyValuesHolder(handImage, propertyTransX3, propertyTransY3)
				.setDuration(2000);

		holAnimFirst.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ClearDefaultsActivity.moniclick(setDefaultButton);
				holAnimSecond.setStartDelay(500);
				// Gives the same 500 ms pause to all three animators, so the hand's return and
				// both frame slides start together.
				lfO.setStartDelay(500);
				lfT.setStartDelay(500);
				holAnimSecond.start();
				lfO.start();
				lfT.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
				// On later loops the background and both frames are put back at rest, because none
				// of them is animated by holAnimFirst.
				if (!firstFrame) {
					animBackground.setTranslationY(0);
					leftFrameOne.setTranslationX(0);
					leftFrameTwo.setTranslationX(0);
					handImage.setTranslationX(0);
				} else {
					firstFrame = false;
				}
			}

		});

		// Only lfO drives the next step. lfT has the same duration and delay, so the two end
		// together.
		lfO.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// handDropAnim never gets a start delay, so it follows the frames at once.
				handDropAnim.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

		});

		handDropAnim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ClearDefaultsActivity.moniclick(clearButton);
				bgAnimator.setStartDelay(500);
				handMoveAnimator.setStartDelay(500);
				bgAnimator.start();
				handMoveAnimator.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

		});

		// The loop follows bgAnimator's end. handMoveAnimator shares its 2000 ms and 500 ms delay,
		// so both finish together.
		bgAnimator.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				ClearDefaultsActivity.moniclick(clearBackButton);
				// The delay is only set here, so the initial start at the bottom of
				// startAnimations begins immediately.
				holAnimFirst.setStartDelay(500);
				holAnimFirst.start();
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationStart(Animator animation) {
			}

		});

		demoAnimators = new ObjectAnimator[] { holAnimFirst, holAnimSecond, lfO, lfT,
				handDropAnim, bgAnimator, handMoveAnimator };

		holAnimFirst.start();
	}

	@Override
	public void onBackPressed() {
		SearchEngineHelper.reportSetting(4, 104, 0);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.got_it:
			SearchEngineHelper.reportSetting(4, 102, 0);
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
		SearchEngineHelper.reportSetting(4, 100, 0);
	}

	@Override
	protected void onDestroy() {
		// demoAnimators stays null until startAnimations has finished.
		if (demoAnimators != null) {
			for (ObjectAnimator animator : demoAnimators) {
				// Listeners are removed first because cancel also calls onAnimationEnd, which
				// would start the next step of the chain.
				animator.removeAllListeners();
				animator.cancel();
			}
		}
		super.onDestroy();
	}
}
