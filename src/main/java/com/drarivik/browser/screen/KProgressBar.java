/*
 * Simulates page-load progress on a 0–1000 scale from the tab's 0–100 reports, each multiplied by
 * 10. A first partial report starts the Going phase, which animates 0 to 850. Its end starts
 * Grading, which animates 850 to 950 over three seconds and turns on the highlight loop; Grading's
 * end settles in Waiting. Further partial reports are ignored until a report of exactly 1000, or a
 * home-page state, finishes the load. That finish runs from the current value to 1000 and fades
 * the bar, or hides it at once on the home page.
 */
package com.drarivik.browser.screen;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.drarivik.browser.KTabController;
import com.drarivik.browser.MainController;

public class KProgressBar extends KDefaultProgressBar implements
		Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener, KTabController.IKTabStateChangedListener {

	private ValueAnimator animator;
	private int startProgress;
	private int endProgress;
	private int currentProgress;
	private static long completeDuration = 400;
	private static long gradingDuration = 3000;
	private static long goingDuration = 1000;
	private static int gradeStart = 850;
	private static int gradeEnd = 950;
	private static int fullProgress = 1000;

	private ProgressPhase phase = ProgressPhase.Init;
	private MainController.PageState pageType = MainController.PageState.None;
	private boolean shown = false;

	private enum ProgressPhase {
		Init, Going, Grading, Waiting, Completed,
	}

	public KProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private long scaleDuration(long fullDuration) {
		// Gives the time in proportion to the distance still to cover. Examples: Going, 0 to 850,
		// takes (850 × 1000) / 850 = 1000 ms; completing from 900 takes (100 × 400) / 1000 = 40
		// ms.
		return ((endProgress - startProgress) * fullDuration) / endProgress;
	}

	private void startAnimator(long duration, TimeInterpolator inter) {
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(duration);
		animator.addListener(this);
		animator.addUpdateListener(this);
		animator.setInterpolator(inter);

		animator.start();
	}

	/**
	 * With immediately true the bar only fades. Otherwise it animates the rest of the way, and
	 * onAnimationEnd in the Completed phase then hides it.
	 */
	private void complete(boolean immediately) {
		phase = ProgressPhase.Completed;
		if (immediately)
			hide();
		else {
			show();
			release();
			startProgress = currentProgress;
			endProgress = fullProgress;
			phase = ProgressPhase.Completed;
			setProgress(currentProgress);
			startAnimator(scaleDuration(completeDuration),
					new AccelerateInterpolator());
		}
	}

	private void onProgress(int status) {
		show();

		// A call below 1000 starts Going from 0 unless a simulated load is already running.
		if (status < fullProgress && (phase == ProgressPhase.Going
				|| phase == ProgressPhase.Grading || phase == ProgressPhase.Waiting))
			return;
		release();

		if (status < fullProgress) {
			startProgress = 0;
			endProgress = gradeStart;
			currentProgress = startProgress;
			setProgress(currentProgress);

			startAnimator(scaleDuration(goingDuration),
					new AccelerateDecelerateInterpolator());

			phase = ProgressPhase.Going;
		} else {
			phase = ProgressPhase.Completed;
			setProgress(fullProgress);
		}
	}

	private void release() {
		if (animator != null) {
			animator.removeListener(this);
			animator.removeUpdateListener(this);
			animator.cancel();
			animator = null;
		}
	}

	/**
	 * Returns true when the report was dealt with here: always on the home page, otherwise only at
	 * exactly 1000. A false return lets onProgressChanged pass the value to onProgress.
	 */
	private boolean handleProgress(int status) {
		boolean handled = true;
		if (pageType == MainController.PageState.HomePage) {
			if (phase != ProgressPhase.Completed)
				complete(true);
		} else {
			if (status == fullProgress) {
				if (phase != ProgressPhase.Completed)
					complete(false);
			} else
				return false;
		}
		return handled;
	}

	private void show() {
		// The shown flag stops repeated calls from restarting the show or the fade.
		if (!shown) {
			shown = true;
			setVisibility(View.VISIBLE, false);
		}
	}

	private void hide() {
		if (shown) {
			shown = false;
			setVisibility(View.INVISIBLE, true);
		}
	}

	@Override
	public void onTabStateChanged(int state) {
	}

	@Override
	public void onUrlChanged(String url, String title) {

	}

	@Override
	public void onProgressChanged(int progress) {
		int aProgress = 10 * progress;
		if (!handleProgress(aProgress))
			onProgress(aProgress);
	}

	@Override
	public void onThumbnailChanged(Bitmap thumbnail) {
	}

	@Override
	public void onLoadStateChanged(int status) {
		// Load-state reports can only finish the bar; unlike progress reports, they never start
		// the simulated climb.
		handleProgress(10 * status);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		// The finished animator is detached before the next one is made, so its callbacks can't
		// fire again.
		release();

		if (phase == ProgressPhase.Going) {
			startProgress = gradeStart;
			endProgress = gradeEnd;
			currentProgress = startProgress;
			// The parent's highlight math now divides by 1000, matching the scale used here.
			setSpecialMaxProgress(fullProgress);
			if (isIndeterminate()) {
				startIndeterminate();
			}
			setProgress(currentProgress);

			startAnimator(gradingDuration, new AccelerateDecelerateInterpolator());

			phase = ProgressPhase.Grading;

		} else if (phase == ProgressPhase.Grading) {
			phase = ProgressPhase.Waiting;

		} else if (phase == ProgressPhase.Completed) {
			hide();
		}
	}

	@Override
	public void onAnimationRepeat(Animator animation) {

	}

	@Override
	public void onAnimationStart(Animator animation) {

	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		float fractionf = (Float) animation.getAnimatedValue();
		// Example: in Grading at fraction 0.5, 850 + 0.5 × 100 gives 900.
		currentProgress = (int) (startProgress + fractionf
				* (endProgress - startProgress));
		setProgress(currentProgress);
	}
}
