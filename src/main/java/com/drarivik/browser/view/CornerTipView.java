/*
 * Fills a triangle in one corner of the view and draws a text label rotated along its diagonal.
 * Attributes are read once in the constructor. The path and text bounds are built on the first
 * draw where the view has a size, then kept. corner 0 is top-left, 1 top-right, 2 bottom-right and
 * 3 bottom-left.
 */
package com.drarivik.browser.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.cmcm.res.R;

public class CornerTipView extends View {
	private TextPaint textPaint;
	private int cornerColor;
	private int corner;
	private String text;
	private int textSize;
	private int textColor;
	private Rect textBounds = new Rect();
	private float textOffsetX;
	private float textOffsetY;
	private Path cornerPath = new Path();
	private int rotationAngle = 0;

	public CornerTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

		readAttributes(context, attrs);
	}

	private void updateCornerPath() {
		// The path is built only while it is empty, so later size or attribute changes do not
		// rebuild it. A corner outside 0 to 3 leaves it empty with angle 0.
		if (getWidth() != 0 && getHeight() != 0 && cornerPath.isEmpty()) {
			switch (corner) {
			case 0:
				rotationAngle = -45;
				cornerPath.moveTo(0, 0);
				cornerPath.lineTo(getWidth(), 0);
				cornerPath.lineTo(0, getHeight());
				break;
			case 1:
				rotationAngle = 45;
				cornerPath.moveTo(0, 0);
				cornerPath.lineTo(getWidth(), 0);
				cornerPath.lineTo(getWidth(), getHeight());
				break;
			case 2:
				rotationAngle = 135;
				cornerPath.moveTo(getWidth(), 0);
				cornerPath.lineTo(getWidth(), getHeight());
				cornerPath.lineTo(0, getHeight());
				break;
			case 3:
				rotationAngle = -135;
				cornerPath.moveTo(0, 0);
				cornerPath.lineTo(getWidth(), getHeight());
				cornerPath.lineTo(0, getHeight());
				break;
			}
			cornerPath.close();
			textPaint.setTextSize(textSize);
			// The bounds are measured at the final text size and used to centre the label.
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
		}
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.CornerTipView, 0, 0);

		text = a.getString(0);
		textColor = a.getColor(2, 0);
		cornerColor = a.getColor(3, 0);
		// The default is 16sp converted to pixels for this display.
		int defaultTextSize = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_SP, 16, getResources()
						.getDisplayMetrics());
		textSize = a.getDimensionPixelSize(
				1, defaultTextSize);

		textOffsetX = a.getDimension(4, 0);
		textOffsetY = a.getDimension(5, 0);
		corner = a.getInt(6, 0);

		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		updateCornerPath();
		// One paint is used for both the fill and the text, so its colour is reset before each.
		textPaint.setColor(cornerColor);
		canvas.drawPath(cornerPath, textPaint);

		textPaint.setColor(textColor);
		// Moving to the centre before rotating makes the label turn about the middle. Subtracting
		// the bounds' centre centres it, and the offsets then shift it along the rotated axes.
		canvas.translate(getWidth() / 2, getHeight() / 2);
		canvas.rotate(rotationAngle);
		canvas.drawText(text, -textBounds.centerX() - textOffsetX,
				-textBounds.centerY() - textOffsetY, textPaint);
	}

}
