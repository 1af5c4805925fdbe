/*
 * Shows an ImageView and starts the intl_load_animation resource on it at a constant rate, or
 * clears any running animation and removes the view from layout with GONE; both methods ignore a
 * null view.
 */
package ks.cm.antivirus.common.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.armorfly.premium.R;

public class ViewAnimator {

	public static void showWithAnimation(Context context, ImageView iv) {
		Animation animation = AnimationUtils.loadAnimation(context,
				R.anim.intl_load_animation);
		// Setting the interpolator here replaces whatever one the animation resource declares. The
		// animation is still loaded when the view is null.
		animation.setInterpolator(new LinearInterpolator());
		if (iv != null) {
			iv.setVisibility(View.VISIBLE);
			iv.startAnimation(animation);
		}
	}

	public static void hide(ImageView iv) {
		if (iv != null) {
			iv.clearAnimation();
			iv.setVisibility(View.GONE);
		}
	}

}
