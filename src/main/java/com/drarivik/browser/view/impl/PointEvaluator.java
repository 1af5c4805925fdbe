/*
 * Interpolates between two CurvePoints for an Android property animator. The end point's kind
 * chooses the curve, and each call returns a fresh straight-line point holding the computed
 * position.
 */
package com.drarivik.browser.view.impl;

import android.animation.TypeEvaluator;

public class PointEvaluator implements TypeEvaluator {

	public PointEvaluator() {
	}

	public CurvePoint evaluatePoint(float fraction, CurvePoint startValue,
			CurvePoint endValue) {
		float x = endValue.x, y = endValue.y;
		// Cubic Bézier from the start position through the end's two control points to its
		// position; at fraction 0.5, u is 0.5 and the four weights are 0.125, 0.375, 0.375 and
		// 0.125.
		if (endValue.kind == CurvePoint.KIND_BEZIER_3RD) {
			float fraction2 = fraction * fraction;
			float fraction3 = fraction2 * fraction;
			float u = 1f - fraction;
			float u2 = u * u;
			float u3 = u2 * u;

			x = u3 * startValue.x + 3f * u2 * fraction * endValue.x1 + 3f * u
					* fraction2 * endValue.x2 + fraction3 * endValue.x;
			y = u3 * startValue.y + 3f * u2 * fraction * endValue.y1 + 3f * u
					* fraction2 * endValue.y2 + fraction3 * endValue.y;

		} else if (endValue.kind == CurvePoint.KIND_2D) {
			x = startValue.x + (endValue.x - startValue.x) * fraction;
			y = startValue.y + (endValue.y - startValue.y) * fraction;
		}

		return CurvePoint.of(x, y);
	}

	@Override
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		return evaluatePoint(fraction, (CurvePoint) startValue, (CurvePoint) endValue);
	}

}
