/*
 * Holds one point of a curve path, tagged by kind. The public factories produce only the
 * straight-line kind and the cubic Bézier kind. PointEvaluator reads the package-private fields
 * directly to decide how to interpolate.
 */
package com.drarivik.browser.view.impl;

public class CurvePoint {
	static final int KIND_BEZIER_3RD = 2;
	static final int KIND_2D = 1;
	private static final int KIND_MOVE_TO = 0;
	/**
	 * First and second control points; only the cubic constructor sets them, so other kinds keep
	 * them at 0.
	 */
	float x1, y1;

	float x2, y2;

	float x;
	float y;

	/**
	 * Selects the interpolation PointEvaluator applies when this point is the end value of a
	 * segment.
	 */
	int kind;

	private CurvePoint(float x1, float y1, float x2, float y2, float x, float y) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
		this.x = x;
		this.y = y;
		this.kind = KIND_BEZIER_3RD;
	}

	private CurvePoint(int kind, float x, float y) {
		this.kind = kind;
		this.x = x;
		this.y = y;
	}

	/**
	 * The point gets KIND_2D, so the evaluator draws a straight line to it.
	 */
	public static CurvePoint of(float x, float y) {
		return new CurvePoint(KIND_2D, x, y);
	}

	public static CurvePoint cubic(float x1, float y1, float x2, float y2, float x, float y) {
		return new CurvePoint(x1, y1, x2, y2, x, y);
	}

}
