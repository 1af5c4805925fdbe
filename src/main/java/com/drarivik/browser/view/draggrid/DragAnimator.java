/*
 * Builds unstarted AnimatorSets for grid cells: paired translations that slide a cell back from an
 * offset, and a short two-axis scale. Callers start each set themselves and may override its
 * timing, as the grid's reorder code does.
 */
package com.drarivik.browser.view.draggrid;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * 拖动和取消拖动时的View动画
 * 
 *
 */
public class DragAnimator {

	/**
	 * Both axes animate together from the given offset to the target. The grid passes the old
	 * slot's offset and 0, so a cell drawn in its new slot appears to glide there. No duration is
	 * set here.
	 */
	public static AnimatorSet slideAnimation(View view, float fromX, float toX,
			float fromY, float toY) {
		// 给定动画
		ObjectAnimator trasnX = ObjectAnimator.ofFloat(view, "translationX", fromX, toX);
		ObjectAnimator trasnY = ObjectAnimator.ofFloat(view, "translationY", fromY, toY);

		AnimatorSet set = new AnimatorSet();
		set.playTogether(trasnX, trasnY);
		return set;
	}

	/**
	 * Both scales run for 120 ms with the same interpolator. The listener is attached to the set,
	 * so it fires once after both axes finish. Scaling from 1 to 0 shrinks the view away.
	 */
	public static AnimatorSet scaleAnimation(View view, Animator.AnimatorListener listner, float fromValue, float toValue){
		ObjectAnimator scaleX = ObjectAnimator.ofFloat(view, "scaleX", fromValue, toValue);
		scaleX.setDuration(120);
		scaleX.setInterpolator(new AccelerateDecelerateInterpolator());
		ObjectAnimator scaleY = ObjectAnimator.ofFloat(view, "scaleY", fromValue, toValue);
		scaleY.setDuration(120);
		scaleY.setInterpolator(new AccelerateDecelerateInterpolator());
		AnimatorSet set = new AnimatorSet();
		set.playTogether(scaleX, scaleY);
		set.addListener(listner);
		return set;
	}

	public static AnimatorSet translateTwoViews(View v1, View v2,
			float fromY1, float toY1, float fromY2, float toY2) {
		ObjectAnimator trans1 = ObjectAnimator.ofFloat(v1, "translationY", fromY1,
				toY1);
		ObjectAnimator trans2 = ObjectAnimator.ofFloat(v2, "translationY", fromY2,
				toY2);
		AnimatorSet s = new AnimatorSet();
		s.playTogether(trans1, trans2);
		return s;
	}

	
}
