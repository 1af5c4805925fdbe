/*
 * A Toast built from an inflated layout with an icon and a text view; applyCustomView must be
 * called to install that layout. show() displays the toast, starts a repeating icon animation
 * after 500 ms and reveals the text after 1000 ms, both posted to the UI thread. The animator
 * stops on cancel() or when the view leaves its window.
 */
package com.drarivik.browser.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.armorfly.premium.R;
import com.drarivik.browser.utils.DeviceUtils;

import org.chromium.base.ThreadUtils;

public class CustomToast extends Toast {

	private View customView;
	private TextView textView;
	private ImageView iconImage;
	/**
	 * Shapes the icon's upward travel inside each cycle; the animator itself runs linearly.
	 */
	Interpolator interpolator;
	private ValueAnimator animator;
	public CustomToast(Context context) {
		super(context);

		customView = LayoutInflater.from(context).inflate(R.layout.custom_toast_layout, null);
		iconImage = (ImageView) customView.findViewById(R.id.custom_toast_image);
		textView = (TextView) customView.findViewById(R.id.custom_toast_text);
		interpolator = new AccelerateDecelerateInterpolator();
		// Stops the endlessly repeating animator once the toast view leaves the window.
		customView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				if (animator != null) {
					animator.cancel();
				}
			}
		});
	}


	/**
	 * Cancels any running animator before starting a new one. In each 1500 ms cycle the icon fades
	 * in from scale 1.5 to 1 in the first quarter, then rises, and fades out in the last quarter.
	 */
	private void startIconAnimation(){
		iconImage.setVisibility(View.VISIBLE);
		final int distance = DeviceUtils.getScreenSize()/2 + DeviceUtils.getScreenSize()/4 - DeviceUtils.getScreenSize()/4;
		if(animator != null && animator.isRunning()){
			animator.cancel();
		}

		animator = ValueAnimator.ofFloat(0, 1);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = (float) animation.getAnimatedValue();
				float alpha = 1.0f;
				float scale = 1.0f;
				// first quarter: fade in while shrinking; last quarter: fade out
				if (value <= 0.25) {
					alpha = value * 4.0f;
					scale = 1.5F - value * 4.0f * 0.5F;
					value = 0.0F;
				} else if (value >= 0.75) {
					alpha = (1.0F - value) * 4.0f;
				}

				// Rising starts at 0.25, e.g. value 0.625 maps to 0.5, the curve gives 0.5, and
				// the icon moves half the distance.
				int moveLength  = (int)(interpolator.getInterpolation(Math.max(value - 0.25f, 0.0f) / 0.75f) * distance);

				iconImage.setAlpha(alpha);
				iconImage.setScaleX(scale);
				iconImage.setScaleY(scale);
				// A negative translation moves the icon upward.
				iconImage.setTranslationY(-moveLength);
			}
		});


		animator.addListener(new ValueAnimator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		});
		animator.setDuration(1500);
		// The animation repeats until cancel() stops it or the toast view leaves the window.
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setInterpolator(new LinearInterpolator());
		animator.start();

	}

	public void applyCustomView() {
		super.setView(customView);
	}

	@Override
	public void cancel() {
		// The reference is cleared so that a later run creates a new animator.
		super.cancel();
		if(animator != null){
			animator.cancel();
		}
		animator = null;
	}

	@Override
	public void show() {
		// The delayed posts run even if the toast is cancelled within the delay.
		super.show();

		ThreadUtils.postOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				startIconAnimation();
			}
		},500);


		ThreadUtils.postOnUiThreadDelayed(new Runnable() {
			@Override
			public void run() {
				textView.setVisibility(View.VISIBLE);
			}
		},1000);


	}
}
