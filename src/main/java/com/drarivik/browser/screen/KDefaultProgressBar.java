/*
 * A progress bar that paints a sliding highlight image over the filled part of the bar and can
 * fade itself out. One reused ValueAnimator runs in one of two states: an endless one-second loop
 * that moves the highlight, or a 100 ms alpha fade that ends by hiding the view. The highlight is
 * drawn in onDraw only while the loop runs and the bar is not fading. Detaching from the window
 * frees the animator and the bitmap; startIndeterminate and the two-argument setVisibility rebuild
 * them when needed.
 */
package com.drarivik.browser.screen;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.RemotableViewMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.armorfly.premium.R;

public class KDefaultProgressBar extends ProgressBar {

	/**
	 * Converted once into verticalPadding, the inset applied to the top and bottom of the
	 * highlight clip.
	 */
	private static float offsetDp = 0.2f;
	/**
	 * Separate from ProgressBar's own indeterminate mode; this class only stores and returns it,
	 * for subclasses to read.
	 */
	private boolean indeterminate = true;
	private boolean drawingIndeterminate = false;

	private int verticalPadding;
	private int screenWidth;
	private int progress;
	private int maxProgress;
	private Paint paint;
	private Bitmap indeterminateBitmap;
	private int bitmapWidth;
	/**
	 * Right edge of the highlight in pixels, set by the loop animation and read by onDraw.
	 */
	private int indeterminateX;
	/**
	 * Last loop fraction, from 0 to 1, which onDraw uses to compute the highlight's alpha.
	 */
	private float animFraction;
	private IAnimatorController animatorController;

	private static int indeterminateDuration = 1000;
	private static int dismissDuration = 100;

	public enum BarState {
		Dismiss, KIndeterminate
	}

	private interface IAnimatorController {
		public void init();

		public void startState(BarState state);

		public void release();

		public void cancel();
		
		public BarState getState();
	}

	/**
	 * Rebuilt by startState on each call: values, duration and repeat count are reset, so one
	 * animator serves both states in turn.
	 */
	private class AnimatorImpl implements IAnimatorController {

		private ValueAnimator animator;
		private Animator.AnimatorListener listener;
		private ValueAnimator.AnimatorUpdateListener updateListener;
		private BarState state;

		@Override
		public void init() {
			animator = ValueAnimator.ofFloat(0f, 1f);

			updateListener = new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					switch (state) {
					case Dismiss: {
						// If the view was already hidden elsewhere, the animation stops rather
						// than changing a view nobody sees.
						if (getVisibility() == View.INVISIBLE){
							cancel();
							break;
						}
						// The fade runs on a full bar, with alpha going from 1 down to 0 in 100
						// ms.
						setProgress(maxProgress);
						float fraction = (Float) animation.getAnimatedValue();
						setAlpha(fraction);
						break;
					}
					case KIndeterminate: {
						if (getVisibility() == View.INVISIBLE) {
							cancel();
							break;
						}
						float fraction = (Float) animation.getAnimatedValue();
						animFraction = fraction;
						// The highlight travels the filled width plus its own width, so it enters
						// fully off the left edge and exits past the filled end. Example: width
						// 1080, progress 500 of 1000 and a 200 px image give a span of 740; at
						// fraction 0.5 the right edge is 370, so the image is drawn at x 170.
						// Multiplying before dividing keeps integer division from truncating the
						// ratio to zero.
						indeterminateX = (int) (fraction * (screenWidth
								* progress / maxProgress + bitmapWidth));

						invalidate();
						break;
					}

					}

				}

			};

			listener = new Animator.AnimatorListener() {
				@Override
				public void onAnimationCancel(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					switch (state) {
					case KIndeterminate: {
						// The loop repeats forever, so it ends only when cancelled; ValueAnimator
						// also calls onAnimationEnd after a cancel, which clears the flag and
						// stops drawing.
						drawingIndeterminate = false;
						break;
					}
					case Dismiss: {
						// Alpha is set back to 1 after hiding so the next show is not transparent.
						setVisibility(View.INVISIBLE);
						setAlpha(1f);
						break;
					}

					}

				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationStart(Animator animation) {
					switch (state) {
					case KIndeterminate: {
						drawingIndeterminate = true;
						break;
					}

					}

				}

			};

			animator.addListener(listener);
			animator.addUpdateListener(updateListener);

		}

