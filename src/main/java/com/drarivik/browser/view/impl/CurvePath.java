/*
 * Builds an ordered sequence of curve points: lineTo appends a straight-line point, cubicTo
 * appends a cubic Bézier point, and getPoints returns the backing list itself, so a caller's
 * changes alter the path.
 */
package com.drarivik.browser.view.impl;

import java.util.ArrayList;
import java.util.Collection;

public class CurvePath {

	private ArrayList<CurvePoint> points = new ArrayList<CurvePoint>();

	public Collection<CurvePoint> getPoints() {
		return points;
	}

	public void lineTo(float x, float y) {
		points.add(CurvePoint.of(x, y));
	}

	public void cubicTo(float x1, float y1, float x2, float y2, float x, float y) {
		points.add(CurvePoint.cubic(x1, y1, x2, y2, x, y));
	}

}
