/*
 * Draws a two-layer press ripple for a host view, which forwards its touch events to handleTouch
 * and calls draw from its own drawing; setSize must come first. A down records the touch point
 * and, after the tap timeout, fades in a full-size primary circle. While the press is still held,
 * a secondary circle then grows from the touch point toward the centre. Release, cancel or moving
 * out calls releaseRipple, which finishes or fades the ripple, and on release queues the click on
 * a main-looper handler. The static globalTapReady gate is shared by all instances, so one press
 * blocks new ripples elsewhere until it settles.
 */
package com.drarivik.browser.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

public class TouchRipple {

	/**
	 * Message 0 delivers the delayed click: it reopens the shared tap gate and calls the click
	 * listener with the host view.
	 */
	private Handler clickHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				globalTapReady = true;
				if (clickListener != null) {
					clickListener.onClick(view);
				}
				break;
			}
		};
	};

	private View view = null;

	/**
	 * draw clips from clipLeft to width minus clipLeft, and from clipTop to the full height.
	 */
	float clipLeft = 0.f, clipTop = 0.f, clipRight = 0.f, clipBottom = 0.f;

	ValueAnimator centerXAnimator, centerYAnimator, radiusAnimator,
			secondaryAlphaAnimator, primaryAlphaAnimator;

	/**
	 * True from ACTION_DOWN until the press task runs or is cancelled.
	 */
	private boolean pressPending = false;
	/**
	 * True from ACTION_DOWN until releaseRipple, which lets this instance keep receiving events
	 * while the gate is closed.
	 */
	private boolean pressed = false;
	/**
	 * Set once per gesture, so releaseRipple runs at most once; it also stops the primary fade's
	 * end from starting the expansion.
	 */
	private boolean released;

	/**
	 * Shared by every instance: it is false from a press until its release without a click, or
	 * until its delayed click arrives.
	 */
	private static boolean globalTapReady = true;

	/**
	 * Invalidates the host at most once per 15 ms for animation frames, while end callbacks force
	 * a final invalidate.
	 */
	private ThrottledRefresher refresher;

	private Paint primaryPaint, secondaryPaint;
	private float viewWidth, viewHeight;
	float centerX, centerY;
	private float targetRadius;
	/**
	 * Current radius of the secondary circle, grown by expandRipple toward targetRadius.
	 */
	float pressRadius;
	public float maxRadius;
	private RectF bounds;
	private boolean circular = true;
	private long expandDuration = 1200;
	private long fadeInDuration = 500;
	private long fadeOutDuration = 250;

	/**
	 * Serves both as the delay before the click and as the length of the secondary fade after an
	 * interrupted press.
	 */
	private long clickDelay = 150;
	private boolean immediateClick = false;
	private boolean alwaysAnimate = true;

	private View.OnTouchListener touchListener;
	private View.OnClickListener clickListener;

	private int secondaryAlphaStart = 255, secondaryAlphaEnd = 0;
	private int primaryAlphaStart = 70, primaryAlphaEnd = 255;
	private int primaryColor = -1446414, secondaryColor = -2498329;

	public TouchRipple(View view, boolean circular) {
		this.view = view;
		this.bounds = new RectF();
		this.circular = circular;
		initPaints();
	}

	/**
	 * Fades the primary circle from primaryAlphaStart to primaryAlphaEnd. When it ends, including
	 * after a cancel, since Android calls onAnimationEnd then, and the press is still held, the
	 * expansion starts over expandDuration.
	 */
	private void fadePrimary(long duration) {

                primaryAlphaAnimator = ValueAnimator
                                .ofInt(primaryAlphaStart, primaryAlphaEnd)
                                .setDuration(duration);
		primaryAlphaAnimator.setInterpolator(new LinearInterpolator());
		primaryAlphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				int alpha = (Integer) valueAnimator.getAnimatedValue();
				primaryPaint.setAlpha(alpha);
				refresher.requestRefresh(false);
			}
		});
		primaryAlphaAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!released) {
					expandRipple(expandDuration);
				}
				refresher.requestRefresh(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		primaryAlphaAnimator.start();
	}

	/**
	 * Fades the secondary circle after startDelay. Its start stops and hides the primary circle
	 * and, when restart is true, replaces any queued click message, so only one click is ever
	 * pending.
	 */
	private void fadeSecondary(long duration, long startDelay,
			final boolean restart) {
                secondaryAlphaAnimator = ValueAnimator
                                .ofInt(secondaryAlphaStart, secondaryAlphaEnd)
                                .setDuration(duration);
		secondaryAlphaAnimator.setInterpolator(new LinearInterpolator());
		secondaryAlphaAnimator.setStartDelay(startDelay);
		secondaryAlphaAnimator
				.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						int alpha = (Integer) valueAnimator.getAnimatedValue();
						secondaryPaint.setAlpha(alpha);
						refresher.requestRefresh(false);
					}
				});
		secondaryAlphaAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (primaryAlphaAnimator != null)
					primaryAlphaAnimator.cancel();
				primaryPaint.setAlpha(0);
				refresher.requestRefresh(false);
				if (restart) {
					clickHandler.removeMessages(0);
					clickHandler.sendEmptyMessageDelayed(0, immediateClick ? 0
							: clickDelay);
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				refresher.requestRefresh(true);
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
		secondaryAlphaAnimator.start();
	}

	private void initPaints() {
		primaryPaint = new Paint();
		primaryPaint.setColor(primaryColor);
		primaryPaint.setAntiAlias(true);
		primaryPaint.setAlpha(0);

		secondaryPaint = new Paint();
		secondaryPaint.setColor(secondaryColor);
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setAlpha(0);

                refresher = new ThrottledRefresher() {
			@Override
			protected void onRefresh() {
				super.onRefresh();
				view.invalidate();
			}
		};
	}

	/**
	 * Moves the secondary centre to the view centre and grows its radius from pressRadius to
	 * targetRadius, linearly over t ms. Only the radius listener asks for a redraw, and that
	 * redraw also shows the new centre.
	 */
	private void expandRipple(long t) {

		secondaryPaint.setAlpha(secondaryAlphaStart);

                centerXAnimator = ValueAnimator.ofFloat(centerX, viewWidth / 2f)
                                .setDuration(t);
		centerXAnimator.setInterpolator(new LinearInterpolator());
		centerXAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (Float) valueAnimator.getAnimatedValue();
				centerX = value;
			}
		});
		centerXAnimator.start();

                centerYAnimator = ValueAnimator
                                .ofFloat(centerY, viewHeight / 2f).setDuration(t);
		centerYAnimator.setInterpolator(new LinearInterpolator());
		centerYAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (Float) valueAnimator.getAnimatedValue();
				centerY = value;
			}
		});
		centerYAnimator.start();

                radiusAnimator = ValueAnimator
                                .ofFloat(pressRadius, targetRadius).setDuration(t);
		radiusAnimator.setInterpolator(new LinearInterpolator());
		radiusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float value = (Float) valueAnimator.getAnimatedValue();
				pressRadius = value;
				refresher.requestRefresh(false);
			}
		});
		radiusAnimator.start();
	}

	/**
	 * If the expansion or the primary fade is still running, everything is stopped and the
	 * expansion is replayed over the unfinished share of fadeOutDuration, with the secondary fade
	 * starting after it. Example: with the radius 40% done, fraction is 0.6, giving a 150 ms
	 * expansion and then a 150 ms fade whose start queues the click 150 ms later. With nothing
	 * running, the primary is hidden and the secondary fades over fadeInDuration.
	 */
	private void releaseRipple(boolean callback) {
		pressed = false;

		// Without a click the shared gate reopens at once; with a click, the click message reopens
		// it.
		if (!callback) {
			globalTapReady = true;
		}

		boolean animatorsRunning = (centerXAnimator != null && centerXAnimator.isRunning())
				|| (primaryAlphaAnimator != null && primaryAlphaAnimator
						.isRunning());
		boolean primaryStarted = false;

		if (animatorsRunning) {
			primaryStarted = centerXAnimator != null
					&& centerXAnimator.isRunning();
			float fraction = 1f;
			if (secondaryAlphaAnimator != null)
				secondaryAlphaAnimator.cancel();
			if (primaryAlphaAnimator != null)
				primaryAlphaAnimator.cancel();
			if (centerXAnimator != null)
				centerXAnimator.cancel();
			if (centerYAnimator != null)
				centerYAnimator.cancel();
			if (radiusAnimator != null) {
				if (radiusAnimator.isRunning()) {
					fraction = 1f - radiusAnimator.getAnimatedFraction();
				}
				radiusAnimator.cancel();
			}
			if (secondaryPaint != null)
				secondaryPaint.setAlpha(secondaryAlphaStart);
			// A release that clicks, or one that came after the expansion started, always finishes
			// the expansion; otherwise it does so only when alwaysAnimate is set.
			if (callback || primaryStarted || alwaysAnimate) {
				expandRipple((long) (fadeOutDuration * fraction));
			}
			fadeSecondary(clickDelay, (long) (fadeOutDuration * fraction),
					callback);
		} else {
			if (secondaryAlphaAnimator != null)
				secondaryAlphaAnimator.cancel();
			if (primaryAlphaAnimator != null)
				primaryAlphaAnimator.cancel();
			if (primaryPaint != null) {
				primaryPaint.setAlpha(0);
				refresher.requestRefresh(false);
			}
			fadeSecondary(fadeInDuration, 0, callback);
		}
	}

	private void cancelPressRunnable() {
		view.removeCallbacks(pressRunnable);
	}

	private void reset() {
		released = false;
		pressRadius = 0;
		if (primaryPaint != null)
			primaryPaint.setAlpha(0);
		if (secondaryPaint != null)
			secondaryPaint.setAlpha(0);
	}

	public void setImmediateClick() {
		this.immediateClick = true;
	}

	/**
	 * Runs after the tap timeout, or at once on a quick tap's ACTION_UP, and fades the primary
	 * circle in over 140 ms.
	 */
	Runnable pressRunnable = new Runnable() {
		@Override
		public void run() {
			pressPending = false;
			int duration = 140;
			fadePrimary(duration);
		}
	};

	protected void onRadiusChanged(float radius) {

	}

	/**
	 * Until this is called, bounds is empty, so any ACTION_MOVE releases the ripple. Circular
	 * gives min(h, w) / 2.2, for example 45.45 for 220x100; otherwise it gives half the diagonal,
	 * about 120.83 for the same size.
	 */
	public void setSize(float height, float width) {
		viewHeight = height;
		viewWidth = width;
		final float diagonal = (float) Math.sqrt(Math.abs(viewHeight)
				* Math.abs(viewHeight) + Math.abs(viewWidth)
				* Math.abs(viewWidth));
		this.targetRadius = circular ? Math
				.min(viewHeight, viewWidth) / 2.2f : (diagonal / 2f);
		this.maxRadius = circular ? Math
				.min(viewHeight, viewWidth) / 2.2f : (diagonal / 2f);
		onRadiusChanged(maxRadius);
		bounds.set(clipLeft, clipTop, viewWidth, viewHeight);
		view.invalidate();
	}

	public void setClipBounds(float left, float top, float right, float bottom) {
		this.clipLeft = left;
		this.clipTop = top;
		this.clipRight = right;
		this.clipBottom = bottom;
	}

	public void setColors(int primaryColor, int secondaryColor) {
		this.primaryColor = primaryColor;
		this.secondaryColor = secondaryColor;
		if (primaryPaint != null)
			primaryPaint.setColor(this.primaryColor);
		if (secondaryPaint != null)
			secondaryPaint.setColor(this.secondaryColor);
	}

	public void setAlphas(int secondaryAlphaStart, int secondaryAlphaEnd,
			int primaryAlphaStart, int primaryAlphaEnd) {
		this.secondaryAlphaStart = secondaryAlphaStart;
		this.secondaryAlphaEnd = secondaryAlphaEnd;
		this.primaryAlphaStart = primaryAlphaStart;
		this.primaryAlphaEnd = primaryAlphaEnd;
	}

	/**
	 * The primary circle is centred in the view at maxRadius, and the secondary circle sits at the
	 * animated centre with pressRadius; a paint at alpha 0 is skipped.
	 */
	public void draw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(clipLeft, clipTop, viewWidth - clipLeft, viewHeight);
		if (primaryPaint != null && primaryPaint.getAlpha() != 0) {
			canvas.drawCircle(viewWidth / 2, viewHeight / 2, maxRadius,
					primaryPaint);
		}

		if (secondaryPaint != null && secondaryPaint.getAlpha() != 0) {
			canvas.drawCircle(centerX, centerY, pressRadius, secondaryPaint);
		}
		canvas.restore();
	}

	public void handleTouch(MotionEvent ev) {
		// Drops the whole gesture while another press holds the shared gate.
		if (!pressed && !globalTapReady) {
			return;
		}
		if (touchListener != null) {
			touchListener.onTouch(view, ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			globalTapReady = false;
			reset();
			centerX = ev.getX();
			centerY = ev.getY();
			// A new down removes any press task still queued, so only one is pending.
			if (pressPending) {
				cancelPressRunnable();
			}
			pressPending = true;
			view.postDelayed(pressRunnable, ViewConfiguration.getTapTimeout());
			break;
		case MotionEvent.ACTION_CANCEL:
			if (pressPending) {
				cancelPressRunnable();
			}
			if (!released) {
				released = true;
				releaseRipple(false);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Leaving the bounds releases the ripple without a click.
			if (!released && !bounds.contains(ev.getX(), ev.getY())) {
				cancelPressRunnable();
				released = true;
				releaseRipple(false);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!released) {
				// A tap shorter than the tap timeout runs the press task now, so the primary fade
				// exists before the release logic checks it.
				if (pressPending) {
					cancelPressRunnable();
					pressRunnable.run();
				}
				released = true;
				releaseRipple(true);
			}
			break;
		}
	}

	public void setClickListener(View.OnClickListener l) {
		this.clickListener = l;
	}
}