		@Override
		public void startState(BarState state) {
			this.state = state;
			switch (state) {
			case KIndeterminate: {
				animator.setFloatValues(0f, 1f);
				animator.setDuration(indeterminateDuration);
				animator.setRepeatMode(ValueAnimator.RESTART);
				animator.setRepeatCount(ValueAnimator.INFINITE);
				animator.setInterpolator(new LinearInterpolator());
				break;
			}
			case Dismiss: {
				animator.setFloatValues(1f, 0f);
				animator.setDuration(dismissDuration);
				animator.setRepeatCount(0);
				animator.setInterpolator(new LinearInterpolator());
				break;
			}
			}

			animator.start();
		}

		@Override
		public void release() {
			animator.removeAllListeners();
			animator.removeAllUpdateListeners();
			animator.cancel();
			animator = null;
			listener = null;
			updateListener = null;
		}

		@Override
		public void cancel() {
			if (animator != null && state != null){
				animator.cancel();
			}
		}

		@Override
		public BarState getState() {
			return state;
		}

	}

	public KDefaultProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * Adds 0.5 and then rounds, so a small value still gives at least one pixel: 0.2 dp at density
	 * 3 is 0.6 + 0.5 = 1.1, which rounds to 1.
	 */
	private int dpToPx(Context context, float dp) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) Math.rint(dp * scale + 0.5f);
	}

	private void init(Context context) {
		verticalPadding = dpToPx(context, offsetDp);
		screenWidth = getScreenWidth();
		// The maximum is captured once here; setSpecialMaxProgress changes only this copy, not
		// ProgressBar's own maximum.
		maxProgress = getMax();
		indeterminateBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.kui_kprogressbar_kindeterminate_drawable);
		bitmapWidth = indeterminateBitmap.getWidth();
		animatorController = new AnimatorImpl();
		animatorController.init();
	}

	private void release() {
		if (animatorController != null)
			animatorController.release();
		animatorController = null;
		if (indeterminateBitmap != null && !indeterminateBitmap.isRecycled())
			indeterminateBitmap.recycle();
		indeterminateBitmap = null;
		paint = null;
		drawingIndeterminate = false;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	/**
	 * Runs init again if onDetachedFromWindow freed the animator and bitmap.
	 */
	public void startIndeterminate() {
		if (animatorController == null)
			init(getContext());
		animatorController.startState(BarState.KIndeterminate);
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// The screen width may change with the configuration, as on rotation, so the highlight
		// range is recomputed.
		screenWidth = getScreenWidth();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		release();
		super.onDetachedFromWindow();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ((animatorController == null || animatorController.getState() != BarState.Dismiss)
				&& drawingIndeterminate) {
			canvas.save();
			if (paint == null) {
				paint = new Paint();
			}
			// Alpha follows 3.87f² − 2.87f³, capped at 1. For example f = 0.5 gives 0.609, so
			// alpha 155; f = 1 gives 1, so 255.
			int alpha = (int) (Math.min(3.87 * Math.pow(animFraction, 2)
					- 2.87 * Math.pow(animFraction, 3), 1) * 255);
			paint.setAlpha(alpha);
			// 裁剪矩形
			canvas.clipRect(0, verticalPadding, screenWidth * progress
					/ maxProgress + 1, getHeight() - verticalPadding);
			canvas.drawBitmap(indeterminateBitmap, indeterminateX
					- bitmapWidth, 0, paint);
			canvas.restore();
		}
	}

	@Override
	@RemotableViewMethod
	public synchronized void setProgress(int progress) {
		// Kept in a field because the highlight geometry in the loop and in onDraw uses it.
		this.progress = progress;
		super.setProgress(progress);
	}

	public void setSpecialMaxProgress(int max) {
		this.maxProgress = max;
	}

	
	public void setKIndeterminate(boolean type) {
		indeterminate = type;
	}

	/**
	 * Only a fade-out request animates. Otherwise the running animation is cancelled first, since
	 * cancelling a fade triggers its end handler, which hides the view; the requested visibility
	 * is then applied and progress reset to 0.
	 */
	public void setVisibility(int visibility, boolean anim) {
		if (animatorController == null) {
			init(getContext());
		}
		if (anim && visibility == View.INVISIBLE) {
			animatorController.startState(BarState.Dismiss);
		} else {
			animatorController.cancel();
			setVisibility(visibility);
			setProgress(0);
		}
	}

	private int getScreenWidth() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		return dm.widthPixels;
	}

}
